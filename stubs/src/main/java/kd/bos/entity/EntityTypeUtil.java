// Stand-in of the host platform: the columns a filter grid offers for an entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {

    /** One column (fieldName, caption) per field; with includeEntry the entries' fields too, as entry.field. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type, Boolean includeEntry) {
        List<Map<String, Object>> cols = new ArrayList<>();
        addColumns(cols, type, "", Boolean.TRUE.equals(includeEntry));
        return cols;
    }

    private static void addColumns(List<Map<String, Object>> cols, EntityType type, String path, boolean includeEntry) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                if (includeEntry) {
                    addColumns(cols, ((EntryProp)p).getItemType(), path + p.getName() + ".", true);
                }
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                Map<String, Object> col = new LinkedHashMap<>();
                col.put("fieldName", path + p.getName());
                col.put("caption", p.getDisplayName().getLocaleValue());
                cols.add(col);
            }
        }
    }
}
