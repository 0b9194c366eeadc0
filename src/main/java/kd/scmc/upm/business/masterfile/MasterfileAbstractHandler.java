/*
 * Base class for handlers that apply one master-file action to a list of operation maps. The
 * constructor stores the action id and operations, reads the field sets of the upm_masterfile and
 * upm_movetrack entities and looks up the action name, so a subclass has all of these ready when
 * handle runs. Subclasses build track records with buildTrackDyn, feeding it the status map and
 * related attributes that putEntryRelattrMap computes from the status calculator.
 */
package kd.scmc.upm.business.masterfile;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.upm.common.consts.UpmMasterActionServiceConst;

/**
 * 主档动作处理抽象处理类
 *
 */
public abstract class MasterfileAbstractHandler {

    /**
     * 试算模式
     */
    protected boolean validMode = false;

    /**
     * 主档动作id
     */
    protected Long actionId;

    /**
     * 主档动作名称
     */
    protected String actionName;

    /**
     * 待处理主档操作
     */
    protected List<Map<String, Object>> masterfileOpes;

    /**
     * 需要处理的主档数量
     */
    protected int size;

    /**
     * 状态计算器
     */
    protected MasterfileStatusCalor statusCalculator;

    /**
     * 主档实体类型
     */
    protected MainEntityType masterEntityType;

    /**
     * 主档字段
     */
    protected DataEntityPropertyCollection masterProps;

    /**
     * 轨迹字段
     */
    protected DataEntityPropertyCollection trackProps;

    /**
     * 主档状态字段
     */
    protected Set<String> masterstatusProps;

    protected MasterfileAbstractHandler(Long actionId, List<Map<String, Object>> masterfileOpes) {

        this.actionId = actionId;
        this.masterfileOpes = masterfileOpes;
        // A null operation list fails here with NullPointerException; size is the count at
        // construction and does not follow later changes to the list.
        this.size = masterfileOpes.size();

        this.statusCalculator = new MasterfileStatusCalor();

        // Metadata is read before the action name, and a master entity with no status fields
        // aborts construction with KDBizException.
        getMetaProps();
        loadActionName();
    }

    protected MasterfileAbstractHandler(Long actionId, List<Map<String, Object>> masterfileOpes, boolean validMode) {

        // validMode is set only after the two-argument constructor returns, so the metadata and
        // name loading it runs always see false.
        this(actionId, masterfileOpes);
        this.validMode = validMode;

    }

    private void getMetaProps() {

        this.masterEntityType = EntityMetadataCache.getDataEntityType("upm_masterfile");

        this.masterstatusProps = MasterfileHelper.getMasterstatusProps(this.masterEntityType);

        if (null == masterstatusProps || masterstatusProps.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("主档上未配置主档状态字段，请检查元数据配置。", "MasterfileAbstractHandler_0", "scmc-upm-form", new Object[0]));
        }

        this.masterProps = this.masterEntityType.getProperties();

        MainEntityType trackEntityType = EntityMetadataCache.getDataEntityType("upm_movetrack");
        this.trackProps = trackEntityType.getProperties();

    }

    private void loadActionName() {

        // actionName stays null when the action is not found.
        DynamicObject action = BusinessDataServiceHelper.loadSingleFromCache(this.actionId, "upm_masteraction");

        if (null != action) {
            this.actionName = action.getString("name");
        }

    }

    /**
     * Handles the operation.
     *
     * @return 处理结果
     */
    public abstract Map<String, Object> handle();

    /**
     * 构建主档轨迹
     *
     * @param masterId
     * @param trackId
     * @param masterfileOpe
     * @param newstatusMap
     * @param relattrMap
     * @return
     */
    protected DynamicObject buildTrackDyn(Long masterId, Long trackId, Map<String, Object> masterfileOpe,
                                          Map<String, Long> newstatusMap, Map<String, Object> relattrMap) {

        String number = (String) masterfileOpe.get("number");

        DynamicObject trackDyn = BusinessDataServiceHelper.newDynamicObject("upm_movetrack");
        trackDyn.set("id", trackId);
        trackDyn.set("masterfileid", masterId);
        trackDyn.set("action", this.actionId);
        trackDyn.set("creator", RequestContext.get()
                .getCurrUserId());

        for (String statusfield : this.masterstatusProps) {
            // getOrDefault evaluates getDefaultStatus for every status field even when the map
            // already holds a value; subclasses may override it to give a start status per number.
            Long newstatus = newstatusMap.getOrDefault(statusfield, getDefaultStatus(number, statusfield));
            trackDyn.set(statusfield, newstatus);
        }

        // Related attributes are written after the statuses, so a key here that matches a status
        // field overwrites the status just set.
        for (Map.Entry<String, Object> relattrEntry : relattrMap.entrySet()) {
            String relattr = relattrEntry.getKey();
            Object relval = relattrEntry.getValue();
            trackDyn.set(relattr, relval);
        }

        /* 动作操作主档轨迹字段值赋值 */
        Map<String, Object> trackParamMap = (Map<String, Object>) masterfileOpe.getOrDefault("upm_movetrack", Collections.emptyMap());

        // Caller-supplied track values are copied only for fields that exist on the track entity
        // and are neither status fields nor fixed track fields; any other key is dropped without
        // error.
        for (Map.Entry<String, Object> trackParam : trackParamMap.entrySet()) {
            String paramKey = trackParam.getKey();
            if (!this.masterstatusProps.contains(paramKey) && !(UpmMasterActionServiceConst.TRACK_FIXFIELD.contains(paramKey))
                    && this.trackProps.containsKey(paramKey)) {

                Object paramValue = trackParam.getValue();
                trackDyn.set(paramKey, paramValue);

            }
        }

        return trackDyn;
    }

    /**
     * 获取初始状态值
     *
     * @param number
     * @param statusfield
     * @return
     */
    protected Long getDefaultStatus(String number, String statusfield) {

        return UpmMasterActionServiceConst.INIT_STATUSID;

    }

    /**
     * 计算主档新状态及可用性、位置等关联属性
     *
     * @param relationId
     * @param statusfield
     * @param oldstatus
     * @param newstatusMap
     * @param otherattrMap
     */
    protected void putEntryRelattrMap(Long relationId, String statusfield, Long oldstatus, Map<String, Long> newstatusMap,
                                      Map<String, Object> otherattrMap) {

        // The values read below are cast to Long, so the calculator must return Long for these
        // keys.
        Map<String, Object> relattrs = this.statusCalculator.calMasterfileStatusWithCache(relationId, statusfield, oldstatus,
                this.actionId);

        if (!relattrs.isEmpty()) {
            Long newstatus = (Long) relattrs.getOrDefault("newstatus", 0L);
            // A zero or missing newstatus means no change for this field and nothing is added;
            // otherwise the stored status comes from getNewStatus on the new and old values, and
            // usability or location are copied only when non-zero, e.g. {newstatus=5, location=0}
            // puts getNewStatus(5, oldstatus) for the field and leaves otherattrMap as it was.
            // Over calls for several status fields, the last non-zero usability or location wins.
            if (!newstatus.equals(0L)) {
                Long actualNewstatus = MasterfileStatusCalor.getNewStatus(newstatus, oldstatus);
                newstatusMap.put(statusfield, actualNewstatus);
                Long usability = (Long) relattrs.getOrDefault("usability", 0L);
                if (!usability.equals(0L)) {
                    otherattrMap.put("usability", usability);
                }
                Long location = (Long) relattrs.getOrDefault("location", 0L);
                if (!location.equals(0L)) {
                    otherattrMap.put("location", location);
                }
            }
        }

    }

}
