/*
 * Applies one action to a batch of existing single-item master files, each operation found by its
 * "number" key. handle first calls prepareHeadData, which reads the current status, relation and
 * material values for all numbers in one query and loads the matching objects. For each operation
 * it then derives the new statuses and related attributes, validates them, and outside validation
 * mode updates the loaded object and builds a track record that shares a pre-generated track id.
 * Saving happens only after the loop and only if no operation failed; outside validation mode the
 * first failure throws instead. getDefaultStatus reads the same cached attributes, so
 * prepareHeadData must run before it.
 */
package kd.scmc.upm.business.masterfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.upm.common.consts.UpmMasterActionServiceConst;

/**
 * 单件主档更新
 */
public class MasterfileUpdater extends MasterfileAbstractHandler {

    // region fields

    /**
     * 当前主档单据属性
     */
    private Map<String, Map<String, Object>> currentMasterAttrs;

    /**
     * 当前主档单据对象
     */
    private Map<String, DynamicObject> currentMasterDyns;

    // endregion

    MasterfileUpdater(final Long actionId, final List<Map<String, Object>> masterfileOpes) {
        super(actionId, masterfileOpes);
    }

    /**
     * With validMode true, handle only validates: no track ids are generated and nothing is
     * changed or saved.
     */
    MasterfileUpdater(final Long actionId, final List<Map<String, Object>> masterfileOpes, final boolean validMode) {
        super(actionId, masterfileOpes, validMode);
    }

    /**
     * 更新单件主档
     */
    @Override
    public Map<String, Object> handle() {

        // Must run first, since the loop, validEntry and getDefaultStatus all read the two maps it
        // fills.
        prepareHeadData();

        Map<String, Object> result = new HashMap<>(2);
        Map<String, String> allErrMsgs = new HashMap<>(size);
        // 实际需要更新的主档，批量保存用
        List<DynamicObject> masterFileDyns = new ArrayList<>(size);
        // 主档操作轨迹，批量保存用
        List<DynamicObject> trackDyns = new ArrayList<>(size);
        // Stays empty in validation mode; it is never indexed then, because the update branch
        // needs !validMode.
        long[] trackIds = new long[0];
        if (!validMode) {
            // 只有非校验模式才需生成轨迹id
            trackIds = DB.genLongIds("t_upm_movetrack", size);
        }
        // Index i pairs operation i with trackIds[i], so each updated master and its track record
        // share one id.
        for (int i = 0; i < size; i++) {
            // 当前赋值对象
            Map<String, Object> masterfileOpe = masterfileOpes.get(i);
            // 当前主档
            String number = (String)masterfileOpe.get("number");
            // An unknown number gets an empty map, so getEntryRelattrs finds relation 0 and adds
            // nothing, and validEntry reports the missing master.
            Map<String, Object> masterAttr = currentMasterAttrs.getOrDefault(number, Collections.emptyMap());
            // 与原有状态比较后的新状态
            Map<String, Long> newstatusMap = new HashMap<>(masterstatusProps.size());
            Map<String, Object> relattrMap = new HashMap<>(2);
            // 获取新状态及关联属性
            this.getEntryRelattrs(masterAttr, newstatusMap, relattrMap);
            // 校验每条明细数据，若当前主档不存在，或当前动作无效，或物料不一致等校验异常，则不更新主档
            String errMsg = this.validEntry(masterfileOpe, newstatusMap);
            if (!StringUtils.isBlank(errMsg)) {
                // 若校验异常，添加当前错误信息至错误信息集合中；若非校验模式，抛出异常
                allErrMsgs.put(number, errMsg);
                // Since saving comes after the loop, throwing here means no earlier operation in
                // the batch is saved either.
                if (!validMode) {
                    throw new KDBizException(errMsg);
                }
            } else if (!validMode) {
                // 校验通过，更新主档数据
                long masterId = (long)masterAttr.get("id");
                // 获取当前操作事务的轨迹id
                long trackId = trackIds[i];
                DynamicObject masterFileDyn = this.currentMasterDyns.get(number);
                // 更新主档状态、状态日期及关联属性
                this.updateMasterFileDyn(masterFileDyn, trackId, masterfileOpe, newstatusMap, relattrMap);
                masterFileDyns.add(masterFileDyn);
                // 将本次状态变更记录到轨迹表中
                DynamicObject trackDyn = this.buildTrackDyn(masterId, trackId, masterfileOpe, newstatusMap, relattrMap);
                trackDyns.add(trackDyn);
            }
        }
        // In validation mode a clean batch still returns "Y" without any save.
        if (allErrMsgs.isEmpty()) {
            if (!validMode) {
                // 所有更新都动作校验通过，才需要保存，保存主档、轨迹
                SaveServiceHelper.save(masterFileDyns.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(trackDyns.toArray(new DynamicObject[0]));
            }
            result.put("success", "Y");
        } else {
            // 其中一条动作异常则整体失败，不保存任何数据
            result.put("success", "N");
        }
        // "errmsg" is always present, as an empty map when every operation passed.
        result.put("errmsg", allErrMsgs);
        return result;
    }

    // region private methods

    /**
     * 查询并加载待更新的主档数据
     */
    private void prepareHeadData() {
        // 解析出当前的主档编码
        List<String> numbers = new ArrayList<>(size);
        for (Map<String, Object> masterfileOpe : masterfileOpes) {
            String number = (String)masterfileOpe.get("number");
            numbers.add(number);
        }
        // If masterstatusProps held mainstatus and secondarystatus, the select list would be
        // "id,number,masterrelation,material,mainstatus,mainstatus.name,secondarystatus,secondarystatus.name".
        StringBuilder selectPropsBuilder =
            new StringBuilder("id").append(',').append("number").append(',')
                .append("masterrelation").append(',').append("material");
        for (String statusfield : masterstatusProps) {
            selectPropsBuilder.append(',').append(statusfield);
            selectPropsBuilder.append(',').append(statusfield).append('.').append("name");
        }
        String selectProps = selectPropsBuilder.toString();
        // 查询主档
        this.currentMasterAttrs = new HashMap<>(size);
        List<Long> ids = new ArrayList<>(size);
        // Try-with-resources closes the DataSet; numbers with no matching record simply produce no
        // row.
        try (DataSet upmMasterDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "upm_masterfile", selectProps,
            new QFilter("number", "in", numbers).toArray(), "")) {
            for (Row row : upmMasterDataSet) {
                Long id = row.getLong("id");
                // Capacity fits id, relation and material plus an id and a name for each status
                // field.
                Map<String, Object> masterAttr = new HashMap<>(3 + this.masterstatusProps.size() * 2);
                masterAttr.put("id", id);
                masterAttr.put("masterrelation",
                    row.getLong("masterrelation"));
                masterAttr.put("material", row.getLong("material"));
                for (String statusfield : masterstatusProps) {
                    masterAttr.put(statusfield, row.getLong(statusfield));
                    String statusnamefield =
                        new StringBuilder(statusfield).append('.').append("name").toString();
                    masterAttr.put(statusnamefield, row.getString(statusnamefield));
                }
                // Keyed by number so each operation can look up its own master; if two rows shared
                // a number, the later one would replace the earlier.
                this.currentMasterAttrs.put(row.getString("number"), masterAttr);
                ids.add(id);
            }
        }

        // 加载主档对象，按编码索引
        this.currentMasterDyns = new HashMap<>(ids.size());
        // Skips the load when no number matched, so the map stays empty.
        if (!ids.isEmpty()) {
            // Loaded by id, then re-indexed by number so handle can fetch each object from the
            // operation's number.
            DynamicObject[] masterDynArray = BusinessDataServiceHelper.load(ids.toArray(), this.masterEntityType);
            for (DynamicObject masterDyn : masterDynArray) {
                String number = masterDyn.getString("number");
                this.currentMasterDyns.put(number, masterDyn);
            }
        }
    }

    /**
     * 获取新状态及关联属性
     */
    private void getEntryRelattrs(final Map<String, Object> masterAttr, final Map<String, Long> newstatusMap,
        final Map<String, Object> otherattrMap) {
        // 获取主档的关联关系
        Long relationId = (Long)masterAttr.getOrDefault("masterrelation", 0L);
        // Without a relation no new status can be derived, and the empty newstatusMap then makes
        // validEntry reject the action.
        if (relationId.equals(0L)) {
            // 不存在关联关系，直接返回
            return;
        }
        for (String statusfield : this.masterstatusProps) {
            Long oldstatus = (Long)masterAttr.get(statusfield);
            // Each current status goes with the relation id to putEntryRelattrMap, which receives
            // both output maps to fill.
            this.putEntryRelattrMap(relationId, statusfield, oldstatus, newstatusMap, otherattrMap);
        }
    }

    /**
     * 校验主档更新动作是否有效
     */
    private String validEntry(final Map<String, Object> masterfileOpe, final Map<String, Long> newstatusMap) {
        String number = (String)masterfileOpe.get("number");
        // 每条动作使用单独的校验异常描述
        StringBuilder errMsgBuilder = new StringBuilder();
        // A missing master yields only this message; the status and material checks are skipped.
        if (!this.currentMasterAttrs.containsKey(number)) {
            errMsgBuilder.append(ResManager.loadKDString("单件主档更新失败，找不到单件主档{0}。", "MasterfileUpdater_0", "scmc-upm-form", number));
        } else {
            Map<String, Object> masterAttr = this.currentMasterAttrs.get(number);
            String statusdesc = this.buildStatusDesc(masterAttr);
            // No status field could be mapped from the current state, so the action is refused.
            if (newstatusMap.isEmpty()) {
                errMsgBuilder.append(String.format(
                    ResManager.loadKDString("主档当前状态为%1$s，不允许进行\"%2$s\"。", "MasterfileUpdater_1", "scmc-upm-form"), statusdesc, this.actionName));
            } else if (newstatusMap.size() < this.masterstatusProps.size()) {
                // 部分能够处理的状态，部分不能
                Long relationId = (Long)masterAttr.getOrDefault("masterrelation", 0L);
                // The status fields that got no new value under this action.
                Set<String> notRelStatusProps = new HashSet<>(this.masterstatusProps);
                notRelStatusProps.removeAll(newstatusMap.keySet());
                // 未匹配的状态字段若在动作矩阵中存在关联配置，则不允许执行
                if (!this.statusCalculator.getExistsRelFields(relationId, this.actionId, notRelStatusProps).isEmpty()) {
                    errMsgBuilder.append(String.format(
                        ResManager.loadKDString("主档当前状态为%1$s，不能执行\"%2$s\"，请检查动作矩阵的旧状态配置。", "MasterfileUpdater_3", "scmc-upm-form"),
                        statusdesc, this.actionName));
                }
            }
            // 校验物料
            if (masterfileOpe.containsKey("material")) {
                long materialId = (long)masterfileOpe.get("material");
                // 数据库中所记录的物料id
                long curMaterialId = (long)masterAttr.getOrDefault("material", 0L);
                if (materialId != curMaterialId) {
                    errMsgBuilder.append(String.format(ResManager.loadKDString("%s对应物料不一致。", "MasterfileUpdater_2", "scmc-upm-form"), number));
                }
            }
        }
        // An empty string means the operation passed.
        return errMsgBuilder.toString();
    }

    /**
     * 构造状态描述
     */
    private String buildStatusDesc(final Map<String, Object> masterAttr) {
        StringBuilder statusDescBuilder = new StringBuilder();
        // Produces text such as ("A","B") from the cached main and secondary status names.
        statusDescBuilder.append("(\"").append(masterAttr.get("mainstatus.name")).append("\",\"")
            .append(masterAttr.get("secondarystatus.name")).append("\")");
        return statusDescBuilder.toString();
    }

    /**
     * 更新主档头数据，包括状态变化、状态变化时间、关联属性
     */
    private void updateMasterFileDyn(final DynamicObject masterFileDyn, final Long trackId,
        final Map<String, Object> masterfileOpe, final Map<String, Long> newstatusMap,
        final Map<String, Object> relattrMap) {
        // Points the master at this operation's track record, whose id buildTrackDyn also
        // receives.
        masterFileDyn.set("finaltrack", trackId);
        Date now = new Date();
        for (String statusfield : this.masterstatusProps) {
            // A missing or zero new status leaves both the stored status and its date unchanged.
            Long newstatus = newstatusMap.getOrDefault(statusfield, 0L);
            // 状态不为空更新状态
            if (!newstatus.equals(0L)) {
                masterFileDyn.set(statusfield, newstatus);
                // 更新对应状态的变更日期
                switch (statusfield) {
                    case "mainstatus":
                        masterFileDyn.set("mainstatusdate", now);
                        break;
                    case "secondarystatus":
                        masterFileDyn.set("secondstatusdate", now);
                    default:
                }
            }
        }
        // 更新关联属性
        for (Map.Entry<String, Object> relattrEntry : relattrMap.entrySet()) {
            String relattr = relattrEntry.getKey();
            Object relval = relattrEntry.getValue();
            masterFileDyn.set(relattr, relval);
        }

        // 检查输入参数中，是否会将单件主档中的数据更新掉，若存在下列属性，需要更新指定的属性值
        Map<String, Object> masterfileParamMap =
            (Map<String, Object>)masterfileOpe.getOrDefault("upm_masterfile", Collections.emptyMap());
        for (Map.Entry<String, Object> masterfileParam : masterfileParamMap.entrySet()) {
            String paramKey = masterfileParam.getKey();
            // Keys that are status fields, fixed fields, or not in masterProps are skipped; every
            // other key overwrites the field on the master.
            if (this.masterstatusProps.contains(paramKey)
                || UpmMasterActionServiceConst.MASTERFILE_FIXFIELD.contains(paramKey)
                || !this.masterProps.containsKey(paramKey)) {
                // paramKey为状态相关字段、固定字段，不需要变更，其余属性在主档中存在，可更新字段，更新到单件主档中
                continue;
            }
            Object paramValue = masterfileParam.getValue();
            masterFileDyn.set(paramKey, paramValue);
        }
    }

    @Override
    protected Long getDefaultStatus(final String number, final String statusfield) {
        // Returns null for an unknown number or a field that was not read.
        Map<String, Object> masterAttr = this.currentMasterAttrs.getOrDefault(number, Collections.emptyMap());
        return (Long)masterAttr.get(statusfield);
    }

    // endregion
}
