// Stand-in of the host platform: the metadata of every form and entity, read from
// metadata/*.json on the classpath (format in the README), and the types built from it.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * Reads the raw definitions once in the static initializer, keeps them by id in load order, and
 * builds entity types from them when asked. def resolves the parent chain recursively. Where
 * parent and child both hold an object under a key, the two are merged key by key and the child's
 * values win. Where both hold an array, the parent's items come first. Any other child value
 * replaces the parent's. type caches each built MainEntityType, and add clears the whole cache so
 * that every type is rebuilt. build picks a bill, basedata or plain type and adds an id key of
 * text or long. fill then turns each field word, such as basedata:X or combo:a,b, into a property,
 * and each entry into an EntryType with its own long id and seq.
 */
public final class Meta {

    private static final Map<String, JSONObject> DEFS = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    static {
        for (String text : Store.resources("metadata")) {
            add(JSON.parseObject(text, Feature.OrderedField));
        }
    }

    private Meta() {
    }

    /** Adds or replaces a definition (the console's meta command); its table is made by the store. */
    public static synchronized void add(JSONObject def) {
        DEFS.put(def.getString("id"), def);
        TYPES.clear();
    }

    public static synchronized List<String> ids() {
        return new ArrayList<>(DEFS.keySet());
    }

    public static synchronized boolean exists(String id) {
        return id != null && DEFS.containsKey(id);
    }

    /** The definition with its parent's fields, entries, controls, plug-ins and operations merged in. */
    public static synchronized JSONObject def(String id) {
        JSONObject own = DEFS.get(id);
        if (own == null) {
            return null;
        }
        String parentId = own.getString("parent");
        JSONObject merged = new JSONObject(new LinkedHashMap<>(parentId == null ? new JSONObject() : def(parentId)));
        for (String key : own.keySet()) {
            Object v = own.get(key);
            Object p = merged.get(key);
            if (v instanceof JSONObject && p instanceof JSONObject) {
                JSONObject m = new JSONObject(new LinkedHashMap<>());
                m.putAll((JSONObject)p);
                m.putAll((JSONObject)v);
                merged.put(key, m);
            } else if (v instanceof JSONArray && p instanceof JSONArray) {
                JSONArray m = new JSONArray();
                m.addAll((JSONArray)p);
                m.addAll((JSONArray)v);
                merged.put(key, m);
            } else {
                merged.put(key, v);
            }
        }
        return merged;
    }

    public static String kind(String id) {
        JSONObject def = def(id);
        return def == null ? null : def.getString("type");
    }

    public static boolean isTextPk(String id) {
        JSONObject def = DEFS.get(id);
        return def != null && "text".equals(def.getString("pk"));
    }

    public static synchronized MainEntityType type(String id) {
        MainEntityType t = TYPES.get(id);
        if (t == null && DEFS.containsKey(id)) {
            t = build(def(id));
            TYPES.put(id, t);
        }
        return t;
    }

    private static MainEntityType build(JSONObject def) {
        String id = def.getString("id");
        String kind = def.getString("type");
        MainEntityType t = "bill".equals(kind) ? new BillEntityType(id)
            : "base".equals(kind) ? new BasedataEntityType(id) : new MainEntityType(id);
        t.setDisplayName(new LocaleString(def.getString("name")));
        JSONObject names = def.getJSONObject("names");
        DynamicSimpleProperty pk = "text".equals(def.getString("pk")) ? new TextProp() : new LongProp();
        pk.setName("id");
        pk.setPrimaryKey(true);
        t.addProperty(pk);
        fill(t, def, names == null ? new JSONObject() : names);
        String mainOrg = def.getString("mainOrg");
        t.setMainOrg(mainOrg != null ? mainOrg : t.getProperty("org") != null ? "org" : null);
        return t;
    }

    private static void fill(EntityType t, JSONObject def, JSONObject names) {
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                DynamicProperty p = property(fields.getString(key));
                p.setName(key);
                if (names.containsKey(key)) {
                    p.setDisplayName(new LocaleString(names.getString(key)));
                }
                t.addProperty(p);
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntryType et = new EntryType(key);
                et.setDisplayName(new LocaleString(names.getString(key) == null ? key : names.getString(key)));
                LongProp pk = new LongProp(true);
                pk.setName("id");
                et.addProperty(pk);
                et.addProperty(new DynamicSimpleProperty("seq", Integer.class));
                fill(et, entries.getJSONObject(key), names);
                EntryProp ep = new EntryProp(key, et);
                ep.setDisplayName(et.getDisplayName());
                t.addProperty(ep);
                et.setParent(t);
            }
        }
    }

    private static DynamicProperty property(String word) {
        int colon = word.indexOf(':');
        String kind = colon < 0 ? word : word.substring(0, colon);
        String arg = colon < 0 ? null : word.substring(colon + 1);
        switch (kind) {
            case "text":
                return new TextProp();
            case "mtext":
                return new MuliLangTextProp();
            case "int":
                return new DynamicSimpleProperty(null, Integer.class);
            case "long":
                return new LongProp();
            case "decimal":
                return new DecimalProp();
            case "boolean":
                return new DynamicSimpleProperty(null, Boolean.class);
            case "date":
            case "datetime":
                return new DateTimeProp();
            case "combo":
                ComboProp combo = new ComboProp();
                if (arg != null) {
                    combo.getValues().addAll(List.of(arg.split(",")));
                }
                return combo;
            case "itemclasstype":
                return new ItemClassTypeProp();
            case "itemclass":
                ItemClassProp ic = new ItemClassProp();
                ic.setTypePropName(arg);
                return ic;
            case "flex":
                FlexProp flex = new FlexProp();
                DynamicObjectType flexType = new DynamicObjectType("flex");
                flexType.setOpen(true);
                flex.setComplexType(flexType);
                return flex;
            case "basedata":
            case "material":
                BasedataProp ref = "material".equals(kind) ? new MaterielProp() : new BasedataProp();
                ref.setBaseEntityId(arg);
                return ref;
            case "mulbasedata":
                MulBasedataProp mul = new MulBasedataProp();
                mul.setBaseEntityId(arg);
                return mul;
            default:
                throw new IllegalArgumentException("Unknown field word " + word);
        }
    }
}
