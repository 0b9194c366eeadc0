/*
 * Runs the asynchronous business operation services configured on a master-data action and records
 * the outcome in an execution log. getInstance loads the action from cache and the log record from
 * the database. execute then drives the work: execOpAndService walks the action's entry rows in
 * order, hands each eligible service its matching parameter row and log row to
 * MasterAcitonEntryModel, and stops at the first failure. Whatever happens, execute then writes
 * the accumulated MasterAcitonResult into the log header and saves it in its own transaction. The
 * result object is created only during execution, so getAcitonResult returns null until execute
 * has run.
 */
package kd.scmc.upm.business.action;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 主数据动作处理模型
 */
public class MasterAcitonModel {

    /**
     * Parameter rows are consumed by position: the first executed entry gets row 0, the next gets
     * row 1, and so on. PRINT entries and entries whose service was not loaded take no row.
     */
    private List<Object[]> paramsList;

    // 主数据动作
    private DynamicObject action;

    // 主数据执行日志
    private DynamicObject exeLog;

    // 执行结果
    private MasterAcitonResult acitonResult;

    /**
     * 构造函数
     * 
     * @param paramsList
     *            参数列表
     * @param actionId
     *            动作标识
     * @param exeLogId
     *            执行日志标识
     */
    private MasterAcitonModel(List<Object[]> paramsList, Long actionId, Long exeLogId) {
        this.paramsList = paramsList;
        initModel(actionId, exeLogId);
    }

    /**
     * 初始化模型数据
     * 
     * @param actionId
     *            动作标识
     * @param exeLogId
     *            执行日志标识
     */
    private void initModel(Long actionId, Long exeLogId) {
        // 加载动作服务
        if (actionId != null) {
            // Only the entry services and seq of the action are read, and they come from cache. A
            // null id leaves this field null.
            this.action = BusinessDataServiceHelper.loadSingleFromCache("upm_masteraction",
                "number, name, status,enable,entryentity.bizopservice,entryentity.seq",
                new QFilter("id", QCP.equals, actionId).toArray());
        }

        // 加载执行日志
        if (exeLogId != null) {
            // The log is loaded directly rather than from cache. This instance is the one later
            // filled in and saved, and its entry rows are handed to the entry models.
            this.exeLog = BusinessDataServiceHelper.loadSingle("upm_wb_exelog",
                "entitytype,masterfile,action,status,executeinfo,executeinfo_tag,parameter,entry.actionlinenum,entry.actiontype,"
                    + "entry.inparameter,entry.outparameter,entry.issuccess,entry.expmsg,entry.expmsg_tag,entry.execstatus,entry.tarbillid",
                new QFilter("id", QCP.equals, exeLogId).toArray());
        }
    }

    /**
     * 获取实例
     * 
     * @param paramsList
     *            参数列表
     * @param actionId
     *            动作标识
     * @param exeLogId
     *            执行日志标识
     */
    public static MasterAcitonModel getInstance(List<Object[]> paramsList, Long actionId, Long exeLogId) {
        return new MasterAcitonModel(paramsList, actionId, exeLogId);
    }

    /**
     * 执行结点
     * 
     */
    public void execute() {
        // Any exception from execution, including one thrown inside an entry model, becomes a
        // failed result instead of propagating, so the log is still saved below. Exceptions from
        // saveExeLog itself do propagate.
        try {
            // 执行业务动作及服务
            execOpAndService();
        } catch (Exception e) {
            this.acitonResult.setErrMsg(e.getMessage());
            this.acitonResult.setSuccess(false);
        }

        // 保存执行日志
        saveExeLog();
    }

    /**
     * 保存执行日志
     * 
     */
    private void saveExeLog() {

        String errMsg = this.acitonResult.getErrMsg();

        String subErrMsg = errMsg;

        // 执行信息截取
        if (StringUtils.isNotBlank(subErrMsg) && subErrMsg.length() > 200) {
            // The short column keeps at most 200 characters plus an ellipsis. A 250-character
            // message becomes 203 characters here, while executeinfo_tag below keeps all 250.
            // Messages of 200 characters or fewer, and blank or null ones, are stored unchanged.
            subErrMsg = subErrMsg.substring(0, 200).concat("...");
        }

        this.exeLog.set("executeinfo", subErrMsg);
        this.exeLog.set("executeinfo_tag", errMsg);
        if (this.acitonResult.isSuccess()) {
            this.exeLog.set("status", "A");
        } else {
            this.exeLog.set("status", "B");
        }

        // requiresNew opens a separate transaction, so this save commits or rolls back
        // independently of any transaction the caller is in. On a save error the transaction is
        // marked for rollback and the exception is rethrown to the caller of execute.
        try (TXHandle tx = TX.requiresNew("MasterAcitonModel.saveExeLog")) {
            try {
                SaveServiceHelper.save(new DynamicObject[] {this.exeLog});
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 执行业务动作及服务
     * 
     */
    private void execOpAndService() {

        if (this.acitonResult == null) {
            this.acitonResult = new MasterAcitonResult();
        }
        // 主数据动作分录
        DynamicObjectCollection actionEntrys = this.action.getDynamicObjectCollection("entryentity");

        // Collects the distinct service ids. Entries without a service are ignored here and
        // skipped again in the loop below.
        Set<Object> bizOpServiceIds = new HashSet<Object>(actionEntrys.size());
        for (DynamicObject actionEntry : actionEntrys) {
            DynamicObject bizOpService = actionEntry.getDynamicObject("bizopservice");
            if (bizOpService != null) {
                bizOpServiceIds.add(bizOpService.getPkValue());
            }
        }

        // Only enabled, asynchronous services are loaded. Any other service is absent from the
        // map, so its entry is skipped without consuming a parameter row.
        QFilter opServiceF = new QFilter("id", QCP.in, bizOpServiceIds).and("enable", QCP.equals, true);
        // 只处理异步执行的业务操作服务
        opServiceF.and("isasync", "=", true);
        Map<Object, DynamicObject> bizOpServiceMap = BusinessDataServiceHelper.loadFromCache("upm_bizopservice",
            "number,name,actiontype, srcobj, botprule, op, mservice, desc, pushstatus", opServiceF.toArray());

        // There must be at least one parameter row per entry whose service is loaded. Otherwise
        // the method returns without running anything and without marking success.
        long serviceEntryCount = actionEntrys.stream().map(entry -> entry.getDynamicObject("bizopservice"))
            .filter(service -> service != null && bizOpServiceMap.containsKey(service.getPkValue())).count();
        if (this.paramsList == null || this.paramsList.size() < serviceEntryCount) {
            return;
        }

        Map<Integer, DynamicObject> exeLogEntryMap = new HashMap<Integer, DynamicObject>(bizOpServiceMap.size());
        DynamicObjectCollection exeLogEntrys = this.exeLog.getDynamicObjectCollection("entry");

        // Existing log rows are indexed by the action line they logged, so an action entry with
        // that seq reuses its row instead of adding a duplicate.
        for (DynamicObject exeLogEntry : exeLogEntrys) {
            exeLogEntryMap.put(exeLogEntry.getInt("actionlinenum"), exeLogEntry);
        }

        // Example: entries seq 1 BIZOP, seq 2 PRINT and seq 3 BIZOP with two parameter rows. Seq 1
        // gets row 0, seq 2 is skipped, and seq 3 gets row 1.
        int rowIndex = 0;
        for (DynamicObject actionEntry : actionEntrys) {

            // 业务操作
            DynamicObject bizOpService = actionEntry.getDynamicObject("bizopservice");
            String actType = bizOpService == null ? null : bizOpService.getString("actiontype");
            // PRINT services are skipped before the map lookup, so they never run here even when
            // loaded.
            if ("PRINT".equals(actType)) {
                continue;
            }

            if (bizOpService != null) {
                // 获取业务操作对象
                bizOpService = bizOpServiceMap.get(bizOpService.getPkValue());
            }

            if (bizOpService == null) {
                continue;
            }

            int seq = actionEntry.getInt("seq");

            DynamicObject exeLogEntry = exeLogEntryMap.get(seq);

            if (exeLogEntry == null) {
                // With no log row for this seq, a new row is appended to the log's entry
                // collection so that it is saved with the header in saveExeLog.
                exeLogEntry = exeLogEntrys.addNew();
            }

            MasterAcitonEntryModel masterAcitonEntry =
                MasterAcitonEntryModel.getInstance(actionEntry, bizOpService, this.paramsList.get(rowIndex), exeLogEntry);
            // 执行动作及服务
            MasterAcitonEntryResult entryResult = masterAcitonEntry.invoke();
            this.acitonResult.addActionInfos(entryResult);
            // The first failing entry stops the loop, and later entries are not run. Its message
            // becomes the overall message, and its result has already been added to the action
            // infos above.
            if (!entryResult.isSuccess()) {
                this.acitonResult.setSuccess(false);
                this.acitonResult.setErrMsg(entryResult.getErrMsg());
                return;
            }

            rowIndex++;
        }

        // Success is set only after every eligible entry has run and succeeded. When no entry's
        // service was loaded and the parameter list is non-null, the run also counts as success.
        this.acitonResult.setSuccess(true);
    }

    /**
     * 获取动作执行结果
     * 
     */
    public MasterAcitonResult getAcitonResult() {
        // Null until execute has been called.
        return acitonResult;
    }
}
