/*
 * Backs an action form that fills its fields from a material master file record and, on OK,
 * creates a business bill and records it on that master file. The custom parameters "masterfileid"
 * and "actionid" must both be present, and click() casts them to Long. afterCreateNewData copies
 * configured master-file fields into the form's model. On "btnok", click() asks the action for its
 * target entity, creates and saves a new bill, and builds two parameter arrays, one to fill the
 * bill and one to add a move-track entry to the master file. It passes both to
 * WorkBenchExecuteHelper.execute, then returns "true" to the parent view and closes.
 */
package kd.scmc.upm.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.upm.business.CreateBizBillHelper;
import kd.scmc.upm.business.WorkBenchExecuteHelper;
import kd.scmc.upm.business.actionform.MasterActionFormCfg;
import kd.scmc.upm.common.util.ActionFormUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

public class UpmCreateBillActionFormPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(UpmPushActionFormPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, click() would never receive the OK button.
		addClickListeners(new String[] { "btnok" });

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		JSONObject paramMap = (JSONObject) this.getView().getFormShowParameter().getCustomParams();
		// With no custom parameters nothing is loaded or prefilled, and the form keeps its own
		// defaults.
		if (MapUtils.isEmpty(paramMap)) {
			return;
		}
		Long masterfileid = paramMap.getLong("masterfileid");
		DynamicObject masterfileDym = BusinessDataServiceHelper.loadSingleFromCache(masterfileid,
				MetadataServiceHelper.getDataEntityType("upm_masterfile"));
		MasterActionFormCfg masterActionFormCfg = ActionFormUtil.getActionFormCfg(getView());
		// 根据动作表单配置，带出物料档案字段的默认值
		if (masterActionFormCfg != null && ObjectUtils.isNotEmpty(masterActionFormCfg.getActionFormFieldList())) {
			for (MasterActionFormCfg.ActionFormField actionFormField : masterActionFormCfg.getActionFormFieldList()) {
				// Only configured fields whose entity type is the master file are copied; the same
				// key is read from the master file and written to this form, so the form needs a
				// field with that key.
				if ("upm_masterfile".equals(actionFormField.getEntityType())) {
					String fieldKey = actionFormField.getFieldKey();
					Object val = masterfileDym.get(fieldKey);
					this.getModel().setValue(fieldKey, val);
				}
			}
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			FormShowParameter fsp = getView().getFormShowParameter();
			Long actionId = (Long) fsp.getCustomParam("actionid");
			Long masterFileId = (Long) fsp.getCustomParam("masterfileid");
			// The master file is loaded from the database here, unlike the cached load used to
			// prefill the form.
			DynamicObject masterFile = BusinessDataServiceHelper.loadSingle(masterFileId, "upm_masterfile");
			List<Object[]> paramsList = new ArrayList<>(16);
			// 源实体
			DynamicObject targetEntityDy = CreateBizBillHelper.getTargetEntity(actionId);
			// An action with no target entity stops the whole operation before any bill is
			// created.
			if (targetEntityDy == null) {
				throw new KDBizException(ResManager.loadKDString("动作没有来源实体", "UpmCreateBillActionFormPlugin_0",
						"scmc-upm-form"));
			}
			String targetEntity = targetEntityDy.getString("number");
			// 闪电赋值的目标单据（初始默认值）
			DynamicObject newBizBill = CreateBizBillHelper.getNewBizBill(targetEntity);
			// 闪电赋值单据数据
			Object[] createBillParams = buildCreateBillParams(newBizBill, targetEntity, actionId, masterFile);
			// 保存单据
			SaveServiceHelper.save(new DynamicObject[] { newBizBill });
			// Order matters to the executor: index 0 fills the new bill and index 1 updates the
			// master file's track.
			paramsList.add(createBillParams);
			// 构造更新物料档案的数据，只更新跟踪
			Object[] updateMasterTrackParams = buildUpdateMasterTrackParams(newBizBill, targetEntity, masterFile, actionId);
			paramsList.add(updateMasterTrackParams);
			// 闪电生单+更新物料档案
			WorkBenchExecuteHelper.execute(masterFileId, actionId, paramsList);
			// This is reached only if execute returns without throwing.
			getView().returnDataToParent("true");
			getView().close();
		}
	}

	/**
	 * 更新物料档案
	 * 
	 * @param newBizBill
	 * @param targetEntity
	 * @param masterFile
	 * @param actionId
	 */
	private Object[] buildUpdateMasterTrackParams(DynamicObject newBizBill, String targetEntity,
			DynamicObject masterFile, Long actionId) {
		Map<String, Object> masterParams = new HashMap<>(16);
		masterParams.put("number", masterFile.getString("number"));
		Map<String, Object> trackParams = new HashMap<>(16);
		trackParams.put("billid", newBizBill.getLong("id"));
		trackParams.put("billtype", targetEntity);
		trackParams.put("billno", newBizBill.getString("billno"));
		masterParams.put("upm_movetrack", trackParams);
		List<Map> list = new ArrayList<>(16);
		list.add(masterParams);
		// Returns {entity key, action id, list of one map}; the map names the master file by its
		// number and nests one "upm_movetrack" row {billid, billtype, billno}. For bill 1001 of
		// entity X, the row is {billid=1001, billtype=X, billno=…}.
		Object[] params = new Object[3];
		params[0] = "upm_masterfile";
		params[1] = actionId;
		params[2] = list;
		return params;
	}

	private Object[] buildCreateBillParams(DynamicObject newBizBill, String targetEntity, Long actionId,
			DynamicObject masterFile) {
		// params[0] selects the bill to act on as {"id": {bill id}}; params[1] maps field keys to
		// the values to assign.
		Object[] params = new Object[2];
		// 执行参数
		Map<String, Collection<Object>> billMap = new HashMap<>(2);
		Set<Object> idSet = new HashSet<>(2);
		idSet.add(newBizBill.getLong("id"));
		billMap.put("id", idSet);
		params[0] = billMap;

		// 默认值参数
		Map<String, Object> valueParams = new HashMap<>(16);
		// 动作表单带入的数据，使用当前模型
		DynamicObject dataEntity = getModel().getDataEntity();
		// 动作表单配置
		MasterActionFormCfg actionFormCfg = ActionFormUtil.getActionFormCfg(getView());
		// 动作表单带入的默认值参数
		CreateBizBillHelper.addActionCfgParams(valueParams, targetEntity, actionFormCfg, dataEntity);
		// 存货账簿
		CreateBizBillHelper.addInvBalParams(valueParams, targetEntity, actionFormCfg, masterFile.getLong("id"));
		// 主财务组织和币别设置
		CreateBizBillHelper.addMainOrgCurrencyParam(valueParams, targetEntity, actionFormCfg);
		// 制单人
		valueParams.put("creator", UserServiceHelper.getCurrentUserId());
		// "creator" is put after all helper calls, so it replaces any creator value they may have
		// added to the map.
		params[1] = valueParams;
		return params;
	}

}
