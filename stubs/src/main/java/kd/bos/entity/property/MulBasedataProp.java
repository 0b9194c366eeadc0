// Stand-in of the host platform: references to several basedata records, rows whose
// fbasedataid is the record.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Builds the row type once, on first request; set the base entity id before that.
 */
public class MulBasedataProp extends DynamicProperty {

    private String baseEntityId;
    private DynamicObjectType itemType;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        if (itemType == null) {
            itemType = new DynamicObjectType(getName());
            LongProp pk = new LongProp(true);
            pk.setName("pkid");
            itemType.addProperty(pk);
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setBaseEntityId(baseEntityId);
            itemType.addProperty(ref);
        }
        return itemType;
    }
}
