/*
 * Works out which master actions the current status of master data allows, and applies the status
 * changes an action makes, using the entry rows of upm_masterrelation. Each entry row links an
 * action to a status field, an old status and a new status, and rows with NULL_STATUSID as old
 * status match any state. listActionId keeps an action when its rows match the state; if only one
 * status field of the action matched while another of its rows names a different field, the action
 * is dropped. listMatchedActionId intersects these sets across selected rows, and for more than
 * one row it also keeps only certain action types. getMasterRelations and updMasterStatus then set
 * the new status objects on a master record.
 */
package kd.scmc.upm.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.upm.business.action.MasterAcitonModel;
import kd.scmc.upm.business.action.MasterAcitonResult;
import kd.scmc.upm.common.consts.UpmMasterActionServiceConst;
import kd.scmc.upm.common.consts.UpmStateField;

public class MasterRelationHelper {
    /**
     * @param masterStaMap 主档状态字段:当前状态 例：{物料状态：已发布}
     * @return 能进行的动作过滤条件
     */
    public static QFilter getActionFilter(Map<String, Object> masterStaMap, Long relationId) {
        // 默认无动作
        QFilter actFilter = new QFilter("1", "!=", 1);
        // The starting filter "1 != 1" matches nothing. It is returned when there is no status map
        // or relation id, and when no action qualifies.
        if (masterStaMap == null || masterStaMap.isEmpty() || relationId == null || relationId.equals(0L)) {
            return actFilter;
        }

        // 关系筛选
        QFilter relationF = new QFilter("id", "=", relationId);
        // 启用过滤
        QFilter enableF = new QFilter("entryentity.isenable", "=", true);
        // 状态过滤
        QFilter statusF = new QFilter("entryentity.oldstatus", "=", UpmMasterActionServiceConst.NULL_STATUSID);
        // Each status field adds an OR branch that requires its entry row's old status to equal
        // the current value. The seed branch also admits rows whose old status is NULL_STATUSID.
        for (Map.Entry<String, Object> masterStatus : masterStaMap.entrySet()) {
            QFilter entryFilter = new QFilter("entryentity.updstafield", "=", masterStatus.getKey())
                    .and("entryentity.oldstatus", "=", masterStatus.getValue());
            statusF.or(entryFilter);
        }

        // Returns one row per matching entry, so an action appears once for each status field it
        // touches.
        DynamicObjectCollection masterRelations = QueryServiceHelper.query("upm_masterrelation",
                "entryentity.action,entryentity.updstafield,entryentity.oldstatus", relationF.and(enableF).and(statusF).toArray());

        // The map must hold non-null values under "mainstatus" and "secondarystatus", because
        // unboxing null to long would throw.
        UpmStateField field = new UpmStateField(relationId,
                (long) masterStaMap.get("mainstatus"),
                (long) masterStaMap.get("secondarystatus"));

        // The query has already narrowed the rows. listActionId re-checks them against the state
        // and enforces the rule for actions spanning two fields.
        Set<Long> actIds = listActionId(field, masterRelations);
        if (actIds.isEmpty()) {
            return actFilter;
        }


        // The caller gets a filter on action ids instead of the ids themselves.
        return new QFilter("id", "in", actIds);
    }

    /**
     * Assumes the rows of one relation, one per enabled entry, with action, updstafield and
     * oldstatus columns.
     */
    private static Set<Long> listActionId(UpmStateField stateField, DynamicObjectCollection masterRelations) {
        Set<Long> actIds = new HashSet<>(16);
        Map<Long, Set<String>> actMaps = new HashMap<>(16);
        for (DynamicObject masterRelation : masterRelations) {
            Long actId = masterRelation.getLong("entryentity.action");
            String updField = masterRelation.getString("entryentity.updstafield");
            // Rows whose field and old status do not fit the state are ignored for now. They are
            // still seen by the second pass below.
            if (!isMatchState(stateField, masterRelation)) {
                continue;
            }

            // Collects, per action, the set of status fields whose rows matched.
            Set<String> actFields = actMaps.getOrDefault(actId, new HashSet<>(16));
            actFields.add(updField);
            if (!actMaps.containsKey(actId)) {
                actMaps.put(actId, actFields);
            }
        }

        Map<Long, Set<String>> partMatchActMaps = new HashMap<>(actMaps.size());
        for (Map.Entry<Long, Set<String>> actEntry : actMaps.entrySet()) {
            Long actId = actEntry.getKey();
            Set<String> actFields = actEntry.getValue();
            // An action with fewer than two matched fields is only a partial match and needs the
            // check below. Every matched action is first added to the result.
            if (actFields.size() < 2) {
                partMatchActMaps.put(actId, actFields);
            }
            actIds.add(actId);
        }

        if (!ObjectUtils.isEmpty(partMatchActMaps)) {
            Set<Long> remActIds = new HashSet<>(partMatchActMaps.size());
            for (DynamicObject row: masterRelations) {
                Long actId = row.getLong("entryentity.action");
                if (!partMatchActMaps.containsKey(actId)) {
                    continue;
                }

                String updField = row.getString("entryentity.updstafield");
                Set<String> actFields = partMatchActMaps.get(actId);

                // Drops a partially matched action when it has a row for some other status field.
                // For example, if action A has a row (main, S1) and a row (secondary, S2) and the
                // state is main=S1, secondary=S3, only "main" matched, so A is removed.
                if (!actFields.contains(updField)) {
                    remActIds.add(actId);
                }
            }

            actIds.removeAll(remActIds);
        }

        return actIds;
    }

    public static DynamicObjectCollection getMasterRelations(DynamicObject masterInfo, DynamicObject action) {
        // masterInfo must carry the masterrelation_id value, and only the entry rows for this
        // action that are enabled are considered.
        QFilter relationF = new QFilter("id", "=", masterInfo.getLong("masterrelation_id"));
        QFilter actF = new QFilter("entryentity.action", "=", action.getPkValue());
        QFilter enableF = new QFilter("entryentity.isenable", "=", Boolean.TRUE);
        QFilter staF = null;

        // Scans the master record's own properties, so the status fields come from its entity type
        // and not from UpmStateField.
        IDataEntityType entityType = masterInfo.getDataEntityType();
        for (IDataEntityProperty pro : entityType.getProperties()) {
            if (!(pro instanceof BasedataProp)) {
                continue;
            }
            String entityId = ((BasedataProp) pro).getBaseEntityId();
            String proName = pro.getName();

            if (!"upm_masterstatus".equals(entityId)) {
                continue;
            }

            // Builds one OR condition for each property that references upm_masterstatus: the
            // entry of that status field whose old status is the current one. Null is returned
            // when the entity has none.
            QFilter staEntryF = new QFilter("entryentity.updstafield", "=", proName)
                    .and("entryentity.oldstatus", "=", masterInfo.getLong(proName + "_id"));
            if (staF == null) {
                staF = staEntryF;
            } else {
                staF = staF.or(staEntryF);
            }
        }
        if (staF == null) {
            return null;
        }
        return QueryServiceHelper.query("upm_masterrelation",
                "entryentity.newstatus,entryentity.updstafield",
                relationF.and(actF).and(enableF).and(staF).toArray());
    }

    /**
     * Each row sets the status field named by updstafield to a new upm_masterstatus object that
     * carries only the new status id. A later row for the same field overwrites an earlier one.
     * Nothing is saved here.
     */
    public static void updMasterStatus(DynamicObject masterInfo, DynamicObjectCollection masterRelation) {
        for (DynamicObject relationEntry : masterRelation) {
            String staKey = relationEntry.getString("entryentity.updstafield");
            long staVal = relationEntry.getLong("entryentity.newstatus");
            DynamicObject sta = BusinessDataServiceHelper.newDynamicObject("upm_masterstatus");
            sta.set("id", staVal);
            masterInfo.set(staKey, sta);
        }
    }

    /**
     * Does nothing when the record has no status fields or no enabled entry matches the action and
     * the current statuses.
     */
    public static void updMasterStatus(DynamicObject masterInfo, DynamicObject action) {
        DynamicObjectCollection masterRelations = getMasterRelations(masterInfo, action);
        if (masterRelations == null || masterRelations.isEmpty()) {
            return;
        }
        updMasterStatus(masterInfo, masterRelations);
    }

    /**
     * Creates the action model from the parameter rows, the action id and the log id, runs it, and
     * returns its result object.
     */
    public static MasterAcitonResult execAction(List<Object[]> paramsList, Long actionId, Long exeLogId) {
        MasterAcitonModel masterAcitonModel = MasterAcitonModel.getInstance(paramsList, actionId, exeLogId);
        masterAcitonModel.execute();
        return masterAcitonModel.getAcitonResult();
    }


    /**
     * 根据单据类型、主数据（行）状态，获得匹配的动作可用集合<b>
     *
     * @param stateFields 选择行的状态集合
     * @return :java.util.Set<java.lang.Long> 可用动作集合
     */
    public static Set<Long> listMatchedActionId(List<UpmStateField> stateFields) {
        // Loads every needed relation in one query, and the loop then works on the grouped rows.
        Map<Long, DynamicObjectCollection> masterRelationIdToDynamicMap = getMasterRelationIdToDynamicMap(stateFields);
        Set<Long> commonActionIds = new HashSet<>(16);
        for (UpmStateField stateField : stateFields) {
            DynamicObjectCollection masterRelation = masterRelationIdToDynamicMap.get(stateField.getMasterRelationId());
            // A row whose relation has no enabled entries makes the whole selection yield no
            // actions.
            if (ObjectUtils.isEmpty(masterRelation)) {
                return Collections.emptySet();
            }
            Set<Long> matchedActionIds = listActionId(stateField, masterRelation);
            // Seeds the intersection with the first row's actions. Later rows never reach this
            // branch with an empty set, because an empty intersection returns earlier.
            if (ObjectUtils.isEmpty(commonActionIds)) {
                commonActionIds = matchedActionIds;
            }
            // Keeps only the actions that every selected row allows so far. For example, {1, 2, 3}
            // then {2, 3, 4} gives {2, 3}.
            commonActionIds = commonActionIds.stream().filter(matchedActionIds::contains).collect(Collectors.toSet());
            if (ObjectUtils.isEmpty(commonActionIds)) {
                return Collections.emptySet();
            }
        }

        // More than one selected row counts as a batch, which limits the result by action type.
        return listUsableAction(stateFields.size() > 1, commonActionIds);
    }

    /**
     * A row matches when its field is the main state field with the main state id, or the
     * secondary field with the secondary id. A row whose old status is NULL_STATUSID matches any
     * state.
     */
    private static boolean isMatchState(UpmStateField stateField, DynamicObject masterRelationRow) {
        String updField = masterRelationRow.getString("entryentity.updstafield");
        long oldStatusId = masterRelationRow.getLong("entryentity.oldstatus");
        if (stateField.getMainStateField().equals(updField) && stateField.getMainStateId() == oldStatusId) {
            return true;
        }

        if (stateField.getSecondaryStateField().equals(updField) && stateField.getSecondaryStateId() == oldStatusId) {
            return true;
        }

        return oldStatusId == UpmMasterActionServiceConst.NULL_STATUSID;
    }

    /**
     * 根据<b>多主档关系id</b>集合，得到 id to 关系映射<b>
     *
     * @param stateFields :
     * @return :java.util.Map<java.lang.Long , kd.bos.dataentity.entity.DynamicObjectCollection> map
     */
    private static Map<Long, DynamicObjectCollection> getMasterRelationIdToDynamicMap(List<UpmStateField> stateFields) {
        // Duplicate relation ids collapse in the set, and the filter keeps only enabled entry
        // rows.
        Set<Long> relationIds = stateFields.stream().map(UpmStateField::getMasterRelationId).collect(Collectors.toSet());
        DynamicObjectCollection upmMasterRelations = QueryServiceHelper.query("upm_masterrelation",
                "id, entryentity.action,entryentity.updstafield,entryentity.oldstatus",
                new QFilter[]{
                        new QFilter("id", "in", relationIds),
                        new QFilter("entryentity.isenable", "=", Boolean.TRUE)
                }, null);

        Map<Long, DynamicObjectCollection> result = new HashMap<>(16);
        // The query returns one row per entry, and rows are grouped by their parent relation id.
        for (DynamicObject upmMasterRelation : upmMasterRelations) {
            DynamicObjectCollection collection = result.getOrDefault(upmMasterRelation.getLong("id"), new DynamicObjectCollection());
            collection.add(upmMasterRelation);
            result.put(upmMasterRelation.getLong("id"), collection);
        }
        return result;
    }

    /**
     * 获取用户选择行的（单据类型、主数据（行）状态id）集合
     *
     * @param selectRows :
     * @param entry      :
     * @return :java.util.List<kd.scmc.upm.common.consts.UpmStateField> 选择行对应所选<b>状态集合与单据类型集合</b>
     */
    public static List<UpmStateField> listUpmStateField(int[] selectRows, DynamicObjectCollection entry) {
        // Each selected index is read from the entry collection, so the indexes must be in range.
        List<UpmStateField> stateFields = new ArrayList<>(16);

        for (int rowIndex : selectRows) {
            DynamicObject entryRow = entry.get(rowIndex);
            DynamicObject mainStatus = entryRow.getDynamicObject("mainstatus");
            DynamicObject secondaryStatus = entryRow.getDynamicObject("secondarystatus");
            DynamicObject masterRelation = entryRow.getDynamicObject("masterrelation");

            // A missing relation or status becomes 0. A relation id of 0 is then absent from the
            // grouped map, so the selection yields no actions.
            long relationId = ObjectUtils.isEmpty(masterRelation) ? 0L : masterRelation.getLong("id");
            long mainStatusId = ObjectUtils.isEmpty(mainStatus) ? 0L : mainStatus.getLong("id");
            long secondaryStatusId = ObjectUtils.isEmpty(secondaryStatus) ? 0L : secondaryStatus.getLong("id");

            stateFields.add(new UpmStateField(relationId, mainStatusId, secondaryStatusId));
        }

        return stateFields;
    }

    /**
     * 根据多选筛选可用操作<b>
     *
     * @param isBatch          :是否批量
     * @param commonActionIds : 公用可用动作
     * @return :java.util.Set<java.lang.Long> 可用按钮id
     */
    private static Set<Long> listUsableAction(boolean isBatch, Set<Long> commonActionIds) {
        // A single selected row keeps every common action.
        if (!isBatch) {
            return commonActionIds;
        }

        Set<Long> result = new HashSet<>( 16);
        DynamicObjectCollection upmActions = QueryServiceHelper.query("upm_masteraction",
                "id,entryentity.bizopservice.actiontype", new QFilter[]{
                        new QFilter("id", "in", commonActionIds)
                });
        // The query returns one row per action entry, so an action qualifies if any of its entries
        // has an allowed type.
        for (DynamicObject upmAction : upmActions) {
            String actionType = upmAction.getString("entryentity.bizopservice.actiontype");

            // Only actions of types BIZOP, SERVICE, PRINT or LOAD stay available when several rows
            // are selected.
            if (Arrays.asList("BIZOP", "SERVICE", "PRINT", "LOAD").contains(actionType)) {
                result.add(upmAction.getLong("id"));
            }
        }

        return result;
    }
}
