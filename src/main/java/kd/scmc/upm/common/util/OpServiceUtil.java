/*
 * Fills a data entity from a map keyed by property name. A given entity is filled, or a new
 * instance of the form's entity type is created, and the values are written by recursive
 * property-type dispatch. Entry properties take a nested map and only ever write the entry's first
 * row.
 */
package kd.scmc.upm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 操作处理服务类的辅助类
 *
 */
public class OpServiceUtil {
    /**
     * 构建bill
     *
     * @param param 字段参数
     * @param formId 主数据实体标识
     * @param bill 单据Bill
     */
    public static DynamicObject getDynamic4Map(Map<String, Object> param, String formId, DynamicObject bill) {
        // The type comes from formId even when a bill is passed in, so the two should match.
        EntityType entityType = MetadataServiceHelper.getDataEntityType(formId);
        // A null bill is replaced by a fresh instance, so callers must use the returned object.
        bill = bill == null ? (DynamicObject)entityType.createInstance() : bill;
        setBaseDataProperties(entityType, param, bill);
        return bill;
    }

    private static void setBaseDataProperties(EntityType entityType, Map<String, Object> param,
            DynamicObject bill) {
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Null values are skipped, so a null in the map never clears an existing field.
            if (value == null) {
                continue;
            }
            IDataEntityProperty property = entityType.findProperty(key);
            // Keys that are not properties of this entity type are ignored.
            if (property == null) {
                continue;
            }
            // For an entry property the value must be a nested map, or the cast fails; an empty
            // entry first gets one new row.
            if (property instanceof EntryProp) {
                @SuppressWarnings("unchecked")
                Map<String, Object> entryParam = (Map<String, Object>)value;
                DynamicObjectCollection col = bill.getDynamicObjectCollection(key);
                if (col.isEmpty()) {
                    col.addNew();
                }
                // Only row 0 is filled, so {"entry": {"qty": 5}} sets qty on the first entry row
                // and leaves any other rows alone.
                DynamicObject firstRow = col.get(0);
                EntityType entryEntityType = (EntityType)firstRow.getDataEntityType();
                setBaseDataProperties(entryEntityType, entryParam, firstRow);
            } else if (property instanceof FlexProp) {
                // A flex field gets a new instance of its complex type whose id is the given
                // value.
                DynamicObject flex = (DynamicObject)((FlexProp)property).getComplexType().createInstance();
                flex.set("id", value);
                bill.set(key, flex);
            } else {
                // All other properties take the value as given, with no type conversion.
                bill.set(key, value);
            }
        }
    }
}
