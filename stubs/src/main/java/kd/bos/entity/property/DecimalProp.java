// Stand-in of the host platform: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }
}
