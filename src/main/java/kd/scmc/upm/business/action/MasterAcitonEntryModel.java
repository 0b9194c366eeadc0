/*
 * Runs one configured action for a master-data action entry and records the outcome on a log entry
 * row. invoke calls execute, which dispatches on the service's actiontype to one of three
 * handlers: a microservice call, a BOTP push of source bills into target bills, or a business
 * operation (save, submit, audit, delete and others) on the bills named in params. An exception
 * from execute becomes a failed result, and addExeLog then copies the result onto the log entry.
 * params is positional: index 0 is a map of bill ids or bill numbers, index 1 a property map that
 * push rows also read for entryKey and entryId, and index 2 a map of operation option variables.
 * The log entry's execstatus, tarbillid and outparameter act as checkpoints, so a rerun on the
 * same entry skips steps already done.
 */
package kd.scmc.upm.business.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.upm.common.util.OpServiceUtil;

/**
 * @Description : 动作执行
 */
public class MasterAcitonEntryModel {
	
	/**
	 * Maximum length of the serialized params written to inparameter; longer text is cut to 997
	 * characters plus "...", so the stored value is exactly 1000 characters.
	 */
	private int inParamLength = 1000;
	DynamicObject bizOpService;
	/**
	 * Log row for this action; it is read for checkpoints (issuccess, execstatus, tarbillid,
	 * outparameter) and written in place, with no save of it in this class.
	 */
	DynamicObject exeLogEntry;
	private Object[] params;
	private MasterAcitonEntryResult acitonEntryResult;
	/**
	 * Status of the bill being operated on, starting at "A"; getBillIds and billSubmitAndAudit
	 * overwrite it, and invokeBizOp reads it to choose unsubmit or unaudit before a delete.
	 */
	private String billStatus = "A";
	/**
	 * Field names used to find bills by number and to read their status; both switch to number and
	 * status when the form is a basedata type, and the change stays for later calls on this
	 * instance.
	 */
	private String billNoKey = "billno";
	private String statusKey = "billstatus";

	private MasterAcitonEntryModel(DynamicObject actionEntry, DynamicObject bizOpService, Object[] params, DynamicObject exeLogEntry) {
		this.exeLogEntry = exeLogEntry;
		this.bizOpService = bizOpService;
		this.params = params;
		// The result starts from the action entry's pk and seq and the service's actiontype and
		// desc; the handlers below fill in success, ids and the error message.
		acitonEntryResult = new MasterAcitonEntryResult((Long) actionEntry.getPkValue(), bizOpService.getString("actiontype"), bizOpService.getString("desc"), actionEntry.getInt("seq"), params);
	}
	
	public static MasterAcitonEntryModel getInstance(DynamicObject actionEntry, DynamicObject bizOpService, Object[] params, DynamicObject exeLogEntry) {
		return new MasterAcitonEntryModel(actionEntry, bizOpService, params, exeLogEntry);
	}
	
	
	/**
	 * An exception from execute is not rethrown: its message and full stack trace become the error
	 * text. The log entry is written afterwards in both the success and the failure case.
	 */
	public MasterAcitonEntryResult invoke() {

		try {
			this.execute();
		} catch (Exception e) {
			// String.valueOf turns a null message into "null" so that concat still works.
			String expMsg = String.valueOf(e.getMessage()).concat(Arrays.toString(e.getStackTrace()));
			acitonEntryResult.setSuccess(false);
			acitonEntryResult.setErrMsg(expMsg);
		}
		this.addExeLog();
		return acitonEntryResult;
	}
	
	private void addExeLog() {
		exeLogEntry.set("actionlinenum", acitonEntryResult.getSeq());
		exeLogEntry.set("actiontype", acitonEntryResult.getActiontype());
		exeLogEntry.set("inparameter", getSplitParam(SerializationUtils.toJsonString(acitonEntryResult.getParams())));
		exeLogEntry.set("issuccess", acitonEntryResult.isSuccess());
		String errMsg = acitonEntryResult.getErrMsg();
		String subErrMsg = errMsg;
		// The full text goes to expmsg_tag and a short copy to expmsg; a 250-character message
		// becomes its first 200 characters plus "...", 203 in all.
		if (errMsg != null && errMsg.length() > 200) {
			subErrMsg = subErrMsg.substring(0, 200).concat("...");
		}
		exeLogEntry.set("expmsg_tag", errMsg);
		exeLogEntry.set("expmsg", subErrMsg);
	}
	
	 private Object getSplitParam(String params) {
	        if (!StringUtils.isBlank(params) && params.length() > inParamLength) {
	            return params.substring(0, inParamLength - 3).concat("...");
	        } else {
	            return params;
	        }
	    }
	
	
	private void execute() {
		// An entry already marked successful is not run again, so rerunning with the same log row
		// leaves a finished action alone.
		boolean isSuccess = exeLogEntry.getBoolean("issuccess");
		if (isSuccess) {
			return;
		}
		String actType = bizOpService.getString("actiontype");
		// A null actiontype makes the string switch throw a NullPointerException, which invoke
		// records as a failure; unknown types do nothing.
		switch (actType) {
			case "SERVICE":
				// Service and push steps each run in a new transaction, so their writes commit or
				// roll back apart from the caller's; business operations run with the caller's
				// transaction suspended.
				try (TXHandle h = TX.requiresNew("SERVICE")) {
					invokeService();
				}
				return;
			case "PUSH":
				try (TXHandle h = TX.requiresNew("PUSH")) {
					invokePush();
				}
				return;
			case "CERBILL":
			case "BIZOP":
				try (TXHandle h = TX.notSupported("BIZOP")) {
					invokeBizOp();
				}
				return;
			default:
				return;
		}

	}

	/**
	 * 执行botp下推动作
	 */
	private void invokePush() {
		
		// pushstatus sets how far the new target bills go after the push: submit or audit triggers
		// billSubmitAndAudit, and any other value leaves them as saved.
		String pushStatus = bizOpService.getString("pushstatus");
		DynamicObject rule = bizOpService.getDynamicObject("botprule");
		if (rule == null) {
			return;
		}
		DynamicObject srcData = rule.getDynamicObject("sourceentitynumber");
		String srcFormId = srcData.getString("number");
		DynamicObject tarData = rule.getDynamicObject("targetentitynumber");
		String tarFormId = tarData.getString("number");
		
		Set<Object> targetBillIds =  botpPush(rule, srcFormId, tarFormId);
		// An empty set means no source rows were found or the push failed; in the failure case
		// botpPush has already set the error.
		if (targetBillIds.isEmpty()) {
			return;
		}
		
		updTarBills(tarFormId, targetBillIds);
		if ("submit".equals(pushStatus) || "audit".equals(pushStatus)) {
			String errMsg = billSubmitAndAudit(pushStatus, tarFormId, targetBillIds);
			
			if (StringUtils.isNotBlank(errMsg)) {
				acitonEntryResult.setSuccess(false);
				acitonEntryResult.setErrMsg(errMsg);
				return;
			}
		}
		acitonEntryResult.setSuccess(true);
		acitonEntryResult.setSuccessIds(targetBillIds.toArray());
	}

	
	private Set<Object> botpPush(DynamicObject rule, String srcFormId, String tarFormId) {
		
		// A non-blank status other than FAIL means an earlier run already pushed. The target ids
		// it stored (in outparameter, else the one tarbillid) are reused, and no new push is made.
		String execStatus = exeLogEntry.getString("execstatus");
		long tarBillId = exeLogEntry.getLong("tarbillid");
		String outParameter = exeLogEntry.getString("outparameter");
		Set<Object> targetBillIds = new HashSet<>(16);

		if (StringUtils.isNotBlank(execStatus) && !"FAIL".equals(execStatus)) {
			targetBillIds.addAll(StringUtils.isBlank(outParameter) ? Arrays.asList(tarBillId)
					: SerializationUtils.fromJsonStringToList(outParameter, Long.class));
			return targetBillIds;
		}

		PushArgs pushArgs = new PushArgs();
		List<ListSelectedRow> selectedRows = this.getSelectedRows(srcFormId);
		if (selectedRows.isEmpty()) {
			return targetBillIds;
		}

		// The push runs with rights granted, builds a conversion report and saves the targets in
		// the same call.
		pushArgs.setSourceEntityNumber(srcFormId); 
		pushArgs.setTargetEntityNumber(tarFormId); 
		pushArgs.setHasRight(true); 
		pushArgs.setRuleId((String) rule.getPkValue()); 
		pushArgs.setBuildConvReport(true); 
		pushArgs.setSelectedRows(selectedRows); 
		pushArgs.setAutoSave(true);

		ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
		// On failure the FAIL checkpoint lets the next run push again, and the empty set makes
		// invokePush stop.
		if (!pushResult.isSuccess()) {
			exeLogEntry.set("execstatus", "FAIL");
			acitonEntryResult.setSuccess(false);
			acitonEntryResult.setErrMsg(pushResult.getMessage());
			return targetBillIds;
		}
		targetBillIds = pushResult.getTargetBillIds();
		exeLogEntry.set("execstatus", "BOTPSUC");
		// The first target id goes to tarbillid, and every target id to outparameter for later
		// retries.
		exeLogEntry.set("tarbillid", targetBillIds.iterator().next());
		exeLogEntry.set("outparameter", SerializationUtils.toJsonString(targetBillIds));
		
		return targetBillIds;
	}

	/**
	 * 提交审核
	 * @param opStatus
	 * @param tarFormId
	 * @param targetBillIds
	 */
	private String billSubmitAndAudit(String opStatus, String tarFormId, Collection<Object> targetBillIds) {
		// Only one bill matching the ids is loaded, and its status stands for all the targets.
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(tarFormId, statusKey, new QFilter("id", "in", targetBillIds).toArray());  
		if (bill == null) {
			throw new KDBizException(ResManager.loadKDString("获取单据信息失败，请检查传入参数。", "MasterAcitonEntryModel_0", "scmc-upm-form", new Object[0]));
		}
		// The options mark the caller as having rights, ignore interaction and warnings, and set
		// WF to false.
		OperateOption option = OperateOption.create(); 
		option.setVariableValue("ishasright", "true"); 
		option.setVariableValue("ignoreinteraction", String.valueOf(true)); 
		option.setVariableValue("ignorewarn", String.valueOf(true)); 
		option.setVariableValue("WF", String.valueOf(false));
		billStatus = bill.getString(statusKey);
		
		// Example: status A with opStatus audit runs submit, treats the bill as B, then audits;
		// with opStatus submit it stops after submit. A bill already in C runs neither step yet
		// still reaches FULLSUC.
		if ("A".equals(billStatus)) {
			OperationResult subResult = OperationServiceHelper.executeOperate("submit", tarFormId, targetBillIds.toArray(), option);
			if (!subResult.isSuccess()) {
				return getErrorInfo(subResult);
			}
			// submit to audit
			billStatus = "B";
		} 

		if ("B".equals(billStatus) && "audit".equals(opStatus)) {
			OperationResult audResult = OperationServiceHelper.executeOperate("audit", tarFormId, targetBillIds.toArray(), option);
			if (!audResult.isSuccess()) {
				return getErrorInfo(audResult);
			}
		}
		// A null return is what callers read as success.
		exeLogEntry.set("execstatus", "FULLSUC");
		return null;
	}
	
	/**
	 * 更新下推的目标单据
	 * @param tarFormId
	 * @param targetBillIds
	 */
	private void updTarBills(String tarFormId, Set<Object> targetBillIds) {
		String execStatus = exeLogEntry.getString("execstatus");
		
		
		// Only a fresh push (BOTPSUC) applies the property map, so a rerun after UPDSUC or FULLSUC
		// does not write the targets twice.
		if (!"BOTPSUC".equals(execStatus)) {
			return;
		}
		if (params.length < 2) {
			return;
		}

		// params[1] is read as field-to-value pairs that OpServiceUtil.getDynamic4Map applies to
		// each loaded target bill before a single save.
		Map<String, Object> updProperties = (Map<String, Object>) params[1];
		if (updProperties == null) {
			return;
		}

		DynamicObject[] bills = getTargetBills(tarFormId, targetBillIds, updProperties);
		
		for (DynamicObject bill : bills) {
			bill = OpServiceUtil.getDynamic4Map(updProperties, tarFormId, bill);
		}
		SaveServiceHelper.save(bills);
		exeLogEntry.set("execstatus", "UPDSUC");
	}
	
	private DynamicObject[] getTargetBills(String tarFormId, Set<Object> targetBillIds,
			Map<String, Object> updProperties) {
		// Full bills are loaded with the target form's metadata so that any field in the map can
		// be set.
		return BusinessDataServiceHelper.load(targetBillIds.toArray(),
                MetadataServiceHelper.getDataEntityType(tarFormId));
	}
	
	/**
	 * 获取下推操作的行选择器，如果分录动作勾选两个行id
	 * @param srcFormId
	 * @return
	 */
	private List<ListSelectedRow> getSelectedRows(String srcFormId) {

		List<ListSelectedRow> selectedRows = new ArrayList<>(16);

		if (params == null || params.length == 0) {
			return selectedRows;
		}

		Map<String, Collection<Object>> billMap = (Map<String, Collection<Object>>) params[0];
		if (billMap == null || billMap.isEmpty()) {
			return selectedRows;
		}

		Collection<Object> billIds = billMap.get("id");
		Collection<Object> billNos = billMap.get("billno");
		
		// Ids win over bill numbers when both are given. Numbers are resolved to ids through the
		// cache, matching on number instead of billno for basedata forms; numbers with no match
		// add no rows.
		if (billIds != null && !billIds.isEmpty()) {
			for(Object billId : billIds) {
				selectedRows.add(createSelectedRow(billId));
			}
		} else if (billNos != null && !billNos.isEmpty()) {
			
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(srcFormId);
			if (entityType instanceof BasedataEntityType) {
				billNoKey = "number";
			}
			Map<Object, DynamicObject> bills = BusinessDataServiceHelper.loadFromCache(srcFormId, "id", new QFilter(billNoKey, "in", billNos).toArray());
			for (Object billId : bills.keySet()) {
				selectedRows.add(createSelectedRow(billId));
			}
		} else {
			return selectedRows;
		}

		return selectedRows;
	}
	
	private ListSelectedRow createSelectedRow(Object billId) {
		ListSelectedRow selectedRow = new ListSelectedRow(billId);
		//动作分录同时选择表头id及分录id
		if (params.length > 1) {
			// params[1] supplies entryKey and entryId here, so every row points at the same entry;
			// updTarBills later reads this same element as update properties.
			Map<String, Object> entryMap = (Map<String, Object>) params[1];
			selectedRow.setEntryEntityKey((String) entryMap.get("entryKey"));
			selectedRow.setEntryPrimaryKeyValue(entryMap.get("entryId"));
		}
		return selectedRow;
	}
	
	private void invokeService() {

		// A missing service record, cloud or app returns without marking success, leaving the
		// result as it was constructed.
		DynamicObject service = bizOpService.getDynamicObject("mservice");
		if (service == null) {
			return;
		}
		DynamicObject bizCloud = service.getDynamicObject("bizcloud");
		DynamicObject bizApp = service.getDynamicObject("bizapp");
		boolean isCus = service.getBoolean("iscus");

		if (bizCloud == null || bizApp == null) return;
		String cloudNum = bizCloud.getString("number").toLowerCase();
		String appNum = bizApp.getString("number").toLowerCase();
		String serviceName = service.getString("servicename");
		String serviceMethod = service.getString("servicemethod");
		// Custom services are routed by their trimmed, lower-cased factorypre, services in the bos
		// cloud go through invokeBOSService, and all others go through invokeBizService with the
		// cloud number. Null params are sent as an empty array.
		if (isCus) {
            if (params != null) {
                DispatchServiceHelper.invokeService(service.getString("factorypre").trim().toLowerCase(), appNum, serviceName, serviceMethod, params);
            } else {
            	DispatchServiceHelper.invokeService(service.getString("factorypre").trim().toLowerCase(), appNum, serviceName, serviceMethod, new Object[0]);
            }
			acitonEntryResult.setSuccess(true);
			return;
		}
		if ("bos".equals(cloudNum)) {
            if (params != null) {
                DispatchServiceHelper.invokeBOSService(appNum, serviceName, serviceMethod, params);
            } else {
            	DispatchServiceHelper.invokeBOSService(appNum, serviceName, serviceMethod, new Object[0]);
            }
			acitonEntryResult.setSuccess(true);
			return;
		}
        if (params != null) {
            DispatchServiceHelper.invokeBizService(cloudNum, appNum, serviceName, serviceMethod, params);
        } else {
        	DispatchServiceHelper.invokeBizService(cloudNum, appNum, serviceName, serviceMethod, new Object[0]);
        }
		// Of the three routes, only this last one records FULLSUC on the log entry.
		exeLogEntry.set("execstatus", "FULLSUC");
		acitonEntryResult.setSuccess(true);
	}
	
	/**
	 * 执行业务操作
	 */
	private void invokeBizOp() {
		OperateOption option = getOperateOption();
		
		String opKey = bizOpService.getString("op");
		String actType = bizOpService.getString("actiontype");
		// For CERBILL the operation key comes from pushstatus instead of op.
		if ("CERBILL".equals(actType)) {
			opKey = bizOpService.getString("pushstatus");
		}
		DynamicObject srcObj = bizOpService.getDynamicObject("srcobj");
		String formId = (String) srcObj.getPkValue();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formId);
		if (entityType instanceof BasedataEntityType) {
			billNoKey = "number";
			statusKey = "status";
		}
		// Looking up the ids also sets billStatus from the stored bill, and the submit, audit and
		// delete steps below depend on it, so this lookup must run before them.
		Object[] ids = getBillIds(formId);
		
		// saveBill may replace the ids with the one saved bill, or with the checkpointed tarbillid
		// on a rerun.
		ids = saveBill(formId, ids);
		
		// For save, the result is whatever saveBill already set.
		if ("save".equals(opKey)) {
			return;
		}
		// No ids means neither the lookup nor the save produced a bill; an earlier error message,
		// if any, is kept.
		if (ids == null) {
			acitonEntryResult.setSuccess(false);
			String errMsg = acitonEntryResult.getErrMsg();
			if (StringUtils.isBlank(errMsg)) {
				acitonEntryResult.setErrMsg(ResManager.loadKDString("获取单据信息失败，请检查传入参数。", "MasterAcitonEntryModel_0", "scmc-upm-form", new Object[0]));
			}
			return;
		} 
		if ("submit".equals(opKey) || "audit".equals(opKey)) {
			String errMsg = billSubmitAndAudit(opKey, formId, Arrays.asList(ids));
			if (StringUtils.isNotBlank(errMsg)) {
				acitonEntryResult.setSuccess(false);
				acitonEntryResult.setErrMsg(errMsg);
			} else {
				acitonEntryResult.setSuccess(true);
				acitonEntryResult.setSuccessIds(ids);
			}
			return;
		}
		String unOpKey = null;
		
		// Example: deleting an audited bill (C) runs unaudit first, then delete, while a bill in A
		// is deleted directly. A failed undo records its error, but delete still runs and its
		// result replaces the recorded outcome.
		if (billStatus.equals("B")) {
			unOpKey = "unsubmit";
		} else if (billStatus.equals("C")) {
			unOpKey = "unaudit";
		} 
		OperationResult result = null;
		if ("delete".equals(opKey) && StringUtils.isNotBlank(unOpKey)) {
			OperationResult unOpResult = OperationServiceHelper.executeOperate(unOpKey, formId, ids, option);
			if (!unOpResult.isSuccess()) {
				acitonEntryResult.setSuccess(false);
				acitonEntryResult.setErrMsg(getErrorInfo(unOpResult));
			}
		}
		// Other operation keys run as named; the result's message plus all of its error and
		// validation messages become the error text.
		result = OperationServiceHelper.executeOperate(opKey, formId, ids, option);
		acitonEntryResult.setSuccess(result.isSuccess());
		acitonEntryResult.setSuccessIds(result.getSuccessPkIds().toArray());
		acitonEntryResult.setErrMsg(getErrorInfo(result));
	}
	
	/**
	 * 获取操作需要的操作选项数据
	 * @return
	 */
	private OperateOption getOperateOption() {
		OperateOption option = OperateOption.create();
		// params[2], when present, is copied entry by entry into option variables; with fewer than
		// three params the options are empty.
		if (params == null || params.length < 3) {
			return option;
		}
		Map<String, String> operateParams = (Map<String, String>) params[2];
		if (operateParams == null) {
			return option;
		}
		for (Map.Entry<String, String> operateParam : operateParams.entrySet()) {
			option.setVariableValue(operateParam.getKey(), operateParam.getValue());
		}
		return option;
	}
	
	/**
	 * 保存单据
	 * @param formId
	 * @param ids
	 * @return
	 */
	private Object[] saveBill(String formId, Object[] ids) {
		// A non-blank status means an earlier run got past this step. The bill id it saved is
		// returned instead of saving again; where it saved none, the given ids stand.
		String execStatus = exeLogEntry.getString("execstatus");
		long tarBillId = exeLogEntry.getLong("tarbillid");
		
		if (StringUtils.isNotBlank(execStatus)) {
			return tarBillId == 0L ? ids : new Object[] {tarBillId};
		}
		
		// No property map means there is nothing to save: the UPDSUC checkpoint is set and the
		// looked-up ids pass through unchanged.
		if (params.length < 2) {
			exeLogEntry.set("execstatus", "UPDSUC");
			return ids;
		}
		
		Map<String, Object> saveProperties = (Map<String, Object>) params[1];
		if (saveProperties == null || saveProperties.isEmpty()) {
			exeLogEntry.set("execstatus", "UPDSUC");
			return ids;
		}	
		
		DynamicObject bill = null;
		// Without ids a new bill is created; otherwise only the first id is loaded and updated, so
		// the returned ids shrink to that one bill.
		if (ids == null) {
			bill = BusinessDataServiceHelper.newDynamicObject(formId);
		} else {
			bill = BusinessDataServiceHelper.loadSingle(ids[0], formId); 
		}
		
		bill = OpServiceUtil.getDynamic4Map(saveProperties, formId, bill);
		SaveServiceHelper.save(new DynamicObject[] {bill});
		exeLogEntry.set("execstatus", "UPDSUC");
		// Storing the pk in tarbillid lets a rerun skip the save and act on this same bill.
		exeLogEntry.set("tarbillid", bill.getPkValue());
		ids = new Object[] {bill.getPkValue()};
		acitonEntryResult.setSuccess(true);
		acitonEntryResult.setSuccessIds(ids);
		return ids;
	}

	/**
	 * 获取操作的单据主键id，Map内key为id、billno，只使用其中一个key即可
	 * @param formId
	 * @return
	 */
	private Object[] getBillIds(String formId) {
		if (params == null || params.length == 0) {
			return null;
		}

		Map<String, Collection<Object>> billMap = (Map<String, Collection<Object>>) params[0];
		if (billMap == null || billMap.isEmpty()) {
			return null;
		}
		Collection<Object> billIds = billMap.get("id");
		Collection<Object> billNos = billMap.get("billno");
		if (billIds != null && !billIds.isEmpty()) {
			// The ids are returned as given; the status read from one matching bill is used for
			// all of them, and finding no match throws.
			DynamicObject bill = QueryServiceHelper.queryOne(formId, statusKey, new QFilter("id", "in", billIds).toArray());
			if (bill == null) {
				throw new KDBizException(ResManager.loadKDString("获取单据信息失败，请检查传入参数。", "MasterAcitonEntryModel_0", "scmc-upm-form", new Object[0]));
			}
			billStatus = bill.getString(statusKey);
		} else if (billNos != null && !billNos.isEmpty()) {
			// Numbers are matched on billNoKey and the status of the first loaded bill is kept;
			// the ids come from the loaded bills, so unknown numbers drop out.
			Map<Object, DynamicObject> bills = BusinessDataServiceHelper.loadFromCache(formId, "id," + statusKey, new QFilter(billNoKey, "in", billNos).toArray());
			if (bills.isEmpty()) {
				return null;
			}
			billStatus = bills.values().iterator().next().getString(statusKey);
			return bills.keySet().toArray();
		} else {
			return null;
		}

		return billIds.toArray();
	}
	
	private String getErrorInfo(OperationResult result) {
		// Messages are joined with no separator: the result message first, then validation infos,
		// then error infos; a null message appends the text null.
		StringBuilder sb = new StringBuilder();
		sb.append(result.getMessage());
		result.getAllErrorOrValidateInfo().forEach(info -> sb.append(info.getMessage()));
		result.getAllErrorInfo().forEach(info -> sb.append(info.getMessage()));
		return sb.toString();
	}
	

}
