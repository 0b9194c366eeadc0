// Stand-in of the host platform: the field naming which entity an item-class field points to.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ItemClassTypeProp extends DynamicSimpleProperty {

    public ItemClassTypeProp() {
        setPropertyType(String.class);
    }
}
