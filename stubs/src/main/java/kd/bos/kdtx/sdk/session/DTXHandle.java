// Stand-in of the host platform: a distributed transaction; on close without rollback it runs the
// registered services (execute(CommonParam) of the class the app's ServiceFactory names).
package kd.bos.kdtx.sdk.session;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DTXHandle implements AutoCloseable {

    private final List<Object[]> services = new ArrayList<>();
    private boolean rollback;

    public void register(String cloudId, String appId, String serviceName, CommonParam param) {
        services.add(new Object[] {cloudId, appId, serviceName, param});
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!rollback) {
            for (Object[] s : services) {
                DispatchServiceHelper.invokeBizService((String)s[0], (String)s[1], (String)s[2], "execute", s[3]);
            }
        }
    }
}
