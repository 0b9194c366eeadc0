/*
 * Backs a pop-up action form opened for one or more master files. When the form is created it
 * reads the field configuration and loads the master files listed in the "masterFileIds" custom
 * parameter. For the first configured entity type other than "upm_masterfile" it also loads their
 * source bills, then copies the configured field values into the form model. Pressing "btnok"
 * loads the services attached to the action in "actionid" and builds parameters from the source
 * bills and the values now on the form. It passes them to the workbench executor, then returns
 * "true" to the parent and closes on success, or stays open showing the error.
 */
package kd.scmc.upm.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.upm.business.UpmActionHelper;
import kd.scmc.upm.business.WorkBenchExecuteHelper;
import kd.scmc.upm.business.actionform.MasterActionFormCfg;
import kd.scmc.upm.business.actionform.MasterActionFormCfg.ActionFormField;
import kd.scmc.upm.common.util.ActionFormUtil;

public class UpmSimpleActionFormPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(UpmSimpleActionFormPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 查询动态表单原始配置，
		MasterActionFormCfg masterActionFormCfg = ActionFormUtil.getActionFormCfg(this.getView());
		// With no configuration or no configured fields the form keeps its defaults and nothing is
		// loaded.
		if (masterActionFormCfg == null || ObjectUtils.isEmpty(masterActionFormCfg.getActionFormFieldList())) {
			return;
		}

		Map<String, DynamicObject[]> entityDymMap = getEntityDymMap(masterActionFormCfg);
		setInitFormData(masterActionFormCfg, entityDymMap);
	}

	/**
	 * 获取单据数据的属性与动态对象映射
	 * 
	 * @param masterActionFormCfg
	 * @return
	 */
	private Map<String, DynamicObject[]> getEntityDymMap(MasterActionFormCfg masterActionFormCfg) {
		// Keys of the returned map are entity type numbers: "upm_masterfile" maps to the loaded
		// master files, and at most one other type maps to the source bills.
		FormShowParameter fsp = this.getView().getFormShowParameter();
		@SuppressWarnings("unchecked")
		List<Long> masterFileIds = (List<Long>) fsp.getCustomParam("masterFileIds");

		// 根据主档id查询主档数据、源单数据列表
		DynamicObject[] masterFiles = BusinessDataServiceHelper.load(masterFileIds.toArray(),
				MetadataServiceHelper.getDataEntityType("upm_masterfile"));

		// 涉及到的源头单据
		String entityType = "";
		// Only the first field whose entity type is not "upm_masterfile" decides which source type
		// is loaded, so fields of any other source type find no entry in the map later.
		for (ActionFormField actionFormField : masterActionFormCfg.getActionFormFieldList()) {
			if (!actionFormField.getEntityType().equals("upm_masterfile")) {
				entityType = actionFormField.getEntityType();
				break;
			}
		}
		Map<String, DynamicObject[]> entityDymMap = new HashMap<>(16);
		entityDymMap.put("upm_masterfile", masterFiles);
		// 获取非主档类型的数据
		if (StringUtils.isNotBlank(entityType)) {
			// Source bills are the values of the id-to-bill map returned by the helper, and
			// requireNonNull throws if the helper returns null.
			entityDymMap.put(entityType, Objects.requireNonNull(UpmActionHelper.getMasterFileIdToSrcBillMap(masterFileIds)).values().toArray(new DynamicObject[0]));
		}
		return entityDymMap;
	}

	/**
	 * 设置弹窗界面的动态初始化值
	 *
	 * @param masterActionFormCfg
	 * @param entityDymMap
	 */
	private void setInitFormData(MasterActionFormCfg masterActionFormCfg, Map<String, DynamicObject[]> entityDymMap) {
		DynamicObject[] masterFiles = entityDymMap.get("upm_masterfile");
		// 设置的字段
		String balFieldKey = masterActionFormCfg.getBalFieldKey();
		// Values come only from the first master file and the first object of each entity type, so
		// with several master files the form shows the first one's data; masterFiles must be
		// non-empty here.
		String masterNumber = masterFiles[0].getString("number");
		for (ActionFormField actionFormField : masterActionFormCfg.getActionFormFieldList()) {
			String fieldEntityType = actionFormField.getEntityType();
			if (ObjectUtils.isEmpty(entityDymMap.get(fieldEntityType))) {
				continue;
			}
			String fieldKey = actionFormField.getFieldKey();
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(fieldEntityType);
			IDataEntityProperty property = mainEntityType.findProperty(fieldKey);

			Object fieldVal;
			// For a field inside an entry, the row whose balFieldKey column equals the first
			// master file's number is used, for example number M1 with rows M0 and M1 takes row
			// M1; with no balFieldKey or no matching row the field is left unset.
			if (property.getParent() instanceof EntryType) {
				if (ObjectUtils.isEmpty(balFieldKey)) {
					continue;
				}
				String entryName = property.getParent().getName();
				DynamicObjectCollection entries = entityDymMap.get(fieldEntityType)[0].getDynamicObjectCollection(entryName);
				DynamicObject entry = entries.stream().filter(obj -> masterNumber.equals(obj.getString(balFieldKey))).findFirst().orElse(null);
				if (entry == null) {
					continue;
				}
				fieldVal = entry.get(fieldKey);
			} else {
				fieldVal = entityDymMap.get(fieldEntityType)[0].get(fieldKey);
			}
			// The value is written to the form field with the same key it was read from.
			this.getModel().setValue(fieldKey, fieldVal);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			executeAction();
		}
	}

	/**
	 * 执行主档动作，成功后返回父页面并关闭
	 */
	private void executeAction() {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// Both parameters are read again from the show parameters, so the ids that filled the form
		// also drive the execution.
		Long actionId = (Long) fsp.getCustomParam("actionid");
		@SuppressWarnings("unchecked")
		List<Long> masterFileIds = (List<Long>) fsp.getCustomParam("masterFileIds");

		// 服务参数集合
		List<Object[]> paramsList = buildParams(actionId, masterFileIds);
		// 执行动作
		try {
			WorkBenchExecuteHelper.execute(masterFileIds, actionId, paramsList);
		} catch (Exception e) {
			log.error("主档动作调用失败", e);
			getView().showErrorNotification(e.getMessage());
			return;
		}
		getView().returnDataToParent("true");
		getView().close();
	}

	/**
	 * 构建服务参数
	 *
	 * @param actionId
	 * @param masterFileIds
	 * @return
	 */
	private List<Object[]> buildParams(Long actionId, List<Long> masterFileIds) {
		// One Object[] is added per BIZOP or SERVICE service, in the order of the action's entry
		// rows. Services of other types add nothing, and BIZOP services add nothing when no master
		// file has a source bill.
		List<Object[]> paramsList = new ArrayList<>(16);
		// 获取动作关联的服务列表
		List<DynamicObject> bizOpServiceList = getBizOpServiceList(actionId);
		Map<DynamicObject, Optional<DynamicObject>> masterFileToSrcBillMap = UpmActionHelper.getMasterFileToSrcBillMap(masterFileIds);
		// Master files without a source bill carry an empty Optional and drop out here.
		List<DynamicObject> bills = masterFileToSrcBillMap.values().stream().filter(Optional::isPresent)
				.map(Optional::get).collect(Collectors.toList());
		for (DynamicObject bizOpService : bizOpServiceList) {
			String actionType = bizOpService.getString("actiontype");
			if (actionType.equals("BIZOP")) {
				if (ObjectUtils.isEmpty(bills)) {
					// 源单对象为空，不执行
					continue;
				}
				// 源单列表的id去重
				List<Object> ids = bills.stream().map(DataEntityBase::getPkValue).distinct().collect(Collectors.toList());
				Map<String, Collection<Object>> idMap = new HashMap<>(16);
				idMap.put("id", ids);
				paramsList.add(new Object[]{idMap});
			} else if (actionType.equals("SERVICE")) {
				Map<String, Object> map = new HashMap<>(16);
				// map holds the form values shared by all master files; each per-file copy below
				// is shallow, so its nested sub-maps are the same objects in every copy.
				addActionCfgParams(map, "upm_masterfile");
				List<Map<String, Object>> list = new ArrayList<>(16);
				if (!ObjectUtils.isEmpty(masterFileToSrcBillMap)) {
					for (Entry<DynamicObject, Optional<DynamicObject>> masterFileToSrcBill : masterFileToSrcBillMap.entrySet()) {
						DynamicObject masterFile = masterFileToSrcBill.getKey();
						Optional<DynamicObject> srcBillOptional = masterFileToSrcBill.getValue();
						Map<String, Object> newMap = new HashMap<>(map);
						// 主档单据编码
						newMap.put("number", masterFile.getString("number"));
						if (srcBillOptional.isPresent()) {
							DynamicObject srcBill = srcBillOptional.get();
							Map<String, Object> moveTrackMap = new HashMap<>(16);
							moveTrackMap.put("billid", srcBill.getLong("id"));
							moveTrackMap.put("billtype", srcBill.getDataEntityType().getName());
							moveTrackMap.put("billno", srcBill.getString("billno"));
							// When a source bill exists, its id, entity type name and bill number
							// replace the form-value map under "upm_movetrack"; otherwise the form
							// values stay.
							newMap.put("upm_movetrack", moveTrackMap);
						}
						list.add(newMap);
					}
				}
				paramsList.add(new Object[]{"upm_masterfile", actionId, list});
			}
		}
		return paramsList;
	}

	/**
	 * 获取动作配置的值参数
	 *
	 * @param valueParams
	 * @param entityNumber
	 */
	@SuppressWarnings("unchecked")
	private void addActionCfgParams(Map<String, Object> valueParams, String entityNumber) {
		// Values are read from the form's current data, so edits made after afterCreateNewData are
		// included.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		MasterActionFormCfg actionFormCfg = ActionFormUtil.getActionFormCfg(this.getView());
		if (actionFormCfg == null || ObjectUtils.isEmpty(actionFormCfg.getActionFormFieldList())) {
			return;
		}
		List<ActionFormField> actionFormFieldList = actionFormCfg.getActionFormFieldList();
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
		for (ActionFormField field : actionFormFieldList) {
			String fieldKey = field.getFieldKey();
			IDataEntityProperty property = mainEntityType.findProperty(fieldKey);
			// 字段存在并且字段实体类型和指定一致
			if (property != null && entityNumber.equals(field.getEntityType())) {
				Object value = dataEntity.get(fieldKey);
				// "number" goes at the top level, and every other field is put into both the
				// "upm_masterfile" and "upm_movetrack" sub-maps, each created on first use. For
				// example, fields number and qty give {number, upm_masterfile:{qty},
				// upm_movetrack:{qty}}.
				if ("number".equals(fieldKey)) {
					valueParams.put(fieldKey, ActionFormUtil.getValue(value));
				} else {
					Map<String, Object> entityValues;
					if (valueParams.containsKey("upm_masterfile")) {
						entityValues = (Map<String, Object>) valueParams.get("upm_masterfile");
					} else {
						entityValues = new HashMap<>(16);
					}
					entityValues.put(fieldKey, ActionFormUtil.getValue(value));
					valueParams.put("upm_masterfile", entityValues);

					if (valueParams.containsKey("upm_movetrack")) {
						entityValues = (Map<String, Object>) valueParams.get("upm_movetrack");
					} else {
						entityValues = new HashMap<>(16);
					}
					entityValues.put(fieldKey, ActionFormUtil.getValue(value));
					valueParams.put("upm_movetrack", entityValues);
				}

			}
		}
	}

	/**
	 * 获取实例模型动作关联的服务列表
	 *
	 * @param actionId
	 * @return
	 */
	private List<DynamicObject> getBizOpServiceList(Long actionId) {
		// Each row of the action's "entryentity" contributes its "bizopservice" reference in row
		// order; the action must load, or the next line throws.
		DynamicObject action = BusinessDataServiceHelper.loadSingle(actionId, "upm_masteraction");
		DynamicObjectCollection actionEntry = action.getDynamicObjectCollection("entryentity");
		List<DynamicObject> bizOpServiceList = new ArrayList<>();
		actionEntry.forEach(entry -> bizOpServiceList.add(entry.getDynamicObject("bizopservice")));
		return bizOpServiceList;
	}

}
