// Stand-in of the host platform: column values for new entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            columns.put(f, new ArrayList<>());
        }
    }

    /** Adds values of a field, one for each next row of that field. */
    public void addField(String field, Object... values) {
        columns.computeIfAbsent(field, k -> new ArrayList<>()).addAll(Arrays.asList(values));
    }

    public void set(String field, Object value, int row) {
        List<Object> column = columns.computeIfAbsent(field, k -> new ArrayList<>());
        while (column.size() <= row) {
            column.add(null);
        }
        column.set(row, value);
    }

    public int getCount() {
        int count = 0;
        for (List<Object> column : columns.values()) {
            count = Math.max(count, column.size());
        }
        return count;
    }

    public Map<String, List<Object>> getColumns() {
        return columns;
    }
}
