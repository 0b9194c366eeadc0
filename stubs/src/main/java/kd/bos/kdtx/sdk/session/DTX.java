// Stand-in of the host platform: opens a distributed transaction scene.
package kd.bos.kdtx.sdk.session;

import kd.bos.db.DBRoute;

public class DTX {

    public static DTXHandle requiresNew(String sceneCode, DBRoute route) {
        return new DTXHandle();
    }

    public static DTXHandle requiresNew(String sceneCode, DBRoute route, boolean async) {
        return new DTXHandle();
    }
}
