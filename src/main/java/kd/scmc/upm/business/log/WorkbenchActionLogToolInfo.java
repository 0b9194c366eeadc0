/*
 * Builds one execution-log record of entity upm_wb_exelog for a master-file action and saves it at
 * once. Both public constructors fill the record from the given ids and input, the current user,
 * the current time and the request trace id, then persist it through saveActionLog. A later
 * saveExpLogInfo call writes error text onto that same record and saves it again, so getResult and
 * saveExpLogInfo share the one record. The masterFile, action, status and other bean fields, along
 * with calOpList of ActionExeProcess steps, are only reached through their getters and setters and
 * never reach the saved record.
 */
package kd.scmc.upm.business.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @Description 日志保存
 */
public class WorkbenchActionLogToolInfo {
    /**
     * 主档日志收集实体
     */
    private DynamicObject exeLog;

    /**
     * Returns the same record instance the constructor built and saved, not a copy, so fields a
     * caller sets on it are written by the next saveExpLogInfo call.
     */
    public DynamicObject getResult() {
        return exeLog;
    }

    /**
     * 主档ID
     */
    private Long masterFile;

    /**
     * 执行动作
     */
    private Long action;

    /**
     * 创建人
     */
    private Long creator;

    /**
     * 执行信息
     */
    private String executeInfo;

    /**
     * 日志跟踪标识
     */
    private String traceId;

    /**
     * 入参明细
     */
    private String parameter;

    /**
     * 创建时间
     */
    private String createDate;

    /**
     * 主档状态
     */
    private String status;


    /**
     * 每一步计算过程
     */
    private List<ActionExeProcess> calOpList = new ArrayList<>(16);

    /**
     * Used only by saveActionLog to report save failures that it does not rethrow.
     */
    private static final Log logger = LogFactory.getLog(WorkbenchActionLogToolInfo.class);

    /**
     * 日志收集工具，根据主档ID,动作ID,入参进行单实例日志收集
     * @param masterFileId 主档ID
     * @param actionId 动作ID
     * @param inParameter 入参
     */
    public WorkbenchActionLogToolInfo(Long masterFileId, Long actionId, String inParameter){

        /* 主档日志收集实体 */
        this.exeLog = BusinessDataServiceHelper.newDynamicObject("upm_wb_exelog");
        this.exeLog.set("entitytype","upm_masterfile");
        this.exeLog.set("masterfile",masterFileId);
        this.exeLog.set("action",actionId);
        this.exeLog.set("creator",UserServiceHelper.getCurrentUserId());
        this.exeLog.set("createdate",TimeServiceHelper.now());
        this.exeLog.set("traceid",RequestContext.get().getTraceId());
        // A null inParameter fails here with NullPointerException before anything is saved; inputs
        // longer than 255 characters are cut for the parameter field, e.g. a 300-character input
        // keeps characters 0 to 254 there while parameter_tag keeps all 300.
        if (inParameter.length() > 255) {
            this.exeLog.set("parameter",inParameter.substring(0,255));
        } else {
            this.exeLog.set("parameter",inParameter);
        }
        this.exeLog.set("parameter_tag",inParameter);
        this.exeLog.set("status","C");
        // Saving inside the constructor means each instance stores a log row right away; a failed
        // save is only logged by saveActionLog and does not stop construction.
        saveActionLog();
    }

    /**
     * 日志收集工具，根据主档ID,动作ID,入参进行多实例日志收集
     * @param masterFileIds 主档ID
     * @param actionId 动作ID
     * @param inParameter 入参
     */
    public WorkbenchActionLogToolInfo(List<Long> masterFileIds, Long actionId, String inParameter){
        /* 主档日志收集实体 */
        this.exeLog = BusinessDataServiceHelper.newDynamicObject("upm_wb_exelog");
        this.exeLog.set("entitytype","upm_masterfile");
        // The first id fills the single masterfile field and the whole list goes to the
        // masterfiles collection; an empty list throws IndexOutOfBoundsException here before any
        // save.
        this.exeLog.set("masterfile",masterFileIds.get(0));
        setMasterFileCollection(masterFileIds);
        this.exeLog.set("action",actionId);
        this.exeLog.set("creator", UserServiceHelper.getCurrentUserId());
        this.exeLog.set("createdate",TimeServiceHelper.now());
        this.exeLog.set("traceid",RequestContext.get().getTraceId());
        // Same 255-character cut as the single-id constructor, with the full text kept in
        // parameter_tag.
        if (inParameter.length() > 255) {
            this.exeLog.set("parameter",inParameter.substring(0,255));
        } else {
            this.exeLog.set("parameter", inParameter);
        }
        this.exeLog.set("parameter_tag",inParameter);
        this.exeLog.set("status","C");
        saveActionLog();
    }

    /**
     * 实例化多主档日志信息
     * @param masterFileIds 主档ID集合
     */
    private void setMasterFileCollection(List<Long> masterFileIds) {
        // Rows are made with the row type of the record's own masterfiles collection so they match
        // its metadata; each id gets one row with fbasedataid set, duplicates included, and the
        // new collection replaces whatever the field held.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        DynamicObjectType dynamicType = this.exeLog.getDynamicObjectCollection("masterfiles")
                .getDynamicObjectType();
        for(Long masterFileId: masterFileIds) {
            DynamicObject masterFileItem = new DynamicObject(dynamicType);
            masterFileItem.set("fbasedataid", masterFileId);
            collection.add(masterFileItem);
        }
        this.exeLog.set("masterfiles", collection);
    }

    /**
     * 异常信息收集
     * @param expMsg 异常信息
     * @param expDetailMsg 异常详细信息
     */
    public void saveExpLogInfo(String expMsg,String expDetailMsg){

        // Both values overwrite any earlier ones on the same record and the whole record is saved
        // again, so the stored row reflects the latest call.
        exeLog.set("executeinfo", expMsg);
        exeLog.set("executeinfo_tag",expDetailMsg);
        saveActionLog();
    }


    /**
     * 私有构造器
     */
    private WorkbenchActionLogToolInfo() {
    }

    /**
     * 保存日志
     */
    private void saveActionLog() {
        // TX.required obtains a transaction for the save under this class name, and closing the
        // handle at the end of the try-with-resources ends it.
        try(TXHandle tx = TX.required(WorkbenchActionLogToolInfo.class.getName())){
            try{
                SaveServiceHelper.save(new DynamicObject[]{exeLog});
            }catch (Exception e){
                // A save failure marks the transaction for rollback and only logs the stack trace,
                // so the caller never sees the save exception and its action keeps running.
                tx.markRollback();
                logger.error("持久化日志出现了异常:{}",Arrays.toString(e.getStackTrace()));
            }
        }catch (Throwable e){
        	// Throwables raised outside the inner catch, such as when opening or closing the
        	// transaction handle, reach the caller unchanged.
        	throw e;
        }
    }



    /**
     * 动作执行的步骤信息
     */
    public static class ActionExeProcess {
        /**
         * 动作明细行号
         */
        private Long actionLineNum;

        /**
         * 动作类型
         */
        private String actionType;

        /**
         * 入参
         */
        private String inParameter;

        /**
         * 出参
         */
        private String outParameter;

        /**
         * 是否成功
         */
        private Boolean success;

        /**
         * 错误信息
         */
        private String expMsg;

        /**
         * Has its own accessors like expMsg but is left out of toString.
         */
        private String expMsg_tag;

        public Long getActionLineNum() {
            return actionLineNum;
        }

        public void setActionLineNum(Long actionLineNum) {
            this.actionLineNum = actionLineNum;
        }

        public String getActionType() {
            return actionType;
        }

        public void setActionType(String actionType) {
            this.actionType = actionType;
        }

        public String getInParameter() {
            return inParameter;
        }

        public void setInParameter(String inParameter) {
            this.inParameter = inParameter;
        }

        public String getOutParameter() {
            return outParameter;
        }

        public void setOutParameter(String outParameter) {
            this.outParameter = outParameter;
        }

        public Boolean getSuccess() {
            return success;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public String getExpMsg() {
            return expMsg;
        }

        public void setExpMsg(String expMsg) {
            this.expMsg = expMsg;
        }

        public String getExpMsg_tag() {
            return expMsg_tag;
        }

        public void setExpMsg_tag(String expMsg_tag) {
            this.expMsg_tag = expMsg_tag;
        }

        @Override
        public String toString() {
            // Prints the success flag under the label isSuccess and does not include expMsg_tag.
            return "ActionExeProcess{" +
                    "actionLineNum=" + actionLineNum +
                    ", actionType='" + actionType + '\'' +
                    ", inParameter='" + inParameter + '\'' +
                    ", outParameter='" + outParameter + '\'' +
                    ", isSuccess=" + success +
                    ", expMsg='" + expMsg + '\'' +
                    '}';
        }
    }


    /**
     * 获取主档状态
     * @return 主档状态
     */
    public String getStatus() {
        return status;
    }

    /**
     * 设置主档状态
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * 获取主档ID
     * @return 主档id
     */
    public Long getMasterFile() {
        return masterFile;
    }

    /**
     * 获取动作执行日期
     * @return 日期时间
     */
    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setMasterFile(Long masterFile) {
        this.masterFile = masterFile;
    }

    public Long getAction() {
        return action;
    }

    public void setAction(Long action) {
        this.action = action;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getExecuteInfo() {
        return executeInfo;
    }

    public void setExecuteInfo(String executeInfo) {
        this.executeInfo = executeInfo;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    /**
     * Returns the live list, so steps added by callers stay in it; it starts empty with capacity
     * 16, and setCalOpList can replace it, including with null.
     */
    public List<ActionExeProcess> getCalOpList() {
        return calOpList;
    }

    public void setCalOpList(List<ActionExeProcess> calOpList) {
        this.calOpList = calOpList;
    }

    @Override
    public String toString() {
        // Text comes from the bean fields only, not from the saved log record, and leaves out
        // createDate and status.
        return "ActionExecuteLogModel{" +
                "masterFile=" + masterFile +
                ", action=" + action +
                ", creator=" + creator +
                ", executeInfo='" + executeInfo + '\'' +
                ", traceId='" + traceId + '\'' +
                ", parameter='" + parameter + '\'' +
                ", calOpList=" + calOpList +
                '}';
    }
}
