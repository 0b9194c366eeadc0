// Stand-in of the host platform: a list's export and an entity's import, both in the console's
// data format (a reference by its number, or its id where it has none; dates as text).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public final class Transfer {

    private Transfer() {
    }

    /** The rows of the entity's list (the one open at the console, or a newly opened one) after the list plug-ins' afterQueryOfExport. */
    public static String export(String entity) {
        FormView list = Forms.current();
        if (list == null || !list.isList() || !entity.equals(list.entity)) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(entity);
            list = Forms.open(lp);
        }
        List<Object> ids = new ArrayList<>();
        list.listRows().forEach(row -> ids.add(row.getPkValue()));
        AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(list, Store.get().load(entity, ids).toArray(new DynamicObject[0]));
        list.fire(pl -> {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin)pl).afterQueryOfExport(e);
            }
        });
        JSONArray rows = new JSONArray();
        for (DynamicObject obj : e.getQueryValues()) {
            rows.add(record(obj));
        }
        JSONObject out = new JSONObject(true);
        out.put(entity, rows);
        return JSON.toJSONString(out, SerializerFeature.PrettyFormat);
    }

    /** A record in the data format; entry rows go without their ids and seq, blank values are left out. */
    private static JSONObject record(DynamicObject obj) {
        JSONObject rec = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p);
            if (p instanceof EntryProp) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection)v) {
                    JSONObject r = record(row);
                    r.remove("id");
                    rows.add(r);
                }
                v = rows;
            } else if (p instanceof MulBasedataProp) {
                JSONArray refs = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection)v) {
                    refs.add(ref(row.getDynamicObject("fbasedataid")));
                }
                v = refs;
            } else if (p instanceof BasedataProp) {
                v = ref((DynamicObject)v);
            } else if (v instanceof Date) {
                v = Values.formatDate((Date)v);
            }
            if (v != null && !"".equals(v) && !"seq".equals(p.getName())) {
                rec.put(p.getName(), v);
            }
        }
        return rec;
    }

    private static Object ref(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        String number = obj.getDataEntityType().getProperty("number") == null ? null : obj.getString("number");
        return number == null || number.isEmpty() ? obj.getPkValue() : number;
    }

    /**
     * The entity's importdata operation on the file's records: its plug-ins' beforeSave sees them
     * (a record starts at the sheet row after the rows of the one before: one per row of its
     * longest entry), then the records that stay are saved by the save operation.
     */
    public static void importData(String entity, JSONObject file) {
        JSONObject op = null;
        JSONObject ops = Meta.def(entity) == null ? null : Meta.def(entity).getJSONObject("operations");
        for (String key : ops == null ? new ArrayList<String>() : ops.keySet()) {
            if ("importdata".equals(ops.getJSONObject(key).getString("type"))) {
                op = ops.getJSONObject(key);
            }
        }
        if (op == null) {
            throw new IllegalArgumentException(entity + " has no importdata operation");
        }
        List<ImportBillData> bills = new ArrayList<>();
        int row = 1;
        for (Object o : file.getJSONArray(entity)) {
            JSONObject rec = (JSONObject)o;
            refs(Meta.type(entity), rec, true);
            bills.add(new ImportBillData(rec, row));
            int span = 1;
            for (String key : rec.keySet()) {
                if (Meta.type(entity).getProperty(key) instanceof EntryProp) {
                    span = Math.max(span, rec.getJSONArray(key).size());
                }
            }
            row += span;
        }
        int read = bills.size();
        ImportLogger logger = new ImportLogger();
        for (Object plugin : Operations.plugins(op)) {
            if (plugin instanceof BatchImportPlugin) {
                beforeSave((BatchImportPlugin)plugin, bills, logger);
            }
        }
        logger.getLines().forEach(line -> Forms.say("import " + line));
        List<DynamicObject> objs = new ArrayList<>();
        for (ImportBillData bill : bills) {
            refs(Meta.type(entity), bill.getData(), false);
            objs.add(Store.get().record(entity, bill.getData()));
        }
        OperationResult r = objs.isEmpty() ? new OperationResult()
            : Operations.execute("save", entity, objs.toArray(new DynamicObject[0]), OperateOption.create());
        Forms.say("import " + entity + ": " + r.getSuccessPkIds().size() + " of " + read + " saved"
            + (objs.isEmpty() ? "" : ", save " + r));
    }

    /** A basedata value as the host's import hands it to the plug-ins, {"number": ...} ({"id": ...} for an id), or back. */
    private static void refs(EntityType t, JSONObject rec, boolean wrap) {
        for (String key : rec.keySet()) {
            IDataEntityProperty p = t.getProperty(key);
            Object v = rec.get(key);
            if (p instanceof EntryProp) {
                for (Object r : (JSONArray)v) {
                    refs(((EntryProp)p).getItemType(), (JSONObject)r, wrap);
                }
            } else if (p instanceof BasedataProp && v != null && wrap) {
                rec.put(key, new JSONObject(Map.of(v instanceof String ? "number" : "id", v)));
            } else if (p instanceof BasedataProp && v instanceof JSONObject) {
                JSONObject ref = (JSONObject)v;
                rec.put(key, ref.containsKey("number") ? ref.get("number") : ref.get("id"));
            }
        }
    }

    /** beforeSave is protected, as in the host, where only the import itself calls it. */
    private static void beforeSave(BatchImportPlugin plugin, List<ImportBillData> bills, ImportLogger logger) {
        try {
            Method m = BatchImportPlugin.class.getDeclaredMethod("beforeSave", List.class, ImportLogger.class);
            m.setAccessible(true);
            m.invoke(plugin, bills, logger);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException)e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
