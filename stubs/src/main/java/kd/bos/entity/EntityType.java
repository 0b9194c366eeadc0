// Stand-in of the host platform: an entity (the main one or an entry) with its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this level, entries left out. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** A field of this level or of an entry below it; an entry key gives its EntryProp. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : getProperties()) {
            if (q instanceof EntryProp) {
                p = ((EntryProp)q).getItemType().findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    void collectEntities(Map<String, EntityType> all) {
        all.put(getName(), this);
        for (IDataEntityProperty q : getProperties()) {
            if (q instanceof EntryProp) {
                ((EntryProp)q).getItemType().collectEntities(all);
            }
        }
    }

    void collectFields(Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty q : getProperties()) {
            if (q instanceof EntryProp) {
                ((EntryProp)q).getItemType().collectFields(all);
            } else {
                all.putIfAbsent(q.getName(), q);
            }
        }
    }
}
