/*
 * Backs the action form opened for a master file push action: it prefills fields when the form is
 * created and runs the bill conversion when OK is clicked. afterCreateNewData copies configured
 * header fields from the master file, then finds the PUSH rule on the master action, locates the
 * newest movement track of the rule's source bill type for this master file, and copies configured
 * source-bill fields from that bill. On btnok, buildParams assembles a two-element array of source
 * bill numbers and target field values, with entry sub-maps, the tracked entry key and id, and the
 * inner code, and passes it to WorkBenchExecuteHelper.execute. Both stages use getBotpRule, so the
 * form must carry the "masteraction" and "masterfile" references.
 */
package kd.scmc.upm.formplugin;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.upm.business.WorkBenchExecuteHelper;
import kd.scmc.upm.business.actionform.MasterActionFormCfg;
import kd.scmc.upm.common.util.ActionFormUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 下推弹出的表单，进行单据数据的初始化
 *
 */
public class UpmPushActionFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(UpmPushActionFormPlugin.class);

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        // 带出主档数据
        final MasterActionFormCfg masterActionFormCfg = ActionFormUtil.getActionFormCfg(this.getView());
        // Without a config or configured fields nothing is prefilled.
        if (masterActionFormCfg == null || ObjectUtils.isEmpty(masterActionFormCfg.getActionFormFieldList())) {
            return;
        }

        // 获取操作所属的主档
        DynamicObject masterfileDym = this.getModel().getDataEntity().getDynamicObject("masterfile");
        if (masterfileDym == null) {
            return;
        }
        // Only the primary key of the form's reference is used; the full master file is reloaded
        // so every field can be read.
        masterfileDym =
            BusinessDataServiceHelper.loadSingle(masterfileDym.getPkValue(), "upm_masterfile");
        MainEntityType mainEntityType = (MainEntityType)masterfileDym.getDataEntityType();

        /**
         * 数据带出分为两部分 
         * 		1.带出主档的数据 
         * 		2.从来源单据带出数据
         *  同一个字段，后边数据会覆盖前边的数据
         */
        // 带出主档的数据
        for (MasterActionFormCfg.ActionFormField actionFormField : masterActionFormCfg.getActionFormFieldList()) {

            String fieldKey = actionFormField.getFieldKey();

            // A field is copied here only when its configured entity is upm_masterfile and the
            // master file type has that property.
            if ("upm_masterfile".equals(actionFormField.getEntityType())
                    && null != mainEntityType.findProperty(fieldKey)) {

                IDataEntityProperty property = mainEntityType.findProperty(fieldKey);
                // Skips entry-level properties; only fields whose parent is the bill type itself
                // are copied.
                if (!(property.getParent() instanceof BillEntityType)) {
                    continue;
                }

                Object val = masterfileDym.get(fieldKey);
                this.getModel().setValue(fieldKey, val);
            }
        }

      
       
        // 获取活动推送规则
        DynamicObject botpRule = this.getBotpRule();
        if (null == botpRule) {
            return;
        }

        // 查询到达此活动的上一个活动的单据数据
        String srcEntityNumber = (String)botpRule.getDynamicObject("sourceentitynumber").getPkValue();

        // 查询最终到达此活动的单据
        QFilter qFilter = new QFilter("masterfileid", "=", masterfileDym.getPkValue());
        qFilter.and("billtype", "=", srcEntityNumber);
        // "id desc" puts the newest track first, so get(0) below is the latest bill of the source
        // type for this master file.
        DynamicObjectCollection collection = QueryServiceHelper.query("upm_movetrack", "billid", qFilter.toArray(), "id desc");
        if (ObjectUtils.isEmpty(collection)) {
            return;
        }

        DynamicObject srcBillDym = BusinessDataServiceHelper.loadSingle(collection.get(0).get("billid"),
            MetadataServiceHelper.getDataEntityType(srcEntityNumber));

        // 给新建单据的数据赋值
        for (MasterActionFormCfg.ActionFormField actionFormField : masterActionFormCfg.getActionFormFieldList()) {
            // Only fields configured for the rule's source entity are taken from the source bill.
            if (!srcEntityNumber.equals(actionFormField.getEntityType())) {
                continue;
            }
            String fieldKey = actionFormField.getFieldKey();
            Object val = this.getVal(srcBillDym, fieldKey);
            this.getModel().setValue(fieldKey, val);
        }
        return;
    }

    /**
     * Returns a header field's value directly, or for an entry field the value on the first row of
     * its entry; null when the bill, key, property or entry rows are missing.
     */
    private Object getVal(DynamicObject dym, String fieldKey) {
        if (null == dym || StringUtils.isBlank(fieldKey)) {
            return null;
        }

        MainEntityType dataEntityType = (MainEntityType)dym.getDataEntityType();
        IDataEntityProperty property = dataEntityType.findProperty(fieldKey);
        if (null == property) {
            return null;
        }

        DynamicObject row = dym;
        IDataEntityType parentType = property.getParent();
        if (parentType instanceof EntryType) {
            DynamicObjectCollection rows = dym.getDynamicObjectCollection(parentType.getName());
            if (CollectionUtils.isEmpty(rows)) {
                return null;
            }

            row = rows.get(0);
        }

        return row.get(fieldKey);

    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);

        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                this.executeBotp();
                break;
        }
    }

    /**
     * 执行转单
     */
    private void executeBotp() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both ids are custom parameters supplied by the opener; if either is missing the OK
        // button does nothing.
        Long actionId = (Long)formShowParameter.getCustomParam("actionid");
        Long masterFileId = (Long)formShowParameter.getCustomParam("masterfileid");
        if (actionId == null || masterFileId == null) {
            return;
        }

        // 执行转单
        try {
            // 值构建
            Object[] params = this.buildParams();
            WorkBenchExecuteHelper.execute(masterFileId, actionId, Collections.singletonList(params));
        }
        catch (Exception e) {
            // On failure the error is logged and shown, and the form stays open.
            log.error("主档动作调用失败", e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        }

        // "true" tells the parent the conversion ran.
        this.getView().returnDataToParent("true");
        this.getView().close();

    }

    /**
     * 构建参数
     */
    @SuppressWarnings("unchecked")
    private Object[] buildParams() {
        // Slot 0 will hold the source selection map ("billno" to a collection of numbers), slot 1
        // the target field values; both start as empty maps, so the early returns still give two
        // maps.
        Object[] params = {new HashMap<String, Object>(4), new HashMap<String, Object>(4)};

        DynamicObject dataEntity = this.getModel().getDataEntity();

        MasterActionFormCfg masterActionFormCfg = ActionFormUtil.getActionFormCfg(this.getView());
        if (masterActionFormCfg == null || CollectionUtils.isEmpty(masterActionFormCfg.getActionFormFieldList())) {
            return params;
        }

        // 获取下推规则
        DynamicObject botpRule = this.getBotpRule();
        if (null == botpRule) {
            return params;
        }

        String srcEntityNumber = (String)botpRule.getDynamicObject("sourceentitynumber").getPkValue();
        String tgtEntityNumber = (String)botpRule.getDynamicObject("targetentitynumber").getPkValue();
        MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType(tgtEntityNumber);

        for (MasterActionFormCfg.ActionFormField actionFormField : masterActionFormCfg.getActionFormFieldList()) {
            // Each configured field is skipped unless the target entity has a property with the
            // same key, including source-entity fields.
            IDataEntityProperty property = targetEntityType.findProperty(actionFormField.getFieldKey());
            if (property == null) {
                continue;
            }

            if (srcEntityNumber.equals(actionFormField.getEntityType())) {
                BillEntityType srcEntityType =
                    (BillEntityType)MetadataServiceHelper.getDataEntityType(srcEntityNumber);

                // A source field that is the source bill number replaces slot 0 with {"billno":
                // [this form's value]}, and is not also added to the target values.
                if (srcEntityType.getBillNo().equals(actionFormField.getFieldKey())) {
                    Map<String, Collection<Object>> srcBillNos = new HashMap<>();
                    srcBillNos.put("billno", Collections.singletonList(dataEntity.getString(actionFormField.getFieldKey())));
                    params[0] = srcBillNos;
                    continue;
                }
            }

            // Any other field not configured for the target entity is dropped.
            if (!tgtEntityNumber.equals(actionFormField.getEntityType())) {
                continue;
            }

            if (params[1] == null) {
                params[1] = new HashMap<String, Object>(4);
            }
            Map<String, Object> param = (Map<String, Object>)params[1];

            String key = actionFormField.getFieldKey();
            Object value = dataEntity.get(key);
            // Entry fields are nested under their entry name, e.g. qty in entry billentry gives
            // {"billentry": {"qty": value}}; header fields go straight into the map.
            if (property.getParent() instanceof EntryType) {
                String entryName = property.getParent().getName();
                if (param.get(entryName) == null) {
                    param.put(entryName, new HashMap<String, Object>(4));
                }

                Map<String, Object> entryMap = (Map<String, Object>)param.get(entryName);
                entryMap.put(key, ActionFormUtil.getValue(value));
            }
            else {
                param.put(key, ActionFormUtil.getValue(value));
            }
        }

        // Uses the source entity number, so this form must hold a field under the source bill's
        // number key.
        this.fillBillEntryId(srcEntityNumber, params);

        // 填充内码
        this.fillInnerCode(masterActionFormCfg, targetEntityType, ((Map<String, Object>)params[1]));

        return params;
    }

    /**
     * Writes the master file number into the configured balance field of the target, as a header
     * value or inside its entry sub-map, matching buildParams' layout.
     */
    private void fillInnerCode(MasterActionFormCfg masterActionFormCfg, MainEntityType targetEntityType,
            Map<String, Object> paramMap) {

        // 动作表单配置了内码字段才填充
        if (StringUtils.isBlank(masterActionFormCfg.getBalFieldKey())) {
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Taken from the form's "masterfile" reference.
        String innerCode = dataEntity.getDynamicObject("masterfile").getString("number");

        String balFieldKey = masterActionFormCfg.getBalFieldKey();
        IDataEntityProperty property = targetEntityType.findProperty(balFieldKey);
        if (property == null) {
            return;
        }

        if (property.getParent() instanceof EntryType) {
            String entryName = property.getParent().getName();
            // An entry map created by buildParams is reused, so the inner code joins the other
            // values of that entry.
            if (!paramMap.containsKey(entryName)) {
                paramMap.put(entryName, new HashMap<>(2));
            }

            Map<String, Object> entryMap = (Map<String, Object>)paramMap.get(entryName);
            entryMap.put(balFieldKey, innerCode);
        }
        else {
            paramMap.put(balFieldKey, innerCode);
        }
    }

    /**
     * 填充单据行id
     */
    @SuppressWarnings("unchecked")
    private void fillBillEntryId(String entityNumber, Object[] params) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long masterFileId = (Long)formShowParameter.getCustomParam("masterfileid");

        BillEntityType billEntityType = (BillEntityType)MetadataServiceHelper.getDataEntityType(entityNumber);
        // Reads this form's value under the source bill's number key and uses it to pick the
        // matching track.
        String billno = (String)this.getModel().getValue(billEntityType.getBillNo());

        // 查询该主档在来源单据上最近一条移动轨迹的分录信息
        QFilter qFilter = new QFilter("masterfileid", "=", masterFileId);
        qFilter.and("billtype", "=", entityNumber);
        qFilter.and("billno", "=", billno);

        DynamicObjectCollection movetrackCollection = QueryServiceHelper.query("upm_movetrack",
            "billentrytype,billentryid", qFilter.toArray(), "id desc", 1);
        if (CollectionUtils.isEmpty(movetrackCollection)) {
            return;
        }
        DynamicObject movetrackDym = movetrackCollection.get(0);
        String entryKey = movetrackDym.getString("billentrytype");
        Object entryId = movetrackDym.get("billentryid");

        if (params[1] == null) {
            params[1] = new HashMap<String, Object>(4);
        }
        Map<String, Object> param = (Map<String, Object>)params[1];
        // entryKey and entryId are added to slot 1 beside the target field values.
        param.put("entryKey", entryKey);
        param.put("entryId", entryId);
    }

    /**
     * 获取PUSH的botp规则
     */
    private DynamicObject getBotpRule() {
        DynamicObject actionDym = this.getModel().getDataEntity().getDynamicObject("masteraction");
        if (null == actionDym) {
            return null;
        }

        // The action is loaded from cache by primary key so its entry rows are available.
        actionDym =
            BusinessDataServiceHelper.loadSingleFromCache(actionDym.getPkValue(), "upm_masteraction");
        DynamicObjectCollection entryRows = actionDym.getDynamicObjectCollection("entryentity");
        // Entry rows are scanned in order; the first one whose service has action type "PUSH"
        // decides the rule, and null is returned when none does.
        for (DynamicObject entryRow : entryRows) {
            DynamicObject opBizDym = entryRow.getDynamicObject("bizopservice");
            if ("PUSH".equals(opBizDym.getString("actiontype"))) {
                Object botpId = opBizDym.getDynamicObject("botprule").getPkValue();
                return BusinessDataServiceHelper.loadSingleFromCache(botpId, "botp_crlist");
            }
        }
        return null;
    }
}
