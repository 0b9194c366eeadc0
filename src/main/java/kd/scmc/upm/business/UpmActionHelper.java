/*
 * Pairs master files with the source bill of their newest movement track.
 * getMasterFileToSrcBillMap loads the master files by id through getMasterFileIdToDyMap and
 * resolves bills through getMasterFileIdToSrcBillMap, then joins the two maps on the master file
 * id. The bill is wrapped in an Optional, so a master file that has no usable track, or whose bill
 * did not load, still appears with an empty value. Bills are loaded in one batch per bill type
 * rather than one at a time.
 */
package kd.scmc.upm.business;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 主档动作处理的类工具
 */
public class UpmActionHelper {

    /**
     * 获取主档与关联单据的对应关系
     */
    public static Map<DynamicObject, Optional<DynamicObject>> getMasterFileToSrcBillMap(List<Long> masterFileIds) {
        Map<DynamicObject, Optional<DynamicObject>> result = new HashMap<>(16);
        // 主档ID -> 主档
        Map<Long, DynamicObject> masterFileIdToDyMap = getMasterFileIdToDyMap(masterFileIds);
        // 主档ID -> 关联单据
        Map<Long, DynamicObject> masterFileIdToSrcBillMap = getMasterFileIdToSrcBillMap(masterFileIds);

        // Only ids that loaded from upm_masterfile become keys, so an id that has tracks but no
        // master file record is dropped from the result.
        for (Map.Entry<Long, DynamicObject> entry : masterFileIdToDyMap.entrySet()) {
            long masterId = entry.getKey();

            DynamicObject masterFile = entry.getValue();
            if (ObjectUtils.isEmpty(masterFile)) {
                continue;
            }
            // Example: for ids [1,2] where only 1 has a qualifying track to bill 9, the result is
            // {file1: Optional(bill 9), file2: Optional.empty}.
            result.put(masterFile, Optional.ofNullable(masterFileIdToSrcBillMap.get(masterId)));
        }
        return result;
    }

    /**
     * 获得关联的单据
     */
    public static Map<Long, DynamicObject> getMasterFileIdToSrcBillMap(List<Long> masterFileIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);

        // Only tracks whose bill type is not a single space and whose bill id is positive can link
        // a master file to a bill.
        QFilter qFilter = new QFilter("masterfileid", "in", masterFileIds).and(new QFilter("billtype", "!=", " ")).and(new QFilter("billid", ">", 0L));
        // Rows come highest id first, so the first row of each master file is its newest track.
        DynamicObjectCollection tracks = QueryServiceHelper.query("upm_movetrack", "masterfileid,billtype,billid", qFilter.toArray(), "id desc");
        if (ObjectUtils.isEmpty(tracks)) {
            return result;
        }
        // billId -> Set<masterFileId>
        Map<Long, Set<Long>> billIdToMasterFileIdsMap = new HashMap<>(16);
        // billType -> Set<billId>
        Map<String, Set<Long>> billTypeToBillIdMap = new HashMap<>(16);
        // Records the master files already linked, so later and older rows for the same file are
        // skipped.
        Set<Long> linkedMasterFileIds = new HashSet<>(16);
        // 按单据ID归集主档ID
        for (DynamicObject track : tracks) {
            long billId = track.getLong("billid");
            // A master file is linked to the bill of its newest track only.
            if (!linkedMasterFileIds.add(track.getLong("masterfileid"))) {
                continue;
            }
            // Several master files can point at the same bill, so the ids of those files are
            // gathered per bill id.
            Set<Long> value = billIdToMasterFileIdsMap.getOrDefault(billId, new HashSet<>(16));
            value.add(track.getLong("masterfileid"));
            billIdToMasterFileIdsMap.put(billId, value);
            // Bill ids are also grouped by bill type, because each type needs its own entity type
            // to load.
            billTypeToBillIdMap.computeIfAbsent(track.getString("billtype"), key -> new HashSet<>(16)).add(billId);
        }
        // 批量加载关联单据
        for (Map.Entry<String, Set<Long>> billTypeEntry : billTypeToBillIdMap.entrySet()) {
            // Example: tracks in id-descending order (m1,A,9), (m2,A,9), (m1,B,5) link m1 and m2
            // to bill 9 and skip the older row for bill 5, so only type A with [9] is loaded.
            DynamicObject[] srcBills = BusinessDataServiceHelper.load(billTypeEntry.getValue().toArray(), MetadataServiceHelper.getDataEntityType(billTypeEntry.getKey()));
            for (DynamicObject srcBill : srcBills) {
                long billId = srcBill.getLong("id");
                // A bill that no master file claims gets an empty set and adds nothing; bill ids
                // that fail to load are simply missing from the result.
                Set<Long> masterFileIdsValue = billIdToMasterFileIdsMap.getOrDefault(billId, new HashSet<>(16));
                for (long masterFileId : masterFileIdsValue) {
                    result.put(masterFileId, srcBill);
                }
            }
        }
        return result;
    }

    /**
     * 获取Map(id -> DynamicObject)
     */
    public static Map<Long, DynamicObject> getMasterFileIdToDyMap(List<Long> masterFileIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // Only id and number are loaded, and ids with no record are absent from the map.
        DynamicObject[] masterFiles = BusinessDataServiceHelper.load("upm_masterfile", "id,number", new QFilter[]{new QFilter("id", "in", masterFileIds)});
        for (DynamicObject dynamicObject : masterFiles) {
            result.put(dynamicObject.getLong("id"), dynamicObject);
        }
        return result;
    }
}
