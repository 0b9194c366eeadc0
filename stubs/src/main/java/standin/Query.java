// Stand-in of the host platform: the query engine. It loads an entity's records, expands the
// entries that the select list or the filters name into one row per entry row, evaluates the
// QFilters in Java and projects the selected paths (a reference gives its id).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** Flat rows: property names are the selected paths or their aliases. */
    public static DynamicObjectCollection rows(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = type(entity);
        List<String[]> items = selectItems(select);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        rowType.setOpen(true);
        List<String> paths = new ArrayList<>();
        for (String[] item : items) {
            rowType.addProperty(new DynamicSimpleProperty(item[1], resultClass(t, item[0])));
            paths.add(item[0]);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] f : found(t, paths, filters, orderBy, false)) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] item : items) {
                row.set(item[1], first(resolve((DynamicObject)f[0], ctx(f), item[0])));
            }
            result.add(row);
        }
        return result;
    }

    /** Whole records of which some row passes the filters, in order. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object[] f : found(type(entity), new ArrayList<>(), filters, orderBy, true)) {
            result.add((DynamicObject)f[0]);
        }
        return result;
    }

    /** {record, entry rows} pairs passing the filters, sorted; with once, the first pair of each record. */
    private static List<Object[]> found(MainEntityType t, List<String> paths, QFilter[] filters, String orderBy, boolean once) {
        List<String[]> order = orderItems(orderBy);
        for (String[] o : order) {
            paths.add(o[0]);
        }
        collectPaths(filters, paths);
        List<List<String>> chains = chains(t, paths);
        List<Object[]> found = new ArrayList<>();
        // Every stored record of the entity is loaded and the filters are tested in Java, row by
        // row, unlike the platform's query engine, which turns QFilters into SQL run by its
        // database.
        for (DynamicObject obj : Store.get().loadAll(t.getName())) {
            for (Map<String, DynamicObject> ctx : contexts(obj, chains)) {
                if (test(filters, obj, ctx)) {
                    found.add(new Object[] {obj, ctx});
                    if (once) {
                        break;
                    }
                }
            }
        }
        sort(found, order);
        return found;
    }

    /** Whether the record, taken with any one row of each entry, passes the filters. */
    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        collectPaths(filters, paths);
        for (Map<String, DynamicObject> ctx : contexts(obj, chains((EntityType)obj.getDataEntityType(), paths))) {
            if (test(filters, obj, ctx)) {
                return true;
            }
        }
        return false;
    }

    private static MainEntityType type(String entity) {
        MainEntityType t = Meta.type(entity);
        if (t == null) {
            throw new IllegalArgumentException("Unknown entity " + entity);
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> ctx(Object[] f) {
        return (Map<String, DynamicObject>)f[1];
    }

    private static List<String[]> selectItems(String select) {
        List<String[]> items = new ArrayList<>();
        for (String part : select.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] as = s.split("(?i)\\s+as\\s+");
            items.add(new String[] {as[0].trim(), as.length > 1 ? as[1].trim() : as[0].trim()});
        }
        return items;
    }

    private static List<String[]> orderItems(String orderBy) {
        List<String[]> items = new ArrayList<>();
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (!words[0].isEmpty()) {
                    items.add(new String[] {words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
                }
            }
        }
        return items;
    }

    private static void collectPaths(QFilter[] filters, List<String> paths) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.add(f.getProperty());
                    for (Object[] nest : f.getNests()) {
                        collectPaths(new QFilter[] {(QFilter)nest[1]}, paths);
                    }
                }
            }
        }
    }

    /** The entry chains (entry, entry.subentry) that the paths walk through from the header. */
    private static List<List<String>> chains(EntityType t, List<String> paths) {
        Set<List<String>> all = new LinkedHashSet<>();
        for (String path : paths) {
            List<String> chain = new ArrayList<>();
            EntityType level = t;
            for (String seg : path.split("\\.")) {
                IDataEntityProperty p = level.getProperty(seg);
                if (!(p instanceof EntryProp)) {
                    break;
                }
                chain.add(seg);
                level = ((EntryProp)p).getItemType();
            }
            if (!chain.isEmpty()) {
                all.add(chain);
            }
        }
        List<List<String>> longest = new ArrayList<>();
        for (List<String> c : all) {
            boolean prefix = false;
            for (List<String> d : all) {
                prefix |= d.size() > c.size() && d.subList(0, c.size()).equals(c);
            }
            if (!prefix) {
                longest.add(c);
            }
        }
        return longest;
    }

    private static List<Map<String, DynamicObject>> contexts(DynamicObject obj, List<List<String>> chains) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(new HashMap<>());
        for (List<String> chain : chains) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                expand(obj, chain, 0, ctx, next);
            }
            ctxs = next;
        }
        return ctxs;
    }

    private static void expand(DynamicObject owner, List<String> chain, int i, Map<String, DynamicObject> ctx,
        List<Map<String, DynamicObject>> out) {
        if (i == chain.size()) {
            out.add(ctx);
            return;
        }
        String entry = chain.get(i);
        if (ctx.containsKey(entry)) {
            expand(ctx.get(entry), chain, i + 1, ctx, out);
            return;
        }
        DynamicObjectCollection rows = owner == null ? null : owner.getDynamicObjectCollection(entry);
        if (rows == null || rows.isEmpty()) {
            Map<String, DynamicObject> c = new HashMap<>(ctx);
            c.put(entry, null);
            expand(null, chain, i + 1, c, out);
            return;
        }
        for (DynamicObject row : rows) {
            Map<String, DynamicObject> c = new HashMap<>(ctx);
            c.put(entry, row);
            expand(row, chain, i + 1, c, out);
        }
    }

    /** The values a path gives on a record with its entry rows; several when it walks through a collection. */
    public static List<Object> resolve(DynamicObject obj, Map<String, DynamicObject> ctx, String path) {
        List<Object> out = new ArrayList<>();
        if (path.matches("-?\\d+")) {
            out.add(Long.valueOf(path));
            return out;
        }
        walk(obj, true, ctx, path.split("\\."), 0, out);
        return out;
    }

    private static void walk(DynamicObject cur, boolean inMain, Map<String, DynamicObject> ctx, String[] segs, int i,
        List<Object> out) {
        if (cur == null) {
            out.add(null);
            return;
        }
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        IDataEntityProperty p = cur.getDataEntityType().getProperty(seg);
        if ((p instanceof EntryProp || p instanceof MulBasedataProp) && !last) {
            if (inMain && ctx.containsKey(seg)) {
                walk(ctx.get(seg), true, ctx, segs, i + 1, out);
                return;
            }
            DynamicObjectCollection rows = cur.getDynamicObjectCollection(seg);
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                walk(row, false, ctx, segs, i + 1, out);
            }
        } else if (p instanceof BasedataProp) {
            if (last) {
                out.add(cur.get(seg + "_id"));
            } else {
                walk(cur.getDynamicObject(seg), false, ctx, segs, i + 1, out);
            }
        } else if (p != null || cur.containsProperty(seg)) {
            if (!last) {
                throw new IllegalArgumentException("Cannot walk through " + seg + " of " + cur.getDataEntityType().getName());
            }
            out.add(cur.get(seg));
        } else {
            throw new IllegalArgumentException("No field " + seg + " on " + cur.getDataEntityType().getName());
        }
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private static Class<?> resultClass(EntityType t, String path) {
        DynamicObjectType level = t;
        IDataEntityProperty p = null;
        for (String seg : path.split("\\.")) {
            p = level == null ? null : level.getProperty(seg);
            if (p instanceof EntryProp) {
                level = ((EntryProp)p).getItemType();
            } else if (p instanceof MulBasedataProp) {
                level = ((MulBasedataProp)p).getDynamicCollectionItemPropertyType();
            } else if (p instanceof BasedataProp) {
                level = ((BasedataProp)p).getComplexType();
            } else {
                level = null;
            }
        }
        if (p instanceof BasedataProp) {
            String e = ((BasedataProp)p).getBaseEntityId();
            return e != null && Meta.isTextPk(e) ? String.class : Long.class;
        }
        return p == null ? Object.class : p.getPropertyType();
    }

    private static boolean test(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, obj, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(QFilter f, DynamicObject obj, Map<String, DynamicObject> ctx) {
        boolean r = compare(resolve(obj, ctx, f.getProperty()), f.getCP(), f.getValue());
        for (Object[] nest : f.getNests()) {
            boolean n = test((QFilter)nest[1], obj, ctx);
            r = "or".equals(nest[0]) ? r || n : r && n;
        }
        return r;
    }

    private static boolean compare(List<Object> values, String cp, Object value) {
        String op = cp.trim().toLowerCase();
        for (Object v : values) {
            if (compare(v, op, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(Object v, String op, Object value) {
        switch (op) {
            case "=":
                return Values.compare(v, value) == 0;
            case "!=":
            case "<>":
                return v != null && Values.compare(v, value) != 0;
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
                return Values.in(v, value);
            case "not in":
                return !Values.in(v, value);
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "like":
            case "ftlike":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && v.toString().matches(regex);
            default:
                throw new IllegalArgumentException("Unknown compare " + op);
        }
    }

    private static void sort(List<Object[]> found, List<String[]> order) {
        if (order.isEmpty()) {
            return;
        }
        Comparator<Object[]> cmp = null;
        for (String[] o : order) {
            Comparator<Object[]> c = (a, b) -> Values.compare(first(resolve((DynamicObject)a[0], ctx(a), o[0])),
                first(resolve((DynamicObject)b[0], ctx(b), o[0])));
            if ("desc".equals(o[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        found.sort(cmp);
    }

    /** The selected columns as a map per row, for a DataSet. */
    public static List<Map<String, Object>> maps(DynamicObjectCollection rows) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                m.put(p.getName(), row.get(p.getName()));
            }
            maps.add(m);
        }
        return maps;
    }
}
