// Stand-in of the host platform: reads design-time metadata; a form's metadata id is its number here.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import standin.Meta;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.exists(number) ? number : null;
    }

    /** The metadata of that id: an EntityMetadata for MetaCategory.Entity. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(Meta.type(id));
    }
}
