// Stand-in of the host platform: emptiness of any value.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {

    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        } else if (o instanceof CharSequence) {
            return ((CharSequence)o).length() == 0;
        } else if (o instanceof Collection) {
            return ((Collection<?>)o).isEmpty();
        } else if (o instanceof Map) {
            return ((Map<?, ?>)o).isEmpty();
        } else if (o.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(o) == 0;
        }
        return false;
    }
}
