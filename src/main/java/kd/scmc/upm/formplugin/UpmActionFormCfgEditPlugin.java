/*
 * Edits an action-form configuration whose form type and master action decide which panels are
 * shown. Clicking one of three text fields opens a picker page. The clicked field's key is reused
 * as the close-callback id, so closedCallBack routes the returned data back to the matching
 * handler. Field pickers show a property tree built from entity metadata. Default-value pickers
 * open a base-data list, a bill list or a text-entry page, depending on the chosen field's
 * property. Property changes reset the values that depend on them in the model's init mode, then
 * refresh the touched controls with updateView.
 */
package kd.scmc.upm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.upm.business.actionform.ActionFormCfgHelper;
import kd.scmc.upm.business.colsassist.SelectParams;
import kd.scmc.upm.common.util.ColsTreeUtil;
import kd.scmc.upm.common.util.FormUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class UpmActionFormCfgEditPlugin extends AbstractBasePlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 监听字段单击事件
		this.addClickListeners(new String[] { "fieldname", "defaultvalname", "balfieldname"});
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Runs before data is shown so panel visibility already matches the loaded form type and
		// master action.
		showControl();
	}

	private void showControl() {
		Object formType = this.getModel().getValue("formtype");
		// Visibility by form type: create-bill shows mapping, balance field and the show-entry
		// panel; push and simple forms hide mapping; other_form shows only the other-form field
		// and empties the show entry; any other value, null included, shows only the show-entry
		// panel.
		if ("upm_createbillactionform".equals(formType)) {
			this.getView().setVisible(Boolean.FALSE, "otherformid");
			this.getView().setVisible(Boolean.TRUE, "mappingcfg","balfieldname","showentryap");
		} else if ("upm_pushactionform".equals(formType)) {
			this.getView().setVisible(Boolean.FALSE, "otherformid", "mappingcfg");
			this.getView().setVisible(Boolean.TRUE, "balfieldname");
			//下推面板需要特殊处理
			boolean isOpenPushPage = false;
			// For push forms, the show-entry panel stays visible only when the master action does
			// not open a push page; when it does, the panel is hidden and its rows are deleted.
			DynamicObject actionDym = (DynamicObject) this.getModel().getValue("masteraction");
			if (null != actionDym) {
				// The master action's primary key is cast to Long here.
				Long actionId = (Long) actionDym.getPkValue();
				isOpenPushPage = ActionFormCfgHelper.isOpenPushPage(actionId);
			}
			this.getView().setVisible(!isOpenPushPage, "showentryap");
			if (isOpenPushPage) {
				this.getModel().deleteEntryData("showentry");
			}
		} else if ("upm_simpleationform".equals(formType)) {
			this.getView().setVisible(Boolean.FALSE, "otherformid", "mappingcfg");
			this.getView().setVisible(Boolean.TRUE, "balfieldname","showentryap");
		} else if ("other_form".equals(formType)) {
			this.getView().setVisible(Boolean.TRUE, "otherformid");
			this.getView().setVisible(Boolean.FALSE, "mappingcfg","balfieldname","showentryap");
			this.getModel().deleteEntryData("showentry");
		} else {
			this.getView().setVisible(Boolean.FALSE, "mappingcfg","balfieldname","otherformid");
			this.getView().setVisible(Boolean.TRUE, "showentryap");
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "fieldname":
			// The index is the current row of showentry, the grid that holds the clicked cell; the
			// callback reads the same current row again later.
			int rowIdx = this.getModel().getEntryCurrentRowIndex("showentry");
			clickSrcFormField(key, rowIdx);
			break;
		case "defaultvalname":
			rowIdx = this.getModel().getEntryCurrentRowIndex("showentry");
			clickDefaultValField(key, rowIdx);
			break;
		case "balfieldname":
			// The balance field is a header field, so no row index is passed.
			clickBalField(key);
			break;
		default:
			break;
		}
	}

	private void clickBalField(String key) {
		String formType = (String) this.getModel().getValue("formtype");
		if ("upm_pushactionform".equals(formType)) {
			// Push forms pick the balance field from the BOTP rule's target entity, and simple
			// forms from the source object of the master action's operation. Every other type
			// falls back to the real-time inventory balance entity. Each of the three passes a
			// TextProp as the property to match.
			String targetEntityType = getBotpTargetEntityNumber();
			if (StringUtils.isBlank(targetEntityType)) {
				this.getView().showTipNotification(ResManager.loadKDString("主档动作未配置相关的botp规则。", "UpmActionFormCfgEditPlugin_0", "scmc-upm-form", new Object[0]));
				return;
			}
			this.showColumnSelectForm(targetEntityType, key, new TextProp());
		} else if ("upm_simpleationform".equals(formType)) {
			String targetEntityType = getSrcEntityType();
			if (StringUtils.isBlank(targetEntityType)) {
				this.getView().showTipNotification(ResManager.loadKDString("主档动作未配置相关的调用业务操作。", "UpmActionFormCfgEditPlugin_1", "scmc-upm-form", new Object[0]));
				return;
			}
			this.showColumnSelectForm(targetEntityType, key, new TextProp());
		} else {
			// 默认显示即时库存的转换余额字段
			this.showColumnSelectForm("im_inv_realbalance",key,new TextProp());
		}
	}

	/**
	 * 获取主档动作调用业务操作的源单
	 * 
	 * @return
	 */
	private String getSrcEntityType() {
		DynamicObject actionDym = (DynamicObject) this.getModel().getValue("masteraction");
		if (null == actionDym) {
			return null;
		}
		// The master action is loaded by its key so that its entry rows can be read.
		DynamicObject action = BusinessDataServiceHelper.loadSingle(actionDym.getPkValue(), "upm_masteraction");
		 // 寻找调用业务操作
        DynamicObjectCollection rows = action.getDynamicObjectCollection("entryentity");
        // Returns the number of the first row whose operation has a source object. Rows without
        // one are skipped, and null comes back when no row has one or no master action is set.
        for(DynamicObject row : rows) {
            DynamicObject bizOpDym = row.getDynamicObject("bizopservice");
            DynamicObject srcObj = bizOpDym.getDynamicObject("srcobj");
            if (null == srcObj) {
            	continue;
            }
            return srcObj.getString("number");
        }
        return null;
	}

	/**
	 * 获取botp的目标实体编码
	 * 
	 * @return
	 */
	private String getBotpTargetEntityNumber() {
		DynamicObject actionDym = (DynamicObject) this.getModel().getValue("masteraction");
		if (null == actionDym) {
			return null;
		}
		// botp规则
		DynamicObject botpDym = ActionFormCfgHelper.getBotpRule((Long) actionDym.getPkValue());
		if (null != botpDym) {
			// The target-entity reference's primary key is read directly as the entity number
			// string.
			return (String) botpDym.getDynamicObject("targetentitynumber").getPkValue();
		} else {
			return null;
		}
	}

	private void clickDefaultValField(String key, int rowIdx) {
		IDataModel model = this.getModel();
		// A row without an entity type or a field gets a prompt. The field key must be present in
		// that entity's metadata.
		DynamicObject entityTypeDym = (DynamicObject) model.getValue("entitytype", rowIdx);
		String fieldKey = (String) model.getValue("fieldkey", rowIdx);
		// Both the entity type and the field key must be filled; blank text counts as missing.
		if (null == entityTypeDym || StringUtils.isBlank(fieldKey)) {
			this.getView().showTipNotification(ResManager.loadKDString("当前行实体类型或字段名称为空，请先选择实体类型和字段名称。", "UpmActionFormCfgEditPlugin_3", "scmc-upm-form", new Object[0]));
			return;
		}
		String entityType = entityTypeDym.getString("number");
		// 如果选的是基础资料字段，显示为基础资料列表单选
		BillEntityType billEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(entityType);
		IDataEntityProperty property = billEntityType.findProperty(fieldKey);
		if (property instanceof BasedataProp) {
			ActionFormCfgHelper.showListSelectPage(this, ((BasedataProp) property).getBaseEntityId(),"defaultvalname");
		}
		// 选定单据编号，显示为单据列表单选
		else if (fieldKey.equals(billEntityType.getBillNo())) {
			ActionFormCfgHelper.showListSelectPage(this, entityType, "defaultvalname");
		}
		// 其他情况显示为文本框赋值
		else {
			Map<String,Object> pageParam=new HashMap<String,Object>(2);
			pageParam.put("entitytype", entityType);
			pageParam.put("fieldkey",fieldKey);
			showDefaultValPage(pageParam,"defaultvalname");
		}
	}
	
	private void showDefaultValPage(Map<String, Object> pageParam, String closeBackSymbol) {
		DynamicObject masterFile = null;
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("upm_defaulval_form");
        // The callback id is the symbol passed in, here defaultvalname, so closedCallBack sends
        // the result to callbackDefaultValName.
        showParameter.setCloseCallBack(new CloseCallBack(this, closeBackSymbol));
        // Opened as a modal page; the chosen value comes back only through the close callback.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().putAll(pageParam);
        if (masterFile != null) {
            showParameter.setCustomParam("masterfileid", masterFile.getPkValue());
        }
        getView().showForm(showParameter);
    }

	/**
	 * 点击字段值单击事件
	 * 
	 * @param key
	 * @param rowIdx
	 */
	private void clickSrcFormField(String key, int rowIdx) {
		DynamicObject row = this.getModel().getEntryRowEntity("showentry", rowIdx);
		if (null == row.getDynamicObject("entitytype")) {
			this.getView().showTipNotification(ResManager.loadKDString("当前行实体类型为空，请先选择实体类型。", "UpmActionFormCfgEditPlugin_2", "scmc-upm-form", new Object[0]));
			return;
		}
		String entityType = row.getDynamicObject("entitytype").getString("number");

		// No property to match is passed here, unlike the balance-field pick, which passes a
		// TextProp.
		this.showColumnSelectForm(entityType, key, null);
	}

	/**
	 * 展示字段树选择界面
	 * 
	 * @param entityType
	 * @param key
	 * @param property
	 */
	private void showColumnSelectForm(String entityType, String key, IDataEntityProperty property) {
		SelectParams params = new SelectParams();
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entityType);
		EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
		// The tree omits base-data primary keys and base-data reference properties, and excludes
		// flex properties entirely.
		option.setIncludeBDPropPK(false);
		option.setIncludeBDRefProp(false);
		option.setMatchedProperty(property);
		option.addInvalidClassTypes(FlexProp.class);
		TreeNode node = FormTreeBuilder.buildDynamicPropertyTree(type, option);
		// The tree is serialized to JSON and passed to the column-tree page. The callback id is
		// the clicked key, which routes the selection back through closedCallBack.
		params.setJsonTree(SerializationUtils.toJsonString(node));
		FormShowParameter fp = FormUtil.readyColsTreePage(params.toMap(), new CloseCallBack(this, key));
		this.getView().showForm(fp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// The action id is the close-callback id set when the page was shown, that is, the key of
		// the clicked field.
		String key = evt.getActionId();
		switch (key) {
		case "fieldname":
			this.callbackSrcFormField(evt);
			break;
		case "defaultvalname":
			this.callbackDefaultValName(evt);
			break;
		case "balfieldname":
			this.callbackBalFieldName(evt);
			break;
		default:
			break;
		}

	}

	private void callbackBalFieldName(ClosedCallBackEvent evt) {
		// Only the first selected node is used: its id becomes balfieldkey and its text becomes
		// balfieldname. An empty or missing selection leaves both unchanged.
		JSONArray data = ColsTreeUtil.parseReturnData(evt);
		if (data == null || data.isEmpty()) {
			return;
		}
		JSONObject info = data.getJSONObject(0);
		String id = info.getString("id");
		String name = info.getString("text");
		this.getModel().setValue("balfieldkey", id);
		this.getModel().setValue("balfieldname", name);
	}

	/**
	 * 回调设置默认值字段
	 * 
	 * @param evt
	 */
	private void callbackDefaultValName(ClosedCallBackEvent evt) {
		// The row is taken as the current showentry row at callback time, so it relies on the same
		// row still being current since the click.
		int rowIdx = this.getModel().getEntryCurrentRowIndex("showentry");
		Object returnVal = evt.getReturnData();
		String name = null;
		Object val = null;
		// With nothing returned, the row is left untouched.
		if(ObjectUtils.isEmpty(returnVal)) {
			return;
		}
		// 值通过文本框回调
		if (returnVal instanceof Map) {
			// A map comes from the text-entry page and carries the display name and stored value
			// separately.
			Map<String,Object> returnMap=(Map<String, Object>) returnVal;
			name=MapUtils.getString(returnMap, "defaultvalname");
			val=MapUtils.getObject(returnMap,"defaultval");
		}
		// 通过基础资料列表或单据列表回调
		else if (returnVal instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnVal;
			ListSelectedRow row = rows.get(0);
			// The display name and value are chosen in priority order. A bill number is used as
			// both name and value. Otherwise the name is paired with the primary key, and failing
			// that, the number is paired with the primary key. For example, a base-data row with
			// name Box and key 101 stores name Box and value 101.
			if (ObjectUtils.isNotEmpty(row.getBillNo())) {
				name = row.getBillNo();
				val = row.getBillNo();
			} else if (ObjectUtils.isNotEmpty(row.getName())) {
				name = row.getName();
				val = row.getPrimaryKeyValue();
			} else {
				name = row.getNumber();
				val = row.getPrimaryKeyValue();
			}
		}

		// A return value that is neither a map nor a selected-row collection writes null to both
		// fields.
		this.getModel().setValue("defaultvalname", name, rowIdx);
		this.getModel().setValue("defaultval", val, rowIdx);
	}

	/**
	 * 回调设置建单表单实体字段
	 * 
	 * @param evt
	 */
	private void callbackSrcFormField(ClosedCallBackEvent evt) {
		int rowIdx = this.getModel().getEntryCurrentRowIndex("showentry");
		JSONArray data = ColsTreeUtil.parseReturnData(evt);
		if (data == null || data.isEmpty()) {
			return;
		}

		JSONObject info = data.getJSONObject(0);
		String id = info.getString("id");
		String name = info.getString("text");
		this.getModel().setValue("fieldkey", id, rowIdx);
		this.getModel().setValue("fieldname", name, rowIdx);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change entry is read; its row index matters only for the entry fields
		// fieldname, entitytype and defaultvalname.
		int rowIdx = changeSet[0].getRowIndex();
		Object newValue = changeSet[0].getNewValue();
		Object oldValue = changeSet[0].getOldValue();
		switch (propertyName) {
		case "masteraction":
			changeAction(newValue, oldValue);
			break;
		case "entitytype":
			changeEntityType(newValue, oldValue, rowIdx);
			break;
		case "fieldname":
			changeSrcField(newValue, oldValue, rowIdx);
			break;
		case "defaultvalname":
			changeDefaultValName(newValue, oldValue, rowIdx);
			break;
		case "formtype":
			changeFormType(newValue, oldValue);
			break;
		case "balfieldname":
			changeBalFieldName(newValue,oldValue);
			break;
		default:
			break;
		}

	}
	
	private void changeAction(Object newValue, Object oldValue) {
		this.getModel().beginInit();
		// Changing the master action clears mapping, both balance fields and the other-form id,
		// then re-evaluates visibility, since the push-page check depends on the action.
		this.getModel().setValue("mappingcfg", null);
		this.getModel().setValue("balfieldname", null);
		this.getModel().setValue("balfieldkey", null);
		this.getModel().setValue("otherformid", null);
		this.getModel().endInit();
		this.getView().updateView("mappingcfg");
		this.getView().updateView("balfieldname");
		this.getView().updateView("balfieldkey");
		this.getView().updateView("otherformid");
		showControl();
	}
	
	private void changeFormType(Object newValue, Object oldValue) {
		this.getModel().beginInit();
		// Switching form type applies the same reset as changing the master action, because each
		// type shows a different set of these fields.
		this.getModel().setValue("mappingcfg", null);
		this.getModel().setValue("balfieldname", null);
		this.getModel().setValue("balfieldkey", null);
		this.getModel().setValue("otherformid", null);
		this.getModel().endInit();
		this.getView().updateView("mappingcfg");
		this.getView().updateView("balfieldname");
		this.getView().updateView("balfieldkey");
		this.getView().updateView("otherformid");
		showControl();
	}
	private void changeBalFieldName(Object newValue,Object oldValue) {
		this.getModel().beginInit();
		// Emptying the displayed balance name also clears its key. A non-empty name changes
		// nothing and only refreshes both controls.
		if (ObjectUtils.isEmpty(newValue)) {
			this.getModel().setValue("balfieldname", null);
			this.getModel().setValue("balfieldkey", null);
		}
		this.getModel().endInit();
		this.getView().updateView("balfieldname");
		this.getView().updateView("balfieldkey");
	}

	/**
	 * 清空默认值
	 * 
	 * @param newValue
	 * @param oldValue
	 * @param rowIdx
	 */
	private void changeDefaultValName(Object newValue, Object oldValue, int rowIdx) {
		// Clearing the displayed default name also clears the stored value, so no hidden value
		// outlives its label.
		if (ObjectUtils.isEmpty(newValue)) {
			this.getModel().beginInit();
			this.getModel().setValue("defaultvalname", null, rowIdx);
			this.getModel().setValue("defaultval", null, rowIdx);
			this.getModel().endInit();
			this.getView().updateView("showentry", rowIdx);
		}
	}

	/**
	 * 实体类型变化，清空字段并设置属性默认值
	 * 
	 * @param newValue
	 * @param oldValue
	 * @param rowIdx
	 */
	private void changeEntityType(Object newValue, Object oldValue, int rowIdx) {
		this.getModel().beginInit();
		this.getModel().setValue("fieldname", null, rowIdx);
		this.getModel().setValue("fieldkey", null, rowIdx);
		// A new entity type makes the row's field invalid. The field is cleared, the row is reset
		// to shown, editable and not required, and the default value is blanked to empty strings
		// rather than null.
		this.getModel().setValue("isshow", true, rowIdx);
		this.getModel().setValue("isedit", true, rowIdx);
		this.getModel().setValue("ismustinput", false, rowIdx);
		this.getModel().setValue("defaultval", "", rowIdx);
		this.getModel().setValue("defaultvalname", "", rowIdx);
		this.getModel().endInit();
		this.getView().updateView("showentry", rowIdx);
	}

	/**
	 * 源单字段变化，清空默认值
	 * 
	 * @param newValue
	 * @param oldValue
	 * @param rowIdx
	 */
	private void changeSrcField(Object newValue, Object oldValue, int rowIdx) {
		this.getModel().beginInit();
		// The key is cleared only when the name is emptied. The default value is cleared on any
		// field change because it belonged to the previous field.
		if (ObjectUtils.isEmpty(newValue)) {
			this.getModel().setValue("fieldkey", null, rowIdx);
		}
		this.getModel().setValue("defaultvalname", null, rowIdx);
		this.getModel().setValue("defaultval", null, rowIdx);
		this.getModel().endInit();
		this.getView().updateView("showentry", rowIdx);
	}

}
