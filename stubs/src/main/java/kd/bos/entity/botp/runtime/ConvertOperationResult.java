// Stand-in of the host platform: the outcome of a conversion: the target records (saved or not)
// and a report per source bill that failed.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ConvertOperationResult {

    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();

    public List<DynamicObject> targets() {
        return targets;
    }

    public boolean isSuccess() {
        return billReports.isEmpty();
    }

    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        billReports.forEach(r -> sb.append(r).append(' '));
        return sb.toString().trim();
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public Set<Object> getTargetBillIds() {
        Set<Object> ids = new LinkedHashSet<>();
        targets.forEach(t -> ids.add(t.getPkValue()));
        return ids;
    }

    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> referenceDataProvider,
        DynamicObjectType targetType) {
        referenceDataProvider.accept(targets.toArray(), targetType);
        return targets;
    }
}
