// Stand-in of the host platform: a reference to a basedata record; <name>_id is its id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Loads the referenced type from EntityMetadataCache on the first getComplexType call with a base
 * entity id set, and keeps it unless setComplexType replaces it.
 */
public class BasedataProp extends DynamicProperty {

    private String baseEntityId;
    private DynamicObjectType complexType;
    private String refIdPropName;
    private String displayProp = "name";

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The field of the record the editor shows. */
    public String getDisplayProp() {
        return displayProp;
    }

    public DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        if (refIdProp != null) {
            this.refIdPropName = refIdProp.getName();
        }
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public String getRefIdPropName() {
        return refIdPropName == null ? getName() + "_id" : refIdPropName;
    }
}
