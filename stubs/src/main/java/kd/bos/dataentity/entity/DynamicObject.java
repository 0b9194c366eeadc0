// Stand-in of the host platform: a record whose values are held by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import standin.Values;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        String pk = pkName();
        return pk == null ? null : get(pk);
    }

    private String pkName() {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty)p).isPrimaryKey()) {
                return p.getName();
            }
        }
        return type.getProperty("id") != null ? "id" : null;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name) || refProp(name) != null;
    }

    private BasedataProp refProp(String name) {
        if (name.endsWith("_id")) {
            IDataEntityProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp) {
                return (BasedataProp)p;
            }
        }
        return null;
    }

    /** A basedata field's <key>_id is its record's id, also where a plug-in registered that id property. */
    public Object get(String name) {
        BasedataProp ref = refProp(name);
        if (ref != null) {
            return refId(ref.getName());
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            if (type.isOpen() || values.containsKey(name)) {
                return values.get(name);
            }
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) instanceof BasedataProp) {
                DynamicObject target = (DynamicObject)get(name.substring(0, dot));
                return target == null ? null : target.get(name.substring(dot + 1));
            }
            throw new IllegalArgumentException("No property " + name + " on " + type.getName());
        }
        return get(p);
    }

    public Object get(IDataEntityProperty p) {
        String name = p.getName();
        Object v = values.get(name);
        if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            if (v == null) {
                DynamicObjectType itemType = p instanceof EntryProp ? ((EntryProp)p).getDynamicCollectionItemPropertyType()
                    : ((MulBasedataProp)p).getDynamicCollectionItemPropertyType();
                v = p instanceof EntryProp ? new DynamicObjectCollection(itemType, this)
                    : new MulBasedataDynamicObjectCollection(itemType, this);
                values.put(name, v);
            }
            return v;
        }
        if (p instanceof BasedataProp) {
            if (v == null || v instanceof DynamicObject || Values.isEmptyId(v)) {
                return v instanceof DynamicObject ? v : null;
            }
            DynamicObject ref = standin.Store.get().loadRef(refEntity((BasedataProp)p), v);
            if (ref != null) {
                values.put(name, ref);
            }
            return ref;
        }
        if (v == null && !values.containsKey(name)) {
            return Values.defaultOf(p);
        }
        return v;
    }

    private String refEntity(BasedataProp p) {
        if (p instanceof ItemClassProp && ((ItemClassProp)p).getTypePropName() != null) {
            return getString(((ItemClassProp)p).getTypePropName());
        }
        return p.getBaseEntityId();
    }

    private Object refId(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObject) {
            return ((DynamicObject)v).getPkValue();
        }
        return v == null ? 0L : v;
    }

    public void set(String name, Object value) {
        BasedataProp ref = refProp(name);
        if (ref != null) {
            set(ref, value);
            return;
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            if (!type.isOpen()) {
                throw new IllegalArgumentException("No property " + name + " on " + type.getName());
            }
            values.put(name, value);
            return;
        }
        set(p, value);
    }

    public void set(IDataEntityProperty p, Object value) {
        if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection)get(p);
            if (rows != value) {
                rows.clear();
                if (value != null) {
                    for (Object o : value instanceof Object[] ? Arrays.asList((Object[])value) : (Iterable<?>)value) {
                        rows.add(o instanceof DynamicObject ? (DynamicObject)o : mulRow(rows, o));
                    }
                }
            }
            return;
        }
        if (p instanceof BasedataProp) {
            values.put(p.getName(), Values.toRef(value, refEntity((BasedataProp)p)));
            return;
        }
        values.put(p.getName(), Values.convert(value, p));
    }

    private static DynamicObject mulRow(DynamicObjectCollection rows, Object id) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("fbasedataid", id);
        return row;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof Date ? Values.formatDate((Date)v) : v.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int)Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return (Date)get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject)get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)get(name);
    }


    @Override
    public String toString() {
        return type.getName() + values;
    }
}
