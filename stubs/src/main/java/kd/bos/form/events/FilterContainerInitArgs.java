// Stand-in of the host platform: a list's filter panel is being built; plug-ins set column defaults.
package kd.bos.form.events;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;

public class FilterContainerInitArgs {

    private final Map<String, CommonFilterColumn> columns = new LinkedHashMap<>();

    public FilterContainerInitArgs(Iterable<String> fieldNames) {
        for (String name : fieldNames) {
            columns.put(name, new CommonFilterColumn(name));
        }
    }

    public CommonFilterColumn getFilterColumn(String fieldName) {
        return columns.get(fieldName);
    }

    public Map<String, CommonFilterColumn> getColumns() {
        return columns;
    }
}
