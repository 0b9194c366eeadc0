// Stand-in of the host platform: the record an expression is evaluated on.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

    private final MainEntityType entityType;
    private DynamicObject row;

    public RowDataModel(String entityNumber, MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setRowContext(DynamicObject row, int rowIndex) {
        this.row = row;
    }

    public DynamicObject getRow() {
        return row;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    /** A field of the entity or of one of its entries, by key. */
    public static IDataEntityProperty findProperty(MainEntityType entityType, String key) {
        return entityType.findProperty(key);
    }
}
