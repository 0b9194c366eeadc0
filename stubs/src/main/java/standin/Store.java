// Stand-in of the host platform: the store, an embedded H2 database with one table per entity
// (t_<entity>, fid, f<field>), per entry (t_<entity>_<entry>, fentryid, fid, fseq) and per
// multi-basedata field (t_<entity>_<field>, fpkid, fid, fbasedataid); then the preset data.
package standin;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Store {

    private static Store instance;

    private final Connection conn;

    private Store() {
        try {
            // The records live in an in-memory H2 database that stays open until the JVM exits, so
            // nothing saved here outlasts the process, unlike the platform's store, which keeps
            // its data in a persistent database.
            conn = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1");
            try (Statement st = conn.createStatement()) {
                st.execute("CREATE SEQUENCE IF NOT EXISTS standin_ids START WITH 100001");
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Store get() {
        if (instance == null) {
            instance = new Store();
            for (String id : Meta.ids()) {
                instance.createTables(id);
            }
            for (String id : Meta.ids()) {
                instance.addEntityObject(id);
            }
            for (String file : resources("data")) {
                instance.loadData(JSON.parseObject(file));
            }
        }
        return instance;
    }

    /** Adds an entity at run time: its metadata, tables and bos_entityobject row. */
    public void register(JSONObject def) {
        Meta.add(def);
        createTables(def.getString("id"));
        addEntityObject(def.getString("id"));
    }

    private void addEntityObject(String id) {
        if (Meta.exists("bos_entityobject") && !"bos_entityobject".equals(id)) {
            DynamicObject row = new DynamicObject(Meta.type("bos_entityobject"));
            row.set("id", id);
            row.set("number", id);
            row.set("name", Meta.type(id).getDisplayName().getLocaleValue());
            save(row);
        }
    }

    public static boolean stored(String entity) {
        String kind = Meta.kind(entity);
        return "bill".equals(kind) || "base".equals(kind);
    }

    // ---- tables

    private void createTables(String id) {
        if (!stored(id)) {
            return;
        }
        MainEntityType t = Meta.type(id);
        String pk = Meta.isTextPk(id) ? "VARCHAR" : "BIGINT";
        createLevel(id, t, "t_" + id, "fid " + pk + " PRIMARY KEY");
    }

    private void createLevel(String main, EntityType level, String table, String keys) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (").append(keys);
        for (IDataEntityProperty p : level.getProperties()) {
            if (p instanceof EntryProp) {
                createLevel(main, ((EntryProp)p).getItemType(), "t_" + main + "_" + p.getName(),
                    "fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT");
            } else if (p instanceof MulBasedataProp) {
                exec("CREATE TABLE IF NOT EXISTS t_" + main + "_" + p.getName() + " (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid "
                    + refColumn(((MulBasedataProp)p).getBaseEntityId()) + ")");
            } else if (!isKey(p)) {
                sql.append(", f").append(p.getName()).append(' ').append(column(p));
            }
        }
        exec(sql.append(')').toString());
    }

    private static boolean isKey(IDataEntityProperty p) {
        return "id".equals(p.getName()) || "seq".equals(p.getName()) && p.getParent() instanceof kd.bos.entity.EntryType;
    }

    private static String column(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            return refColumn(((BasedataProp)p).getBaseEntityId());
        }
        Class<?> t = p.getPropertyType();
        return t == Long.class ? "BIGINT" : t == Integer.class ? "INT" : t == Boolean.class ? "BOOLEAN"
            : t == BigDecimal.class ? "DECIMAL(38,10)" : t == Date.class ? "TIMESTAMP" : "VARCHAR";
    }

    private static String refColumn(String entity) {
        return entity != null && Meta.isTextPk(entity) ? "VARCHAR" : "BIGINT";
    }

    // ---- ids

    public synchronized long[] nextIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ((Number)sql("SELECT NEXT VALUE FOR standin_ids AS v", new Object[0]).get(0).get("v")).longValue();
        }
        return ids;
    }

    // ---- saving

    public synchronized void save(DynamicObject obj) {
        String main = obj.getDataEntityType().getName();
        if (!stored(main)) {
            throw new IllegalArgumentException(main + " is not stored");
        }
        if (Values.isEmptyId(obj.getPkValue())) {
            obj.set("id", nextIds(1)[0]);
        }
        EntityType t = (EntityType)obj.getDataEntityType();
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add("fid");
        vals.add(obj.getPkValue());
        columns(t, obj, cols, vals);
        exec("MERGE INTO t_" + main + " (" + String.join(",", cols) + ") KEY(fid) VALUES (" + marks(vals.size()) + ")",
            vals.toArray());
        deleteChildren(main, t, Collections.singletonList(obj.getPkValue()));
        saveChildren(main, t, obj);
    }

    private void columns(EntityType t, DynamicObject obj, List<String> cols, List<Object> vals) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp || isKey(p)) {
                continue;
            }
            cols.add("f" + p.getName());
            Object v = p instanceof BasedataProp ? obj.get(p.getName() + "_id") : obj.get(p);
            if (p instanceof BasedataProp && Values.isEmptyId(v)) {
                v = null;
            }
            vals.add(v instanceof Date ? new Timestamp(((Date)v).getTime()) : v);
        }
    }

    private void saveChildren(String main, EntityType t, DynamicObject owner) {
        Object ownerId = owner.getPkValue();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType et = ((EntryProp)p).getItemType();
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection)owner.get(p)) {
                    seq++;
                    if (Values.isEmptyId(row.getPkValue())) {
                        row.set("id", nextIds(1)[0]);
                    }
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    List<String> cols = new ArrayList<>(List.of("fentryid", "fid", "fseq"));
                    List<Object> vals = new ArrayList<>(List.of(row.getPkValue(), ownerId, row.getInt("seq")));
                    columns(et, row, cols, vals);
                    exec("INSERT INTO t_" + main + "_" + p.getName() + " (" + String.join(",", cols) + ") VALUES ("
                        + marks(vals.size()) + ")", vals.toArray());
                    saveChildren(main, et, row);
                }
            } else if (p instanceof MulBasedataProp) {
                for (DynamicObject row : (DynamicObjectCollection)owner.get(p)) {
                    if (Values.isEmptyId(row.getPkValue())) {
                        row.set("pkid", nextIds(1)[0]);
                    }
                    exec("INSERT INTO t_" + main + "_" + p.getName() + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)",
                        row.getPkValue(), ownerId, row.get("fbasedataid_id"));
                }
            }
        }
    }

    private void deleteChildren(String main, EntityType t, List<Object> ownerIds) {
        if (ownerIds.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            String table = "t_" + main + "_" + p.getName();
            if (p instanceof EntryProp) {
                List<Object> rowIds = new ArrayList<>();
                for (Map<String, Object> r : sql("SELECT fentryid FROM " + table + " WHERE fid IN (" + marks(ownerIds.size()) + ")",
                    ownerIds.toArray())) {
                    rowIds.add(r.get("fentryid"));
                }
                deleteChildren(main, ((EntryProp)p).getItemType(), rowIds);
            }
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                exec("DELETE FROM " + table + " WHERE fid IN (" + marks(ownerIds.size()) + ")", ownerIds.toArray());
            }
        }
    }

    public synchronized void delete(String main, Collection<?> ids) {
        if (ids.isEmpty() || !stored(main)) {
            return;
        }
        List<Object> list = new ArrayList<>(ids);
        deleteChildren(main, Meta.type(main), list);
        exec("DELETE FROM t_" + main + " WHERE fid IN (" + marks(list.size()) + ")", list.toArray());
    }

    // ---- loading

    /** The records with these ids, in the order the ids are given; unknown ids are left out. */
    public synchronized List<DynamicObject> load(String main, Collection<?> ids) {
        if (ids.isEmpty() || !stored(main)) {
            return new ArrayList<>();
        }
        List<Object> list = new ArrayList<>();
        for (Object id : ids) {
            list.add(Values.toRef(id, main));
        }
        return load(main, "WHERE fid IN (" + marks(list.size()) + ")", list.toArray(), list);
    }

    public synchronized List<DynamicObject> loadAll(String main) {
        return stored(main) ? load(main, "ORDER BY fid", new Object[0], null) : new ArrayList<>();
    }

    public DynamicObject loadRef(String main, Object id) {
        List<DynamicObject> found = load(main, Collections.singletonList(id));
        return found.isEmpty() ? null : found.get(0);
    }

    private List<DynamicObject> load(String main, String where, Object[] params, List<Object> order) {
        MainEntityType t = Meta.type(main);
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> r : sql("SELECT * FROM t_" + main + " " + where, params)) {
            DynamicObject obj = new DynamicObject(t);
            obj.set("id", r.get("fid"));
            read(t, obj, r);
            byId.put(obj.getPkValue(), obj);
        }
        loadChildren(main, t, byId);
        if (order == null) {
            return new ArrayList<>(byId.values());
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : order) {
            if (byId.containsKey(id)) {
                result.add(byId.get(id));
            }
        }
        return result;
    }

    private static void read(EntityType t, DynamicObject obj, Map<String, Object> r) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof EntryProp || p instanceof MulBasedataProp || isKey(p))) {
                Object v = r.get("f" + p.getName());
                if (v != null) {
                    obj.set(p, v instanceof Timestamp ? new Date(((Timestamp)v).getTime()) : v);
                }
            }
        }
    }

    private void loadChildren(String main, EntityType t, Map<Object, DynamicObject> owners) {
        if (owners.isEmpty()) {
            return;
        }
        Object[] ids = owners.keySet().toArray();
        for (IDataEntityProperty p : t.getProperties()) {
            String table = "t_" + main + "_" + p.getName();
            if (p instanceof EntryProp) {
                EntityType et = ((EntryProp)p).getItemType();
                Map<Object, DynamicObject> rows = new LinkedHashMap<>();
                for (Map<String, Object> r : sql("SELECT * FROM " + table + " WHERE fid IN (" + marks(ids.length) + ") ORDER BY fseq",
                    ids)) {
                    DynamicObjectCollection coll = (DynamicObjectCollection)owners.get(r.get("fid")).get(p);
                    DynamicObject row = new DynamicObject(et);
                    row.set("id", r.get("fentryid"));
                    row.set("seq", r.get("fseq"));
                    read(et, row, r);
                    coll.add(row);
                    rows.put(row.getPkValue(), row);
                }
                loadChildren(main, et, rows);
            } else if (p instanceof MulBasedataProp) {
                for (Map<String, Object> r : sql("SELECT * FROM " + table + " WHERE fid IN (" + marks(ids.length) + ") ORDER BY fpkid",
                    ids)) {
                    DynamicObjectCollection coll = (DynamicObjectCollection)owners.get(r.get("fid")).get(p);
                    DynamicObject row = new DynamicObject(coll.getDynamicObjectType());
                    row.set("pkid", r.get("fpkid"));
                    row.set("fbasedataid", r.get("fbasedataid"));
                    coll.add(row);
                }
            }
        }
    }

    // ---- preset and console data

    /** Saves records given as {"entity": [{field: value, entry: [{...}]}]}; a text for a reference is its number. */
    public void loadData(JSONObject data) {
        for (String entity : data.keySet()) {
            MainEntityType t = Meta.type(entity);
            if (t == null) {
                throw new IllegalArgumentException("Unknown entity " + entity);
            }
            for (Object rec : data.getJSONArray(entity)) {
                save(record(entity, (JSONObject)rec));
            }
        }
    }

    /** A record in the data format as a DynamicObject, not saved: the stored one with that id, or a new one. */
    public DynamicObject record(String entity, JSONObject rec) {
        DynamicObject obj = Values.isEmptyId(rec.get("id")) ? null : loadRef(entity, rec.get("id"));
        if (obj == null) {
            obj = new DynamicObject(Meta.type(entity));
        }
        fillRecord(Meta.type(entity), obj, rec);
        return obj;
    }

    private void fillRecord(EntityType t, DynamicObject obj, JSONObject rec) {
        for (String key : rec.keySet()) {
            IDataEntityProperty p = t.getProperty(key);
            Object v = rec.get(key);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection)obj.get(p);
                rows.clear();
                for (Object r : (JSONArray)v) {
                    fillRecord(((EntryProp)p).getItemType(), rows.addNew(), (JSONObject)r);
                }
            } else if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (Object r : (JSONArray)v) {
                    ids.add(refByNumber(((MulBasedataProp)p).getBaseEntityId(), r));
                }
                obj.set(p, ids);
            } else if (p instanceof BasedataProp) {
                obj.set(p, refByNumber(((BasedataProp)p).getBaseEntityId(), v));
            } else if (p != null) {
                obj.set(p, v);
            } else {
                throw new IllegalArgumentException("No field " + key + " on " + t.getName());
            }
        }
    }

    /** A reference given as an id, or as a text that is the number of the record. */
    public Object refByNumber(String entity, Object v) {
        if (v instanceof String && !Meta.isTextPk(entity) && !((String)v).matches("-?\\d+")) {
            List<Map<String, Object>> found = sql("SELECT fid FROM t_" + entity + " WHERE fnumber = ?", v);
            if (found.isEmpty()) {
                throw new IllegalArgumentException("No " + entity + " numbered " + v);
            }
            return found.get(0).get("fid");
        }
        return v;
    }

    // ---- SQL

    public synchronized List<Map<String, Object>> sql(String sql, Object... params) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.put(md.getColumnLabel(c).toLowerCase(), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private synchronized void exec(String sql, Object... params) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    /** The text of every resource file under a classpath folder, main and stand-in alike. */
    public static List<String> resources(String folder) {
        List<String> texts = new ArrayList<>();
        try {
            Enumeration<URL> dirs = Store.class.getClassLoader().getResources(folder);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    java.util.jar.JarFile jar = ((JarURLConnection)url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> it = jar.entries(); it.hasMoreElements();) {
                        JarEntry e = it.nextElement();
                        if (e.getName().startsWith(folder + "/") && e.getName().endsWith(".json")) {
                            try (InputStream in = jar.getInputStream(e)) {
                                texts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                } else {
                    java.io.File[] files = new java.io.File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    java.util.Arrays.sort(files == null ? new java.io.File[0] : files);
                    for (java.io.File f : files == null ? new java.io.File[0] : files) {
                        texts.add(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read " + folder, e);
        }
        return texts;
    }
}
