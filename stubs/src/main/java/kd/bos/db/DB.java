// Stand-in of the host platform: ids and plain SQL on the stand-in's store.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import standin.Store;

public class DB {

    public static long[] genLongIds(String tableName, int count) {
        return Store.get().nextIds(count);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Map<String, Object>> rows = Store.get().sql(sql, params);
        List<String> fields = rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(rows.get(0).keySet());
        return new DataSet(fields, rows);
    }
}
