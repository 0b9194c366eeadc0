/*
 * Creates and saves a downstream bill for a master file through the BOTP rule linked to a
 * master-file action. pushAndSave fetches that rule, then finds the newest movement track of the
 * master file whose bill type is the rule's source entity. It pushes exactly that track's source
 * entry row and saves the converted bills. It then writes the master file number into the field
 * the action configuration names, and saves again. Every failure on this path is raised as a KD
 * exception, and a push that produces nothing returns null.
 */
package kd.scmc.upm.business;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.upm.business.actionform.ActionFormCfgHelper;
import kd.scmc.upm.common.util.OpServiceUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 主档下游单据下推保存
 */
public class PushServiceHelper {

    private static final Log log = LogFactory.getLog(PushServiceHelper.class);

    /**
     * 主档单据下推保存
     * @param masterfileId 主档ID
     * @param masterActionId 主档动作ID
     */
    public static DynamicObject pushAndSave(Long masterfileId, Long masterActionId) {

        //校验botp规则
        DynamicObject botpDym = ActionFormCfgHelper.getBotpRule(masterActionId);
        // Without a rule there is no source or target entity, so the whole operation stops here.
        if(null == botpDym) {
            throw new KDBizException(ResManager.loadKDString("主档动作未配置botp规则。", "PushServiceHelper_0", "scmc-upm-form", new Object[0]));
        }
        //校验最新轨迹数据
        String sourceEntityType = getSourceEntityType(botpDym);
        // The track is looked up by the rule's source entity number, so the bill id and entry
        // handed to the push are of the type the rule converts from.
        DynamicObject moveTrackDym = findMoveTrack(masterfileId, sourceEntityType);
        if(null == moveTrackDym) {
            throw new KDBizException(String.format(ResManager.loadKDString("选中的主档不存在%s的轨迹。", "UpmWorkbenchPlugin_10",
                    "scmc-upm-form", new Object[0]), sourceEntityType));
        }
        //获取轨迹上的参数
        Long billId = moveTrackDym.getLong("billid");
        String entryType = moveTrackDym.getString("billentrytype");
        Long entryId = moveTrackDym.getLong("billentryid");
        //根据botp下推生成单据
        List<DynamicObject> billList = push(botpDym.getPkValue(), billId, entryType, entryId);
        // A rule missing from the cache, or a push with no target data, returns null before any
        // number is assigned.
        if(null == billList || billList.isEmpty()) {
            return null;
        }
        //填充单据编码、保存单据
        billList = assignAndSaveMasterFileNumber(billList, masterfileId, masterActionId);
        // Every pushed bill has been saved, but only the first is returned to the caller.
        return billList.get(0);
    }

    /**
     * Sorting by id descending with a limit of 1 takes the track with the highest id for this
     * master file and bill type, or null when none exists.
     */
    private static DynamicObject findMoveTrack(Long masterFileId, String srcEntityNumber) {
        //按主档和来源单据类型查询最新一条轨迹
        QFilter qFilter = new QFilter("masterfileid", "=", masterFileId);
        qFilter.and("billtype", "=", srcEntityNumber);
        DynamicObjectCollection collection = QueryServiceHelper.query("upm_movetrack", "billid,billentrytype,billentryid,billno",
                qFilter.toArray(), "id desc", 1);
        if(ObjectUtils.isEmpty(collection)) {
            return null;
        }
        return collection.get(0);
    }

    /**
     * Returns null when the rule id is not in the cache. Otherwise it converts, loads references
     * and saves, throwing KDBizException on any conversion or save failure.
     */
    private static List<DynamicObject> push(Object botpId, Long billId,
                                            String entryType, Long entryId) {

        log.info("botp：{}, src：{}, entryType：{}, entryId：{}", botpId, billId, entryType, entryId);

        DynamicObject botpRuleDym = BusinessDataServiceHelper.loadSingleFromCache(botpId, "botp_crlist");
        if(null == botpRuleDym) {
            log.info("botp规则对象为空");
            return null;
        }
        ConvertOperationResult convertOperationResult;
        // KDException passes through with its own type, and any other exception is rewrapped as
        // KDBizException carrying the same message.
        try{
            PushArgs args = buildArgs(botpRuleDym, billId, entryType, entryId);
            convertOperationResult = ConvertServiceHelper.push(args);
        }catch(KDException e) {
            throw e;
        }catch(Exception e) {
            throw new KDBizException(e.getMessage());
        }

        // All source bill reports are joined into one message; buildArgs asks for these reports so
        // that this message has content.
        if(!convertOperationResult.isSuccess()) {
            StringBuilder reports = new StringBuilder();
            for(SourceBillReport billReport : convertOperationResult.getBillReports()) {
                reports.append(billReport.toString());
            }
            throw new KDBizException(reports.toString());
        }

        String targetEntityNumber = getTargetEntityType(botpRuleDym);
        MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType(targetEntityNumber);
        // The target objects are loaded with their referenced data filled in for the target entity
        // type before they are saved.
        List<DynamicObject> dynamicObjectList =
                convertOperationResult.loadTargetDataObjects((dynamicObjects, dType)
                        -> BusinessDataServiceHelper.loadRefence(dynamicObjects, dType), targetEntityType);
        // A failed save reports the overall message followed by each error or validation message,
        // joined with no separators.
        OperationResult operationResult = SaveServiceHelper.saveOperate(targetEntityNumber,
                dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]), OperateOption.create());
        if(!operationResult.isSuccess()) {
            StringBuilder reports = new StringBuilder(operationResult.getMessage());
            for(IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
                reports.append(operateInfo.getMessage());
            }
            throw new KDBizException(reports.toString());
        }
        return dynamicObjectList;
    }



    /**
     * The rule supplies source, target and rule id. Right checks are marked as already passed, and
     * a conversion report is requested.
     */
    private static PushArgs buildArgs(DynamicObject botpRuleDym, Long billId,
                                      String entryType, Long entryId) {

        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(getSourceEntityType(botpRuleDym));
        pushArgs.setTargetEntityNumber(getTargetEntityType(botpRuleDym));
        pushArgs.setRuleId(botpRuleDym.getString("id"));
        pushArgs.setSelectedRows(buildSelectedRows(billId, entryType, entryId));
        pushArgs.setHasRight(true);
        pushArgs.setBuildConvReport(true);
        return pushArgs;
    }

    /**
     * A single selected row made of the bill id, the entry key and the entry primary key makes the
     * push convert just that entry line.
     */
    private static List<ListSelectedRow> buildSelectedRows(Long billId, String entryType, Long entryId) {

        ListSelectedRow row = new ListSelectedRow(billId, Boolean.TRUE);
        row.setEntryEntityKey(entryType);
        row.setEntryPrimaryKeyValue(entryId);
        return Collections.singletonList(row);
    }

    /**
     * The target entity reference's primary key is its entity number, and it must be a String for
     * the cast to succeed.
     */
    private static String getTargetEntityType(DynamicObject botpRuleDym) {
        return (String)(botpRuleDym.getDynamicObject("targetentitynumber").getPkValue());
    }

    private static String getSourceEntityType(DynamicObject botpRuleDym) {
        return (String) (botpRuleDym.getDynamicObject("sourceentitynumber").getPkValue());
    }

    /**
     * The action configuration must exist, and a blank balfieldkey returns the bills unchanged
     * with no second save. Otherwise the master file number is written into that field on every
     * bill, and the list returned is the objects from the second save.
     */
    private static List<DynamicObject> assignAndSaveMasterFileNumber(List<DynamicObject> billList,
                                                                       Long masterfileId, Long actionId) {

        //获取动作配置的编码字段
        DynamicObject actionFormDym = ActionFormCfgHelper.loadCfg(actionId);
        if(null == actionFormDym) {
            throw new KDBizException(ResManager.loadKDString("动作界面配置不存在或已禁用。", "CreateBizBillHelper_0",
                    "scmc-upm-form", new Object[0]));
        }
        String balFieldKey = actionFormDym.getString("balfieldkey");
        if(StringUtils.isBlank(balFieldKey)) {
            return billList;
        }
        //查询主档信息，获取编码
        DynamicObject masterfileDym = BusinessDataServiceHelper.loadSingle(masterfileId, "upm_masterfile", "number");
        // The type comes from the first bill, since all bills come from one push to one target
        // entity.
        MainEntityType mainEntityType = (MainEntityType) billList.get(0).getDataEntityType();
        String entityName = mainEntityType.getName();
        String masterFileNumber = masterfileDym.getString("number");
        //为单据单头或分录赋值编码字段
        IDataEntityProperty assignProp = mainEntityType.findProperty(balFieldKey);
        if(null == assignProp) {
            throw new KDBizException(String.format(ResManager.loadKDString("目标实体%1$s不存在%2$s属性。", "PushServiceHelper_1",
                            "scmc-upm-form", new Object[0]), entityName, balFieldKey));
        }
        Map<String, Object> propValMap = new HashMap<>(1);
        // A field on an entry is given as entry name -> {field: number}, so that OpServiceUtil
        // sets it on the entry rows; a header field maps straight to the number.
        if(assignProp.getParent() instanceof EntryType) {
            propValMap.put(assignProp.getParent().getName(), Collections.singletonMap(balFieldKey,
                    masterFileNumber));
        } else {
            propValMap.put(balFieldKey, masterFileNumber);
        }
        //为单据属性赋值
        for(DynamicObject bill : billList) {
            OpServiceUtil.getDynamic4Map(propValMap, entityName, bill);
        }
        //赋值后保存单据
        if(MapUtils.isNotEmpty(propValMap)) {
            Object[] result = SaveServiceHelper.save(billList.toArray(new DynamicObject[0]));
            // The save result is an Object array, so each element is cast back to DynamicObject
            // for the returned list.
            return Stream.of(result).map(item -> (DynamicObject)item).collect(Collectors.toList());
        }
        return billList;
    }
}
