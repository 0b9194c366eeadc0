// Stand-in of the host platform: a column of a list's common filter panel and its default.
package kd.bos.filter;

public class CommonFilterColumn {

    private final String fieldName;
    private String constantDefaultValue;

    public CommonFilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getConstantDefaultValue() {
        return constantDefaultValue;
    }

    public void setConstantDefaultValue(String constantDefaultValue) {
        this.constantDefaultValue = constantDefaultValue;
    }
}
