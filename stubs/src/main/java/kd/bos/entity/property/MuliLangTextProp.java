// Stand-in of the host platform: a multi-language text field (one language here).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MuliLangTextProp extends DynamicSimpleProperty {

    public MuliLangTextProp() {
        setPropertyType(String.class);
    }
}
