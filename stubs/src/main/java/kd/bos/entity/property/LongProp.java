// Stand-in of the host platform: a long field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {

    public LongProp() {
        setPropertyType(Long.class);
    }

    public LongProp(boolean primaryKey) {
        this();
        setPrimaryKey(primaryKey);
    }
}
