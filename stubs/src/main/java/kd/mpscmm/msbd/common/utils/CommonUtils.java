// Stand-in of the host platform: common helpers of the master data application.
package kd.mpscmm.msbd.common.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

public class CommonUtils {

    /** True when the new value differs from the old one (records by their ids). */
    public static boolean isRealChanged(ChangeData change) {
        return !Objects.equals(key(change.getOldValue()), key(change.getNewValue()));
    }

    private static Object key(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject)v).getPkValue() : v;
    }
}
