// Stand-in of the host platform: the entity types of the metadata.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Meta;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }
}
