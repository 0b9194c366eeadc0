/*
 * Runs workbench actions on master files inside distributed transactions and collects helpers that
 * the workbench uses around them: day bounds, extension columns, move-track lookup, printing and
 * preview, combination configuration, execution-log updates and action service lookup. Both
 * execute methods first validate each master file against the action. Inside a new DTX they then
 * create an execution log and register a remote call to UpmMasterAcitionService that carries the
 * master file id or ids, the action id, the log id and the parameters. Any exception marks the
 * transaction for rollback and is rethrown. retryExecute registers the same call for an existing
 * log, with no validation and no new log, and exeSaveLog writes a status and message onto that
 * log.
 */
package kd.scmc.upm.business;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.scmc.upm.business.action.PrintActionModel;
import kd.scmc.upm.business.log.WorkbenchActionLogToolInfo;
import kd.scmc.upm.business.masterfile.MasterfileHelper;
import kd.sdk.scmc.upm.extpoint.ExtDataDefineInfo;
import kd.sdk.scmc.upm.extpoint.IQueryDataPlugin;

/**
 * 工作台执行动作工具类 实现分布式事务
 *
 */
public class WorkBenchExecuteHelper {

	private static final Log logger = LogFactory.getLog(WorkBenchExecuteHelper.class);

	/**
	 * 工作台执行动作场景标识
	 */
	private static final String SCENES_CODE = "upm_action_execute";
	/**
	 * 云id
	 */
	private static final String CLOUD_ID = "scmc";
	/**
	 * 应用id
	 */
	private static final String APP_ID = "upm";
	/**
	 * service标识符（对应服务中注册的service标识）
	 */
	private static final String SERVICE_NAME = "UpmMasterAcitionService";

	/**
	 * 远程分布式事务执行
	 *
	 * @param masterFileId 主档id
	 * @param actionId     动作id
	 * @param paramsList   参数列表
	 */
	public static void execute(Long masterFileId, Long actionId, List<Object[]> paramsList) {
		// 前置校验
		validateMasterFile(Collections.singletonList(masterFileId), actionId);

		// 开启事务，并生成新的DTX
		try (DTXHandle dtx = DTX.requiresNew(SCENES_CODE, DBRoute.of("scm"), true)) {
			// Log creation and registration sit inside the DTX, so a failure in either marks
			// rollback before the exception leaves the try-with-resources that closes the handle.
			try {
				logger.info("开始执行工作台主档动作");
				// 创建日志
				WorkbenchActionLogToolInfo actionLogToolInfo = new WorkbenchActionLogToolInfo(masterFileId, actionId,
						SerializationUtils.toJsonString(paramsList));
				// The primary key of the new log goes into the call parameters as exeLogId, which
				// ties the registered service call to this log; the same id is what retryExecute
				// takes later.
				Long exeLogId = (Long)actionLogToolInfo.getResult().getPkValue();

				// 远程执行动作
				CommonParam param = new CommonParam();
				param.put("masterFileId", masterFileId);
				param.put("actionId", actionId);
				param.put("exeLogId", exeLogId);
				param.put("params", paramsList);
				dtx.register(CLOUD_ID, APP_ID, SERVICE_NAME, param);
			} catch (Exception e) {
				dtx.markRollback();
				throw e;
			}
		}
	}


	/**
	 * Queries the numbers of the given ids, so ids with no master file record are skipped without
	 * error.
	 */
	private static void validateMasterFile(List<Long> masterFileIds, Long actionId) {
		DynamicObjectCollection masterFiles = QueryServiceHelper.query("upm_masterfile",
				"number", new QFilter[]{new QFilter("id", "in", masterFileIds)});
		for (DynamicObject masterFile : masterFiles) {
			String number = masterFile.getString("number");
			List<Map<String, Object>> params = Collections.singletonList(Collections.singletonMap("number", number));
			Map<String, Object> validResult = MasterfileHelper.handleAction("upm_masterfile",
					actionId, params, false, true);
			// Any success value other than "N", including null, lets the master file pass.
			String validFlag = (String) validResult.get("success");
			if ("N".equals(validFlag)) {
				Map<String, String> allErrorMap = (Map<String, String>) validResult.get("errmsg");
				// The first failing master file aborts the whole run; if errmsg has no entry for
				// its number, the exception message is null.
				throw new KDBizException(allErrorMap.get(number));
			}
		}
	}

	/**
	 * 重试执行工作台动作
	 */
	public static void retryExecute(Long masterFileId, Long actionId, List<Object[]> paramsList, Long exeLogId) {
		// A retry reuses the caller's exeLogId and skips validateMasterFile and log creation, so
		// the master file is not checked again.
		try (DTXHandle dtx = DTX.requiresNew(SCENES_CODE, DBRoute.of("scm"))) {
			try {
				logger.info("日志ID:{}重试执行开始", exeLogId);
				CommonParam param = new CommonParam();
				param.put("masterFileId", masterFileId);
				param.put("actionId", actionId);
				param.put("exeLogId", exeLogId);
				param.put("params", paramsList);
				dtx.register(CLOUD_ID, APP_ID, SERVICE_NAME, param);
			} catch (Exception e) {
				dtx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 获取指定日期当天的开始时间或结束时间
	 *
	 * @param date     指定日期
	 * @param isEnd  开始时间或结束时间表示{true:结束 false:开始}
	 * @return 开始时间或结束时间
	 */
	public static Date getStartOrEndDate(Date date, boolean isEnd) {
		// Only hour, minute and second are set, in the default time zone; milliseconds are kept
		// from the input, so a time of 14:30:15 becomes 23:59:59 or 00:00:00 on the same day.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (isEnd) {
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
		} else {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
		}
		return cal.getTime();
	}

	/**
	 * 获取动作扩展数据附加列
	 */
	public static List<ExtDataDefineInfo> getExtDataInfo(IDataModel model) {
		try {
			// Looks up plugins registered for the SCMC_UPM_WORKBENCH_EXTDATA extension point; only
			// the first returned list is used.
			PluginProxy<IQueryDataPlugin> pluginProxy = PluginProxy.create(null, IQueryDataPlugin.class,
					"SCMC_UPM_WORKBENCH_EXTDATA", null);
			List<List<ExtDataDefineInfo>> result = pluginProxy.callReplace(p -> p.getExtDataInfo(model));
			if (result == null || result.size() <= 0) { // 未配置扩展数据类
				// Returns null rather than an empty list when no plugin answers, so callers must
				// check for null.
				return null;
			}
			return result.get(0);
		} catch (Throwable e) {
			String expMsg = String.valueOf(e.getMessage()).concat(Arrays.toString(e.getStackTrace()));
			logger.error("扩展场景出现异常:{}", expMsg);
			String message = String.format(ResManager.loadKDString("扩展场景出现异常:%s",
					"WorkBenchExecuteHelper_0", "scmc-upm-form", new Object[0]), e.getMessage());
            throw new KDBizException(message);
		}
	}


	/**
	 * 获取移动轨迹中的业务单数据
	 */
	public static Map<String, Object> getMoveTrackBillId(String formId, Long masterFileId) {
		QFilter filter = new QFilter("masterfileid", "=", masterFileId);
		filter.and("billtype", "=", formId);
		Map<String, Object> bizData = new HashMap<>(16);
		// Rows come newest first by createtime, and the loop reads only the first one, so the map
		// holds the newest track's billid and billno, or is empty when no track matches.
		try (DataSet bizColl = QueryServiceHelper.queryDataSet("WorkBenchExecuteHelper", "upm_movetrack",
				"billtype,billid,billno", filter.toArray(), "createtime desc")) {
			int rowIndex = 0;
			for (Row row : bizColl) {
				if (rowIndex == 0) {
					bizData.put("billid", row.getString("billid"));
					bizData.put("billno", row.getString("billno"));
					rowIndex++;
				} else {
					break;
				}
			}
		}

		return bizData;
	}


	/**
	 * 获取PrintWork
	 */
	public static PrintWork getPrintWork(String printLang, String printStyle, String pageId) {
		final PrintWork work = new PrintWork();
		work.setBizOp(true);
		work.setPageId(pageId);
		work.setPrintLang(printLang);
		work.setExpType(printStyle);
		return work;
	}

	/**
	 * 获取PrintTask
	 */
	public static PrintTask getPrintTask(String formId, String defaultTemplateId) {
		final PrintTask printTask = new PrintTask();
		printTask.setFormId(formId);
		// The template number is resolved to its id through the print service.
		String tplId = BosPrintServiceHelper.getTplIdByNum(defaultTemplateId);
		printTask.setTplId(tplId);
		return printTask;
	}

	/**
	 * 打印
	 */
	public static PrtAttach doPrint(PrintWork work) {
		return BosPrintServiceHelper.doPrint(work);
	}

	/**
	 * 预览
	 */
	public static void preview(IFormView actionView, IFormView previewView, Object printTaskId, List<PrtAttach.AttachDetail> attachList) {
		// Up to three attachments each open in their own preview tab; with more, a single modal
		// result view opens for the whole task.
		if (attachList.size() <= 3) {
			for (PrtAttach.AttachDetail attach : attachList) {
				final FormShowParameter para = new FormShowParameter();
				para.setFormId("bos_printpreview");
				para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				Map<String, String> reservedSpace = new HashMap<>(1);
				reservedSpace.put("reservedSpace", "true");
				para.getOpenStyle().setCustParam(reservedSpace);
				// Each tab gets a download URL built from the task id and that attachment's id.
				para.setCustomParam("src", String.format(UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s",
						printTaskId, attach.getAttachId()));
				previewView.showForm(para);
				// sendFormAction is called after every showForm, once per opened form.
				actionView.sendFormAction(previewView);
			}
		} else {
			final FormShowParameter para = new FormShowParameter();
			para.setFormId("bos_print_resultview");
			para.setCaption(ResManager.loadKDString("打印结果", "UpmWorkbenchPlugin_7", "scmc-upm-form", new Object[0]));
			para.getOpenStyle().setShowType(ShowType.Modal);
			para.setCustomParam("taskId", printTaskId);
			previewView.showForm(para);
			actionView.sendFormAction(previewView);
		}
	}

	/**
	 * 获取主档组合配置
	 */
	public static Map<String, DynamicObject> getMasterCombCfg() {

		QFilter cfgQFilter = new QFilter("masterfilemeta", "=", "upm_masterfile");//"upm_masterfile"主档实体
		// Only configurations whose master file meta is upm_masterfile are loaded, through the
		// cached loader.
		Map<Object, DynamicObject> masterCombCfg = BusinessDataServiceHelper.loadFromCache( "msbd_mastercombcfg", cfgQFilter.toArray());
		Map<String, DynamicObject> cfgByAddition = new HashMap<String, DynamicObject>(16);
		for (DynamicObject obj : masterCombCfg.values()) {
			DynamicObject masterAddition = obj.getDynamicObject("masteraddition");
			// Configurations without a master addition are skipped; the addition's primary key is
			// cast to String, and a later configuration with the same addition replaces an earlier
			// one.
			if (masterAddition != null) {
				cfgByAddition.put((String)obj.getDynamicObject("masteraddition").getPkValue(), obj);
			}
		}
		return cfgByAddition;
	}

    public static Map<String, Object> getPrintActionParameter(Long actionId) {
        PrintActionModel printActionModel = PrintActionModel.getInstance(actionId);
        return printActionModel.getPrintActionParameter();
    }

	/*
	 * 保存执行日志
	 * */
	public static void exeSaveLog(Long exeLogId, String exp, String expDetail) {
		// A null log id does nothing; otherwise status is set to A when exp is null, or to B
		// together with the message and its detail.
		if (exeLogId != null) {
			DynamicObject exeLog = BusinessDataServiceHelper.loadSingle("upm_wb_exelog",
					"status,executeinfo,executeinfo_tag", new QFilter("id", "=", exeLogId).toArray());
			if (exp == null) {
				exeLog.set("status", "A");
			} else {
				exeLog.set("status", "B");
				exeLog.set("executeinfo", exp);
				exeLog.set("executeinfo_tag", expDetail);
			}
			SaveServiceHelper.save(new DynamicObject[]{exeLog});
		}
	}

    /**
     * 获取动作关联的业务操作服务
     */
    public static DynamicObject getBizOpService(Long actionId) {
        DynamicObject action = BusinessDataServiceHelper.loadSingle(actionId, "upm_masteraction");
        DynamicObjectCollection actionEntry = action.getDynamicObjectCollection("entryentity");
        // Returns the service of the first entry row that has one, or null when no row does.
        for (DynamicObject row : actionEntry) {
            DynamicObject bizOpService = row.getDynamicObject("bizopservice");
            if (bizOpService != null) {
                return bizOpService;
            }
        }
        return null;
    }


	/**
	 * 远程分布式事务执行
	 *
	 * @param masterFileIds 主档id
	 * @param actionId      动作id
	 * @param paramsList    参数列表
	 */
	public static void execute(List<Long> masterFileIds, long actionId, List<Object[]> paramsList) {
		// 前置校验
		validateMasterFile(masterFileIds, actionId);

		// 开启事务，并生成新的DTX
		try (DTXHandle dtx = DTX.requiresNew(SCENES_CODE, DBRoute.of("scm"), true)) {
			// Same flow as the single-file execute, but validation and the log cover every id in
			// the list.
			try {
				logger.info("开始执行工作台主档动作");
				// 创建日志
				WorkbenchActionLogToolInfo actionLogToolInfo = new WorkbenchActionLogToolInfo(masterFileIds, actionId,
						SerializationUtils.toJsonString(paramsList));
				Long exeLogId = (Long)actionLogToolInfo.getResult().getPkValue();

				// 远程执行动作
				CommonParam param = new CommonParam();
				// The first id is also sent under the single-id key; an empty list throws
				// IndexOutOfBoundsException here, which the catch turns into a rollback.
				param.put("masterFileId", masterFileIds.get(0));
				param.put("masterFileIds", masterFileIds);
				param.put("actionId", actionId);
				param.put("exeLogId", exeLogId);
				param.put("params", paramsList);
				dtx.register(CLOUD_ID, APP_ID, SERVICE_NAME, param);
			} catch (Exception e) {
				dtx.markRollback();
				throw e;
			}
		}
	}
}
