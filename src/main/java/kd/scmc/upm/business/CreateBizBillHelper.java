/*
 * Builds and saves a new business bill of a target form for a master file, with values drawn from
 * an action's form configuration, a real-time inventory balance row and the organization's base
 * currency. generateBill calls addActionCfgParams, addInvBalParams and addMainOrgCurrencyParam in
 * that order, and all three fill one shared valueParams map. Header fields sit at the top level of
 * that map, and entry fields sit in a nested map keyed by the entry name. The remaining static
 * methods load the action's target entity, its form configuration, a fresh numbered bill, or the
 * org-specific material row that the balance step needs.
 */
package kd.scmc.upm.business;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.upm.business.actionform.MasterActionFormCfg;
import kd.scmc.upm.common.util.ActionFormUtil;
import kd.scmc.upm.common.util.OpServiceUtil;

/**
 * 创建业务单据
 */
public class CreateBizBillHelper {

    /**
     * 根据物料获取组织可用的物料策略信息，优先取控制策略为 7 的<b>
     *
     * @param orgId          库存组织
     * @param material       物料
     * @param mainEntityType 实体类型
     */
    public static DynamicObject getMaterialInfo(long orgId, DynamicObject material, MainEntityType mainEntityType) {
        // A null result means the target form's "material" field is missing or is not a base-data
        // reference, and addInvBalParams turns that null into an error.
        IDataEntityProperty property = mainEntityType.findProperty("material");
        if (!(property instanceof BasedataProp)) {
            return null;
        }
        String baseEntityId = ((BasedataProp) property).getBaseEntityId();
        // When the field points straight at bd_material, the passed-in material is already the
        // right row and no query is needed.
        if ("bd_material".equals(baseEntityId)) {
            return material;
        }
        // 物料清单
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(baseEntityId, orgId);
        // Loads every row of the referenced base entity that shares the material's masterid and
        // passes the org's base-data filter, reading only id and ctrlstrategy.
        DynamicObject[] materialinventory = BusinessDataServiceHelper.load(baseEntityId, "id,ctrlstrategy", new QFilter[]{
                new QFilter("masterid.id", "=", material.getLong("masterid")),
                baseDataFilter
        });

        // 优先取控制策略为 7 的，否则取最后一条
        DynamicObject materialInfo = null;
        String privateCtrlStrategy = "7";
        // Each row overwrites materialInfo, and the loop stops early on ctrlstrategy "7". With
        // strategies [5, 7, 2] the second row is returned, and with [5, 2] the last row is
        // returned.
        for (DynamicObject dynamicObject : materialinventory) {
            materialInfo = dynamicObject;
            String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
            if (privateCtrlStrategy.equals(ctrlStrategy)) {
                break;
            }
        }

        // Null when the query found no rows.
        return materialInfo;
    }

    /**
     * 根据 按钮动作id  得到目标实体
     *
     * @param actionId 按钮动作id
     * @return 目标实体DYO
     */
    public static DynamicObject getTargetEntity(Long actionId) {
        // Scans the action's entry rows in order and returns the srcobj of the first bizopservice
        // that has one. It returns null when no row has a srcobj.
        DynamicObject action = BusinessDataServiceHelper.loadSingle(actionId, "upm_masteraction");
        DynamicObjectCollection actionEntry = action.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : actionEntry) {
            DynamicObject srcObj = row.getDynamicObject("bizopservice").getDynamicObject("srcobj");
            if (srcObj != null) {
                return srcObj;
            }
        }
        return null;
    }


    /**
     * 创建新的业务单据<b>
     *
     * @param targetEntity 实体id
     * @return 新生成的dto
     */
    public static DynamicObject getNewBizBill(String targetEntity) {
        // The id is set before the number is requested, so the code rule receives an object that
        // already carries its id. The object is only built here and is not saved.
        long id = DBServiceHelper.genGlobalLongId();
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        dataInfo.set("id", id);
        String newBillNo = CodeRuleServiceHelper.getNumber(targetEntity, dataInfo, null);
        dataInfo.set("billno", newBillNo);
        return dataInfo;
    }


    /**
     * 根据动作id获取 界面配置
     *
     * @param actionId 动作id
     */
    public static DynamicObject getActionFormCfg(long actionId) {
        // Only a configuration that is linked to this action and is enabled qualifies.
        QFilter filter = new QFilter("masteraction", "=", actionId);
        filter.and(new QFilter("enable", "=", Boolean.TRUE));

        return BusinessDataServiceHelper.loadSingle("upm_actionformcfg", filter.toArray());
    }


    /**
     * 根据业务组织获得财务核算体系的本位币<b>
     *
     * @param mainOrgId 创建组织
     * @return 本位币信息
     */
    public static Map<String, Long> getCurrencyInfo(Long mainOrgId) {
        Map<String, Long> currencyInfo = null;
        // An org id of 0 skips the lookup and yields null. Null also comes back when no company is
        // found or the accounting info is empty.
        if (mainOrgId != 0) {
            Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyByOrg(mainOrgId, false, true);
            if (companyInfo != null && companyInfo.get("id") != null) {
                Map<String, Long> accountingInfo = BaseDataServiceHelper.getBaseAccountingInfo((Long) companyInfo.get("id"));
                // The returned map is what addMainOrgCurrencyParam reads "baseCurrencyID" from.
                if (accountingInfo != null && accountingInfo.size() != 0) {
                    currencyInfo = accountingInfo;
                }
            }
        }
        return currencyInfo;
    }

    /**
     * 构建动作模板相关参数，(模板中 单据头默认，单据行默认)<b>
     *
     * @param valueParams     单据信息
     * @param formId          目标单据
     * @param actionFormCfg   动作配置
     * @param dataEntity 主档、库存余额表信息 / 相关联的单据信息
     */
    public static void addActionCfgParams(Map<String, Object> valueParams, String formId, MasterActionFormCfg actionFormCfg, DynamicObject dataEntity) {
        // A missing configuration stops bill creation with a business error before any metadata is
        // loaded.
        if (actionFormCfg == null) {
            throw new KDBizException(ResManager.loadKDString("动作界面配置不存在或已禁用。", "CreateBizBillHelper_0", "scmc-upm-form"));
        }

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(formId);

        List<MasterActionFormCfg.ActionFormField> actionFormFieldList = actionFormCfg.getActionFormFieldList();
        for (MasterActionFormCfg.ActionFormField actionFormField : actionFormFieldList) {
            String fieldKey = actionFormField.getFieldKey();
            String defaultVal = actionFormField.getDefaultVal();
            IDataEntityProperty property = mainEntityType.findProperty(fieldKey);

            // Skips fields that the target form lacks and fields whose configured entity type is a
            // different form, so one configuration can hold fields for several forms.
            if (property == null || !formId.equals(actionFormField.getEntityType())) {
                continue;
            }
            // With no data entity, the configured default text is converted for the property.
            // Otherwise the field with the same key is read from the entity, and the default is
            // ignored.
            Object value = dataEntity == null ?
                    ActionFormUtil.dealWithDefaultVal(property, defaultVal) :
                    ActionFormUtil.getValue(dataEntity.get(fieldKey));
            // 是分录字段
            if (property.getParent() instanceof EntryType) {
                String entryName = property.getParent().getName();

                // Entry fields are collected in one nested map per entry name, created on first
                // use. For example, two fields of entry "billentry" give {"billentry": {qty: …,
                // price: …}}.
                if (!valueParams.containsKey(entryName)) {
                    valueParams.put(entryName, new HashMap<>());
                }
                Map<String, Object> entryMap = (Map<String, Object>) valueParams.get(entryName);
                entryMap.put(fieldKey, value);
            } else {
                // Header values overwrite any earlier value under the same key.
                valueParams.put(fieldKey, value);
            }
        }

    }


    /**
     * 单据头默认值赋值- 从即时库存获取<b>
     *
     * @param valueParams     业务单据信息对象
     * @param formId          目标单据
     * @param actionFormCfg   动作配置
     * @param masterId        主档信息id
     */
    public static void addInvBalParams(Map<String, Object> valueParams, String formId
            , MasterActionFormCfg actionFormCfg, long masterId) {

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(formId);
        DynamicObject masterFile = BusinessDataServiceHelper.loadSingle(masterId, "upm_masterfile");
        long mappingCfgId = actionFormCfg.getMappingCfg();
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle(mappingCfgId, "sbs_billfieldmapping");
        DynamicObjectCollection cols = mapping.getDynamicObjectCollection("colsmap");

        // Maps each target bill field to its balance-table column, and a later mapping row for the
        // same target replaces an earlier one. The set of source columns becomes the query's
        // select list.
        Map<String, String> targetSrcColMap = new HashMap<>(16);
        Set<String> balFieldSet = new HashSet<>(16);
        for (DynamicObject row : cols) {
            String targetKey = row.getString("targetobjcol");
            String sourceKey = row.getString("sourcebillcol");

            balFieldSet.add(sourceKey);
            targetSrcColMap.put(targetKey, sourceKey);
        }

        String balFieldKey = actionFormCfg.getBalFieldKey();
        // Picks the balance row whose configured field equals the master file's number and whose
        // base quantity is positive.
        QFilter filter = new QFilter(balFieldKey, "=", masterFile.getString("number"));
        filter.and("baseqty", ">", 0);
        // Only mapped columns are selected, so realBalDyo holds exactly the source columns named
        // in the mapping.
        String selectFields = StringUtils.join(balFieldSet.toArray(), ",");
        DynamicObject realBalDyo = QueryServiceHelper.queryOne("im_inv_realbalance", selectFields, new QFilter[]{filter});

        // Without a positive balance row no bill can be built, so creation aborts here.
        if (realBalDyo == null) {
            throw new KDBizException(ResManager.loadKDString("即时余额库存表中没有主档关联的数据","UpmCreateBillActionFormPlugin_2","scmc-upm-form"));
        }


        for (Map.Entry<String, String> entry : targetSrcColMap.entrySet()) {
            String billKey = entry.getKey();
            String balKey = entry.getValue();

            // A dotted target such as "billentry.qty" goes into entry map "billentry" under "qty",
            // and undotted targets go to the header. Only the first two dotted parts are used.
            if (billKey.contains(".")) {
                String[] split = billKey.split("\\.");
                String entryName = split[0];
                String entryKey = split[1];
                Map<String, Object> entryMap;
                if (valueParams.containsKey(entryName)) {
                    entryMap = (Map<String, Object>) valueParams.get(entryName);
                } else {
                    entryMap = new HashMap<>(16);
                    valueParams.put(entryName, entryMap);
                }
                // 特殊处理物料
                if ("material".equals(entryKey)) {
                    // The material is not copied from the balance row. It is replaced by the id of
                    // the material row valid for the balance row's org, as chosen by
                    // getMaterialInfo.
                    DynamicObject materialInfo = getMaterialInfo(realBalDyo.getLong("org"), masterFile.getDynamicObject("material"),
                            mainEntityType);

                    if (materialInfo == null) {
                        throw new KDBizException(ResManager.loadKDString("物料未生成对应策略信息", "UpmCreateBillActionFormPlugin_1", "scmc-upm-form"));
                    }

                    entryMap.put(entryKey, materialInfo.getLong("id"));
                } else {

                    // These values run after the configuration defaults, so they overwrite
                    // defaults for the same entry field.
                    entryMap.put(entryKey, realBalDyo.get(balKey));
                }
            } else {
                // Header values from the balance row likewise replace configured defaults under
                // the same key.
                valueParams.put(billKey, realBalDyo.get(balKey));
            }
        }

    }

    /**
     * 本位币
     *
     * @param valueParams       辅助参数
     * @param formId            目标单据
     * @param actionFormCfg     动作配置
     */
    public static void addMainOrgCurrencyParam(Map<String, Object> valueParams, String formId, MasterActionFormCfg actionFormCfg) {
        // The currency field is the configured field that is a bd_currency reference. If several
        // qualify, the last one wins.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(formId);

        List<MasterActionFormCfg.ActionFormField> actionFormFieldList = actionFormCfg.getActionFormFieldList();
        String currencyField = "";
        for (MasterActionFormCfg.ActionFormField actionFormField : actionFormFieldList) {
            String fieldKey = actionFormField.getFieldKey();
            IDataEntityProperty property = mainEntityType.findProperty(fieldKey);
            if (property instanceof BasedataProp && "bd_currency".equals(((BasedataProp) property).getBaseEntityId())) {
                currencyField = fieldKey;
            }
        }
        // The main org value must already be in valueParams under the form's main org key, placed
        // there by the two earlier steps.
        String mainOrg = mainEntityType.getMainOrg();
        Long mainOrgId = (Long) valueParams.get(mainOrg);
        Map<String, Long> currencyInfo = getCurrencyInfo(mainOrgId);


        if (currencyInfo == null || "".equals(currencyField)) {
            valueParams.put(currencyField, 1L) ;
        } else {
            // The base currency of the org's accounting system fills the currency field.
            valueParams.put(currencyField, currencyInfo.get("baseCurrencyID"));

        }

    }


    /**
     * 根据动作界面实体内容，生成一张业务单据<b>
     *
     * @param formId        目标实体
     * @param actionFormCfg 动作界面
     * @param masterId      主档
     * @return 单据id
     */
    public static long generateBill(String formId, MasterActionFormCfg actionFormCfg, long masterId) {

        // The order matters. Balance values overwrite configuration defaults, and the currency
        // step needs the main org that the earlier steps put in the map.
        Map<String, Object> valueParams = new HashMap<>(16);

        // 1. 单据头默认值赋值- 动作界面（默认值字段）
        addActionCfgParams(valueParams, formId, actionFormCfg, null);

        //2. 单据头默认值赋值- 从 即时余额库存表 获取
        addInvBalParams(valueParams, formId, actionFormCfg, masterId);


        //3. 本位币 = 组织的本位币
        addMainOrgCurrencyParam(valueParams, formId, actionFormCfg);

        //4. 单据id
        long id = DBServiceHelper.genGlobalLongId();

        // Built the same way as getNewBizBill: the id is set first, and then a number is taken
        // from the code rule.
        DynamicObject billInfo = BusinessDataServiceHelper.newDynamicObject(formId);
        billInfo.set("id", id);
        // The billno is assigned before the map values are applied, so valueParams can overwrite
        // it only if it holds a "billno" key.
        String newBillNo = CodeRuleServiceHelper.getNumber(formId, billInfo, null);
        billInfo.set("billno", newBillNo);

        //5. 创建人
        billInfo.set("creator", UserServiceHelper.getCurrentUserId());

        //6. 单据参数转dto
        billInfo = OpServiceUtil.getDynamic4Map(valueParams,formId,billInfo);

        // Only the bill rebuilt from the map is saved, because getDynamic4Map's return value
        // replaces billInfo.
        SaveServiceHelper.save(new DynamicObject[]{billInfo});

        // Returns the pre-generated id and not a value read back from the save.
        return id;
    }


}
