// Stand-in of the host platform: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {

    public TextProp() {
        setPropertyType(String.class);
    }
}
