// Stand-in of the host platform: new ids from the stand-in's store.
package kd.bos.servicehelper;

import standin.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.get().nextIds(1)[0];
    }
}
