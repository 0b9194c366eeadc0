// Stand-in of the host platform: a row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import standin.Values;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("No field " + field + " in " + values.keySet());
        }
        return values.get(field);
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Values.toLong(v);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : (int)Values.toLong(v);
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Values.toBoolean(v);
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }
}
