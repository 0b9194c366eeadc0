// Stand-in of the host platform: JSON (de)serialisation, by fastjson.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import standin.Values;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** Whole numbers in a collection come back as Long (Values.longs). */
    public static <T> T fromJsonString(String json, Class<T> type) {
        T obj = JSON.parseObject(json, type);
        if (obj instanceof Collection) {
            Values.longs(obj);
        }
        return obj;
    }

    /** The items of a JSON array; with Object.class an item that is an array comes back as Object[]. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List fromJsonStringToList(String json, Class<?> type) {
        JSONArray array = JSON.parseArray(json);
        if (type != Object.class) {
            return array.toJavaList(type);
        }
        List items = new ArrayList();
        for (Object item : array) {
            items.add(item instanceof JSONArray ? ((JSONArray)item).toArray() : item);
        }
        return items;
    }
}
