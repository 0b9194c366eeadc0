// Stand-in of the host platform: numbers records as <entity prefix>-<running number>.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        String prefix = entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase();
        return prefix + "-" + Store.get().nextIds(1)[0];
    }
}
