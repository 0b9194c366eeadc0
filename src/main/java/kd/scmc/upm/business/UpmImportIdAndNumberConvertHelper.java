/*
 * Converts the default values of basedata fields between record ids and record numbers during
 * import, in both directions. Each public method looks up the field on a bill entity type. A field
 * that is not single or multi basedata gets its input back unchanged; otherwise the value is
 * resolved against the number property of the basedata entity that the field refers to. The caller
 * owns two caches shared across calls: entityTypeCache holds entity types by key, and keyCache
 * maps a (basedata entity, input string) pair to the converted comma-joined string, so a repeated
 * value skips the database. Multi-select values arrive and leave as JSON arrays but are handled
 * internally as comma lists.
 */
package kd.scmc.upm.business;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 导入时基础资料字段的ID与编号相互转换
 */
public class UpmImportIdAndNumberConvertHelper {

    /**
     * id转换为number
     */
    public static String convertId2Number(
        Map<String, BillEntityType> entityTypeCache,
        MultiKeyMap<String, String> keyCache, String entityType,
        String fieldKey, String defaultValId) {
        IDataEntityProperty property = findProperty(entityTypeCache, entityType, fieldKey);
        // A null property, from an unknown entity or field, also fails both instanceof checks, so
        // the input comes back unchanged.
        if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)) {
            return defaultValId;
        }
        // A multi-select field holds a JSON array of ids, e.g. ["101","102"], converted as "101,102".
        if (property instanceof MulBasedataProp && StringUtils.isNotBlank(defaultValId)) {
            // The JSON array is flattened before the lookup, so the cache key for a multi-select
            // value is the comma form, not the JSON text.
            defaultValId = String.join(",", SerializationUtils.fromJsonStringToList(defaultValId, String.class));
        }
        return getNumberById(entityTypeCache, keyCache, getBaseEntityId(property), defaultValId);
    }

    /**
     * number转换为id
     *
     * @param entityTypeCache 数据类型缓存
     * @param entityType      实体ID 数据对象
     * @param fieldKey 字段key
     * @param defaultValNumber 默认值 编号
     */
    public static String convertNumber2Id(
        Map<String, BillEntityType> entityTypeCache,
        MultiKeyMap<String, String> keyCache, String entityType,
        String fieldKey, String defaultValNumber) {
        // 获取此字段属性
        IDataEntityProperty property = findProperty(entityTypeCache, entityType, fieldKey);
        if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)) {
            return defaultValNumber;
        }
        // ids is null when the input is blank, the basedata entity or its number property is
        // missing, or no record matches.
        String ids = getIdByNumber(entityTypeCache, keyCache, getBaseEntityId(property), defaultValNumber);
        // A multi-select field gets the ids back as a JSON array, e.g. "101,102" as ["101","102"].
        if (property instanceof MulBasedataProp && ids != null) {
            // Each id stays a string in the array, so "101,102" is returned as ["101","102"].
            return SerializationUtils.toJsonString(StringUtils.split(ids, ','));
        }
        return ids;
    }

    /**
     * Called only after the caller has confirmed that the property is one of the two basedata
     * types; any other type would fail the cast.
     */
    private static String getBaseEntityId(IDataEntityProperty property) {
        return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
            : ((MulBasedataProp) property).getBaseEntityId();
    }

    /**
     * 根据ID获取基础资料编号，多个ID以逗号分隔，结果优先取自缓存
     */
    private static String getNumberById(Map<String, BillEntityType> entityTypeCache,
        MultiKeyMap<String, String> keyCache, String propEntityType, String defaultValId) {
        if (StringUtils.isBlank(defaultValId)) {
            return null;
        }
        // The whole comma-joined string is the cache key, so "101,102" and "102,101" are cached
        // and queried separately.
        String value = keyCache.get(propEntityType, defaultValId);
        if (null != value) {
            return value;
        }
        // 获取基础资料实体类型
        BasedataEntityType basedataEntityType = (BasedataEntityType) getDataEntityType(entityTypeCache, propEntityType);
        if (null == basedataEntityType) {
            return null;
        }
        String numberField = basedataEntityType.getNumberProperty();
        // With no number property there is nothing to convert to, so the ids are returned as
        // given.
        if (StringUtils.isBlank(numberField)) {
            return defaultValId;
        }
        String[] ids = StringUtils.split(defaultValId, ',');
        // Every part must parse as a long, otherwise NumberFormatException is thrown, e.g. for an
        // input of "abc".
        QFilter qFilter = new QFilter("id", "in", Stream.of(ids).map(Long::parseLong).collect(Collectors.toList()));
        DynamicObject[] dymArray = BusinessDataServiceHelper.load(propEntityType, numberField, qFilter.toArray());
        if (ObjectUtils.isNotEmpty(dymArray)) {
            // Numbers are joined in the order the load returns the rows, and ids with no record
            // add nothing, so "101,999" can yield a single number.
            String number = Stream.of(dymArray).map(item -> item.getString(numberField)).collect(Collectors.joining(","));
            // Only successful lookups are cached, so a value that matches nothing is queried again
            // on each call.
            keyCache.put(propEntityType, defaultValId, number);
            return number;
        }
        return null;
    }

    /**
     * 查找给定实体中指定字段名称的属性
     * @param entityType 实体主表单标识
     * @param fieldKey 输入的字段名称
     */
    private static IDataEntityProperty findProperty(Map<String, BillEntityType> entityTypeCache,
        String entityType, String fieldKey) {
        // 获取此主档的实体类型
        BillEntityType mainEntityType = getDataEntityType(entityTypeCache, entityType);
        // The callers see a null here and return the input unchanged.
        if (null == mainEntityType) {
            return null;
        }
        // 获取此字段属性
        return RowDataModel.findProperty(mainEntityType, fieldKey);
    }

    private static BillEntityType getDataEntityType(Map<String, BillEntityType> entityTypeCache,
        String entityType) {
        // Only non-null types are stored, so an unknown key is looked up in metadata again on
        // every call.
        BillEntityType mainEntityType = entityTypeCache.get(entityType);
        if (null == mainEntityType) {
            mainEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(entityType);
            if (null == mainEntityType) {
                return null;
            }
            entityTypeCache.put(entityType, mainEntityType);
        }
        return mainEntityType;
    }

    /**
     * 根据编号获取基础资料ID，多个编号以逗号分隔，结果优先取自缓存
     *
     * @param propEntityType 基础资料实体标识
     * @param defaultValNumber 编号
     */
    private static String getIdByNumber(Map<String, BillEntityType> entityTypeCache,
        MultiKeyMap<String, String> keyCache, String propEntityType, String defaultValNumber) {
        if (StringUtils.isBlank(defaultValNumber)) {
            return null;
        }
        String value = keyCache.get(propEntityType, defaultValNumber);
        if (null != value) {
            return value;
        }
        // 获取基础资料实体类型
        BasedataEntityType basedataEntityType = (BasedataEntityType) getDataEntityType(entityTypeCache, propEntityType);
        if (null == basedataEntityType) {
            return null;
        }
        String numberField = basedataEntityType.getNumberProperty();
        // Unlike getNumberById, a missing number property yields null here rather than the input.
        if (StringUtils.isBlank(numberField)) {
            return null;
        }
        // Numbers are split on commas, so a number that itself contains a comma cannot be matched.
        QFilter qFilter = new QFilter(basedataEntityType.getNumberProperty(), "in",
            StringUtils.split(defaultValNumber, ','));
        DynamicObject[] dymArray = BusinessDataServiceHelper.load(propEntityType, "id",
            qFilter.toArray());
        if (ObjectUtils.isNotEmpty(dymArray)) {
            // Ids are joined as strings in load order; numbers with no record contribute nothing,
            // and a partial match is cached as it stands.
            String id = Stream.of(dymArray).map((item) -> item.getString("id")).collect(Collectors.joining(","));
            keyCache.put(propEntityType, defaultValNumber, id);
            return id;
        }
        return null;
    }

}
