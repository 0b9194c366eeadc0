// Stand-in of the host platform: runs an operation of an entity on stored records.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = Store.get().load(entityNumber, Arrays.asList(pks));
        return Operations.execute(operationKey, entityNumber, objs.toArray(new DynamicObject[0]), option);
    }
}
