// Stand-in of the host platform: rows read once, in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> fields;
    private final List<Map<String, Object>> rows;

    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public List<String> fields() {
        return fields;
    }

    public List<Map<String, Object>> rows() {
        return rows;
    }

    /**
     * Each call starts a fresh pass over the same rows, so this set can be read again; the
     * platform's DataSet can be iterated only once.
     */
    @Override
    public Iterator<Row> iterator() {
        Iterator<Map<String, Object>> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(it.next());
            }
        };
    }

    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size();
        }
        Set<Object> seen = new HashSet<>();
        for (Map<String, Object> row : rows) {
            seen.add(row.get(field));
        }
        return seen.size();
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other);
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(fields), new ArrayList<>(rows));
    }

    @Override
    public void close() {
    }
}
