// Stand-in of the host platform: the field a filter constant is parsed for.
package kd.bos.entity.filter;

public class FilterContantParserArgs {

    private final String fieldName;

    public FilterContantParserArgs(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
