// Stand-in of the host platform: an inner join of two DataSets on one field of each; the selected
// fields are taken from the left row, else from the right one.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private String leftField;
    private String rightField;
    private String[] fields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> l : left.rows()) {
            for (Map<String, Object> r : right.rows()) {
                if (Objects.equals(String.valueOf(l.get(leftField)), String.valueOf(r.get(rightField)))) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String f : fields) {
                        row.put(f, l.containsKey(f) ? l.get(f) : r.get(f));
                    }
                    rows.add(row);
                }
            }
        }
        return new DataSet(new ArrayList<>(Arrays.asList(fields)), rows);
    }
}
