/*
 * Adds two behaviours to the workbench execution-log list: the filter panel opens with the creator
 * filter preset to the current user, and the "repeatexe" operation re-runs the execution recorded
 * in the selected log row. The retry reads the log's master file, action and saved parameters,
 * then passes them with the log id to WorkBenchExecuteHelper.retryExecute; the outcome is shown to
 * the user as a notification.
 */
package kd.scmc.upm.formplugin.workbench;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.upm.business.WorkBenchExecuteHelper;

public class UpmWorkbenchExeLogListPlugin extends AbstractListPlugin {
	private static final Log logger = LogFactory.getLog(UpmWorkbenchExeLogListPlugin.class);
	
	private static final String REPEATSYMBOL = "repeatexe";
	/**
	 * Key of the list control whose current selected row supplies the log id to retry.
	 */
	private static final String BILLLISTAP = "billlistap";
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
    	// 设置创建人的默认值为当前用户
		CommonFilterColumn filterColumn = args.getFilterColumn("creator.number");
        // The guard skips the preset when the filter container has no creator.number column.
        if (filterColumn != null) {
            filterColumn.setConstantDefaultValue(CompareTypeEnum.CURRENTUSER.getId());
        }
    }
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String operateKey = e.getOperateKey();
		// Only the retry operation is handled here; every other operation key passes through
		// untouched.
		if (REPEATSYMBOL.equals(operateKey)) {
			BillList billList = this.getControl(BILLLISTAP);
			Long exeLogId = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			DynamicObject currentLog = BusinessDataServiceHelper.loadSingleFromCache(exeLogId,"upm_wb_exelog");
			String status = currentLog.getString("status");
			// The status must be "B"; the tip text says only failed executions may be retried, so
			// other rows stop here before anything is re-run.
			if(!"B".equals(status)) {
				this.getView().showTipNotification(ResManager.loadKDString("只有执行状态是失败才能重试。",
						"UpmWorkbenchExeLogListPlugin_0", "scmc-upm-form", new Object[0]));
				return;
			}
			try{
				Long masterFileId = (Long) currentLog.getDynamicObject("masterfile").getPkValue();
				Long actionId = (Long) currentLog.getDynamicObject("action").getPkValue();
				String parameter = currentLog.getString("parameter_tag");
				// parameter_tag holds the original call arguments as JSON; they are restored as a
				// list of Object[] and handed back together with the same log id.
				List<Object[]> paramsList = SerializationUtils.fromJsonStringToList(parameter,Object.class);
				WorkBenchExecuteHelper.retryExecute(masterFileId,actionId,paramsList,exeLogId);
				this.getView().showSuccessNotification(
						ResManager.loadKDString("重试成功",
								"UpmWorkbenchExeLogListPlugin_1", "scmc-upm-form", new Object[0]));
			} catch (Exception exp) {
				this.getView().showErrorNotification(exp.getMessage());
				// String.valueOf turns a null message into "null", so concat cannot throw when the
				// exception carries no message.
				String expMsg = String.valueOf(exp.getMessage()).concat(Arrays.toString(exp.getStackTrace()));
				logger.error("日志重试时出现如下异常:{}", expMsg);
			}
		}
	}
}
