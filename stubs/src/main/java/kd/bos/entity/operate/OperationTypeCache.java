// Stand-in of the host platform: what kind each operation type is.
package kd.bos.entity.operate;

import java.util.Set;

public class OperationTypeCache {

    private static final Set<String> ENTITY_OPERATIONS = Set.of("save", "delete", "submit", "audit", "unsubmit", "unaudit");

    /** Whether operations of this type work on the entity's records (not the form, nor an import). */
    public static boolean isEntityOperation(String type) {
        return ENTITY_OPERATIONS.contains(type);
    }
}
