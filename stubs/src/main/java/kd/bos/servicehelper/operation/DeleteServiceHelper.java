// Stand-in of the host platform: removes records from the stand-in's store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : Query.objects(entityName, filters, null)) {
            ids.add(obj.getPkValue());
        }
        Store.get().delete(entityName, ids);
        return ids.size();
    }
}
