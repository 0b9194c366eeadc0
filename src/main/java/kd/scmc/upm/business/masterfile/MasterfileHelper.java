/*
 * Checks caller parameters, then hands master-file work to creator, updater, bill operator or bill
 * validator objects. handleAction routes validated operation maps to MasterfileCreator or
 * MasterfileUpdater by the isCreate flag. The bill-operation methods load configurations through
 * MasterfileBillConfigHelper and pass one shared map to every operator or validator built in a
 * call. Both validation paths first count how many configurations match each bill entry, and
 * return early with an error for each entry that matched more than one.
 */
package kd.scmc.upm.business.masterfile;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.upm.business.MasterfileBillConfigHelper;

public class MasterfileHelper {

    protected static final Log logger = LogFactory.getLog(MasterfileHelper.class);

    /**
     * Keeps the names of basedata properties whose base entity is upm_masterstatus and skips every
     * other property kind, so the set is empty when none match.
     */
    public static Set<String> getMasterstatusProps(IDataEntityType masterEntityType) {
        Set<String> masterstatusProps = new HashSet<>(8);
        for (IDataEntityProperty pro : masterEntityType.getProperties()) {
            if (!(pro instanceof BasedataProp)) {
                continue;
            }
            String entityId = ((BasedataProp)pro).getBaseEntityId();
            if ("upm_masterstatus".equals(entityId)) {
                masterstatusProps.add(pro.getName());
            }
        }
        return masterstatusProps;
    }

    /**
     * Parameter checks run before logging or building anything, so a bad call throws
     * KDBizException and no creator or updater is made.
     */
    public static Map<String, Object> handleAction(String masterfileEntity, Long actionId,
            List<Map<String, Object>> masterfileOpes, boolean isCreate, boolean onlyValid) {
        checkActionParams(masterfileEntity, actionId, masterfileOpes, isCreate);
        logger.info("MasterfileHelper.handleAction(actionId):" + actionId + "(isCreate):" + isCreate + "(onlyValid):"
            + onlyValid + "(masterfileOpes):" + masterfileOpes);
        Map<String, Object> result;
        if (isCreate) {
            MasterfileCreator creator = new MasterfileCreator(actionId, masterfileOpes, onlyValid);
            result = creator.handle();
        } else {
            MasterfileUpdater updater = new MasterfileUpdater(actionId, masterfileOpes, onlyValid);
            result = updater.handle();
        }
        return result;
    }

    /**
     * Every entry needs a non-blank number, and create calls also need non-zero material and org.
     * Numbers must be unique across the list: with two entries both numbered A01, the second one
     * throws.
     */
    private static void checkActionParams(String masterfileEntity, Long actionId,
            List<Map<String, Object>> masterfileOpes, boolean isCreate) {
        if (StringUtils.isBlank(masterfileEntity) || actionId == null || actionId.equals(0L) || masterfileOpes == null
            || masterfileOpes.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("调用参数不能为空。", "MasterfileHelper_0", "scmc-upm-form"));
        }
        Set<String> numbers = new HashSet<>(masterfileOpes.size());
        for (Map<String, Object> masterfileOpe : masterfileOpes) {
            if (masterfileOpe == null) {
                throw new KDBizException(ResManager.loadKDString("调用参数不能为空。", "MasterfileHelper_0", "scmc-upm-form"));
            }
            validEmptyParam(masterfileOpe, "number", String.class);
            if (isCreate) {
                validEmptyParam(masterfileOpe, "material", Long.class);
                validEmptyParam(masterfileOpe, "org", Long.class);
            }
            String number = (String)masterfileOpe.get("number");
            if (numbers.contains(number)) {
                throw new KDBizException(ResManager.loadKDString("masterfileOpes参数各条目的number项值存在重复。", "MasterfileHelper_3",
                    "scmc-upm-form"));
            } else {
                numbers.add(number);
            }
        }
    }

    /**
     * A missing key and an empty value raise different messages. For String, blank means null or
     * whitespace. For Long, both null and 0 count as empty. The value is cast to the requested
     * class, so it must be of that class or null.
     */
    private static void validEmptyParam(Map<String, Object> masterfileOpe, String field, Class<?> paramClass) {
        if (!masterfileOpe.containsKey(field)) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("masterfileOpes参数各条目的key中必须包含%s。", "MasterfileHelper_1", "scmc-upm-form"),
                    field));
        }
        if (String.class == paramClass) {
            String value = (String)masterfileOpe.get(field);
            if (StringUtils.isBlank(value)) {
                throw new KDBizException(
                    String.format(
                        ResManager.loadKDString("masterfileOpes参数各条目的%s项值不能为空。", "MasterfileHelper_2", "scmc-upm-form"), field));
            }
        } else if (Long.class == paramClass) {
            Long value = (Long)masterfileOpe.get(field);
            if (value == null || value.equals(0L)) {
                throw new KDBizException(
                    String.format(
                        ResManager.loadKDString("masterfileOpes参数各条目的%s项值不能为空。", "MasterfileHelper_2", "scmc-upm-form"), field));
            }
        }
    }

    /**
     * Each configuration gets its own operator over the full id list. The one hasHandleBillMap
     * made here is passed to every operator, so state recorded under one configuration is seen by
     * later ones in the same call.
     */
    public static void handleByBillOperate(String formid, String operate, List<Long> billIds) {
        checkOperateParams(formid, operate, billIds);
        Collection<DynamicObject> cfgs = MasterfileBillConfigHelper.getBillConfig(formid, operate);
        Map<String, Set<Long>> hasHandleBillMap = new HashMap<>(2);
        for (DynamicObject cfg : cfgs) {
            MasterfileBillOperator mbo = new MasterfileBillOperator(cfg, operate, billIds, hasHandleBillMap);
            mbo.operateExec();
        }
    }

    public static Map<Long, List<String>> validByBillOperate(String formid, String operate, List<Long> billIds) {
        checkOperateParams(formid, operate, billIds);
        ValidateInfoLogger validateInfo = new ValidateInfoLogger();
        Collection<DynamicObject> cfgs = MasterfileBillConfigHelper.getBillConfig(formid, operate);
        // 校验billid对于cfg的匹配次数，若次数大于1，则不执行后续的校验方法
        boolean cfgRepeat = false;
        // Keys read as entrykey.billid: entryentity.1001 splits into entry key entryentity and
        // bill id 1001.
        Map<String, Set<String>> billCfgsMap = MasterfileBillConfigHelper.getBillCfgsMatchMap(formid, cfgs, billIds);
        for (Entry<String, Set<String>> billCfgsEntry : billCfgsMap.entrySet()) {
            Set<String> cfgSet = billCfgsEntry.getValue();
            if (cfgSet.size() > 1) {
                cfgRepeat = true;
                String ident = billCfgsEntry.getKey();
                String[] identArray = ident.split("\\.");
                String entrykey = identArray[0];
                Long billid = Long.valueOf(identArray[1]);
                validateInfo.putBillEntryInfo(billid, entrykey, 0, String.format(
                    ResManager.loadKDString("同时匹配了多个配置规则:%s。", "MasterfileHelper_4", "scmc-upm-form"), cfgSet.toString()));
            }
        }
        // If any entry repeats, only the repeat errors come back and no validator runs, even for
        // entries that matched once.
        if (cfgRepeat) {
            return validateInfo.getValidateInfo();
        }
        Map<String, Set<Long>> hasHandleBillMap = new HashMap<>(2);
        // Every loaded configuration gets a validator. They share one hasHandleBillMap and one
        // ValidateInfoLogger, so all their messages merge into the returned map.
        for (DynamicObject cfg : cfgs) {
            MasterfileBillValidator mbv =
                MasterfileBillValidator.build(cfg, billIds, hasHandleBillMap, validateInfo);
            mbv.validateExec();
        }
        return validateInfo.getValidateInfo();
    }

    /**
     * Matches against the already-loaded object without a parameter check; a null billObj fails at
     * getPkValue.
     */
    public static Map<Long, List<String>> validSingleByBillOperate(String formid, String operate,
        DynamicObject billObj) {
        Long billid = (Long)billObj.getPkValue();
        ValidateInfoLogger validateInfo = new ValidateInfoLogger();
        Collection<DynamicObject> cfgs = MasterfileBillConfigHelper.getBillConfig(formid, operate);
        // 校验billid对于cfg的匹配次数，若次数大于1，则不执行后续的校验方法
        boolean cfgRepeat = false;
        Map<String, Set<String>> billCfgsMap = new HashMap<>(2);
        Set<DynamicObject> matchCfgs = new HashSet<>(cfgs.size());
        for (DynamicObject cfg : cfgs) {
            if (MasterfileBillConfigHelper.isDynamicObjectMatchCfg(formid, billObj, cfg)) {
                // With one bill, grouping is by source entry alone. Configurations are recorded by
                // number, so two matches sharing a number count once.
                String entrykey = cfg.getString("srcbillentry");
                // getOrDefault's new set is not stored, which is why the put below is needed for
                // an entry's first match.
                Set<String> cfgSet = billCfgsMap.getOrDefault(entrykey, new HashSet<>(3));
                cfgSet.add(cfg.getString("number"));
                if (!billCfgsMap.containsKey(entrykey)) {
                    billCfgsMap.put(entrykey, cfgSet);
                }
                matchCfgs.add(cfg);
            }
        }
        for (Entry<String, Set<String>> billCfgsEntry : billCfgsMap.entrySet()) {
            Set<String> cfgSet = billCfgsEntry.getValue();
            if (cfgSet.size() > 1) {
                cfgRepeat = true;
                String entrykey = billCfgsEntry.getKey();
                validateInfo.putBillEntryInfo(billid, entrykey, 0, String.format(
                    ResManager.loadKDString("同时匹配了多个配置规则:%s。", "MasterfileHelper_4", "scmc-upm-form"), cfgSet.toString()));
            }
        }
        if (cfgRepeat) {
            return validateInfo.getValidateInfo();
        }
        Map<String, Set<Long>> hasHandleBillMap = new HashMap<>(2);
        // Only configurations that matched this bill get a validator, built from the object
        // itself.
        for (DynamicObject cfg : matchCfgs) {
            MasterfileBillValidator mbv =
                MasterfileBillValidator.buildBySingleDynamicObject(cfg, billObj, hasHandleBillMap, validateInfo);
            mbv.validateExec();
        }
        return validateInfo.getValidateInfo();
    }

    /**
     * Unlike checkActionParams, whitespace-only strings pass here.
     */
    private static void checkOperateParams(String formid, String operate, List<Long> billIds) {
        if (formid == null || formid.isEmpty() || billIds == null || billIds.isEmpty() || operate == null
            || operate.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("调用参数不能为空。", "MasterfileHelper_0", "scmc-upm-form"));
        }
    }

    /**
     * One in-filter query returns the numbers that exist in upm_masterfile; absent numbers are
     * simply missing from the set. A null list fails at size().
     */
    public static Set<String> getExistsNumbers(List<String> numbers) {
        Set<String> existsNumbers = new HashSet<>(numbers.size());
        try (DataSet upmMasterDataSet =
            QueryServiceHelper.queryDataSet(MasterfileHelper.class.getName(), "upm_masterfile",
                "number", new QFilter("number", "in", numbers).toArray(), "")) {
            for (Row row : upmMasterDataSet) {
                existsNumbers.add(row.getString("number"));
            }
        }
        return existsNumbers;
    }

}
