// Stand-in of the host platform: the entity types and operations of the metadata.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import standin.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }

    /** The operations of an entity: key, name ({"zh_CN": ...}), type. */
    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        List<Map<String, Object>> ops = new ArrayList<>();
        JSONObject def = Meta.def(entityName);
        JSONObject operations = def == null ? null : def.getJSONObject("operations");
        if (operations != null) {
            for (String key : operations.keySet()) {
                JSONObject op = operations.getJSONObject(key);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("key", key);
                Map<String, Object> name = new LinkedHashMap<>();
                name.put("zh_CN", op.getString("name") == null ? key : op.getString("name"));
                m.put("name", name);
                m.put("type", op.getString("type"));
                ops.add(m);
            }
        }
        return ops;
    }
}
