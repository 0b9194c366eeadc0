// Stand-in of the host platform: a date or date-time field.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateTimeProp extends DynamicSimpleProperty {

    public DateTimeProp() {
        setPropertyType(Date.class);
    }
}
