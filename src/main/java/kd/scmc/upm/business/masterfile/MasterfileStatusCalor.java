/*
 * Derives a master file's new status, usability and location from enabled upm_masterrelation rows
 * for a relation, action and status field. Each relation-and-action pair is loaded once per
 * instance and cached. calMasterfileStatusWithCache fills the cache on a miss. getExistsRelFields
 * only reads the cache, so it needs an earlier call for the same pair.
 */
package kd.scmc.upm.business.masterfile;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.upm.common.consts.UpmMasterActionServiceConst;

public class MasterfileStatusCalor {

    /**
     * Relation 10 with action 20 keys as 10_20. Within it, field qcstatus with old status 5 keys
     * as qcstatus_5, mapping to newstatus, usability and location.
     */
    private Map<String, Map<String, Map<String, Object>>> calResultCache = new HashMap<>();

    public Map<String, Object> calMasterfileStatusWithCache(Long relationid, String statusfield, Long oldstatus,
        Long action) {
        String firstKey = getFirstKey(relationid, action);
        if (!calResultCache.containsKey(firstKey)) {
            pushRelationsFromDB(relationid, action);
        }
        Map<String, Map<String, Object>> rels = calResultCache.get(firstKey);
        return getMasterfileStatusFromRels(rels, statusfield, oldstatus);
    }

    /**
     * When rows share a field and old status, the later row wins. An empty map is still cached, so
     * a pair with no rows is not queried again.
     */
    private void pushRelationsFromDB(Long relationid, Long action) {
        String firstKey = getFirstKey(relationid, action);
        Map<String, Map<String, Object>> rels = new HashMap<>();
        try (DataSet relsDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "upm_masterrelation",
            "entryentity.updstafield as updstafield, entryentity.oldstatus as oldstatus, entryentity.newstatus as newstatus,"
                + " entryentity.usability as usability, entryentity.location as location",
            new QFilter("id", "=", relationid).and("entryentity.action", "=", action)
                .and("entryentity.isenable", "=", true).toArray(),
            "")) {
            for (Row row : relsDataSet) {
                String statusfield = row.getString("updstafield");
                Long oldstatus = row.getLong("oldstatus");
                Map<String, Object> result = new HashMap<>(3);
                result.put("newstatus", row.getLong("newstatus"));
                result.put("usability", row.getLong("usability"));
                result.put("location", row.getLong("location"));
                rels.put(getSecondKey(statusfield, oldstatus), result);
            }
        }
        calResultCache.put(firstKey, rels);
    }

    private Map<String, Object> getMasterfileStatusFromRels(Map<String, Map<String, Object>> rels, String statusfield,
        Long oldstatus) {
        String secondKey = getSecondKey(statusfield, oldstatus);
        Map<String, Object> result = rels.get(secondKey);
        if (result == null) {
            // 未匹配到原状态时，回退到空状态的配置
            secondKey = getSecondKey(statusfield, UpmMasterActionServiceConst.NULL_STATUSID);
            // With neither key present, an immutable empty map is returned instead of null.
            result = rels.getOrDefault(secondKey, Collections.emptyMap());
        }
        return result;
    }

    public Set<String> getExistsRelFields(Long relationid, Long action, Set<String> statusfields) {
        String firstKey = getFirstKey(relationid, action);
        // rels is null unless this pair was already loaded, and the loop would then throw
        // NullPointerException.
        Map<String, Map<String, Object>> rels = calResultCache.get(firstKey);
        Set<String> existsRelFields = new HashSet<>(statusfields.size());
        for (String statusfield : statusfields) {
            for (String secondKey : rels.keySet()) {
                // Cutting at the last underscore keeps underscores inside field names: status_a_5
                // yields status_a.
                if (secondKey.substring(0, secondKey.lastIndexOf('_')).equals(statusfield)) {
                    existsRelFields.add(statusfield);
                    break;
                }
            }
        }
        return existsRelFields;
    }

    /**
     * A new status equal to NULL_STATUSID leaves the old status in place.
     */
    public static Long getNewStatus(Long newstatus, Long oldstatus) {
        if (UpmMasterActionServiceConst.NULL_STATUSID.equals(newstatus)) {
            return oldstatus;
        } else {
            return newstatus;
        }
    }

    private static String getFirstKey(Long relationid, Long action) {
        return relationid + "_" + action;
    }

    private static String getSecondKey(String statusfield, Long oldstatus) {
        return statusfield + "_" + oldstatus;
    }

}
