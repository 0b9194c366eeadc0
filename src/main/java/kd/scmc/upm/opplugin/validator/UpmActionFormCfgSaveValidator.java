/*
 * Validates action-form configuration records before save, running a head check and then an entry
 * check on each entity; neither check returns early, so one record can collect several errors. The
 * head check depends on formtype: a create-bill form needs a mapping config and a balance field
 * name, other_form needs an other form id, and a push form needs a master action that has a
 * conversion rule. The entry check confirms that each display row's field key exists on that row's
 * entity type. It is skipped when there is no master action, or when a push form's action opens
 * the push page. notEmpty builds its messages from the field's localized display name.
 */
package kd.scmc.upm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.upm.business.actionform.ActionFormCfgHelper;

import org.apache.commons.lang3.ObjectUtils;

public class UpmActionFormCfgSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] entities = this.getDataEntities();
		// Both checks run for every entity whatever the other one reported, so all problems on a
		// record are listed together.
		for(ExtendedDataEntity entity:entities) {
			// 单据头字段非空校验
			this.validateHead(entity);
			
			// 明细字段校验
			this.validateEntry(entity);
		}
			
	}
	
	private void validateHead(ExtendedDataEntity entity) {
		DynamicObject data = entity.getDataEntity();
		
		String formType = data.getString("formtype");
		// A formtype that matches none of the three branches passes the head check with no error.
		if("upm_createbillactionform".equals(formType)){
			
		    Object mappingCfgId = data.get("mappingcfg"); // 映射配置
			Object balFieldName = data.get("balfieldname"); // 余额字段名
			
			// 映射配置不能为空
			if(ObjectUtils.isEmpty(mappingCfgId))
				this.notEmpty("mappingcfg", entity);
			
			// 余额存储字段名不能为空
			if(ObjectUtils.isEmpty(balFieldName))
				this.notEmpty("balfieldname", entity);
				
		}else if("other_form".equals(formType)){
			
			String otherFormId = data.getString("otherformid"); // 特殊表单id
			
			// 特殊表单id不能为空
			if(StringUtils.isBlank(otherFormId))
				this.notEmpty("otherformid", entity);
			
		}else if("upm_pushactionform".equals(formType)) { 
			DynamicObject actionDym = data.getDynamicObject("masteraction");// 当前动作
			// 主档动作需有对应的转换规则
			DynamicObject botpRule = null == actionDym ? null : ActionFormCfgHelper.getBotpRule((Long)actionDym.getPkValue());
			// A push form is only accepted when the master action has a conversion rule from
			// ActionFormCfgHelper; without a master action there is none.
			if(null==botpRule)
				this.addErrorMessage(entity, ResManager.loadKDString("主档动作与表单类型不匹配。", "UpmActionFormCfgSaveValidator_2","scmc-upm-form"));
		}
		
	}
	
	/**
	 * The message is the field's display name in the current locale followed by the localized
	 * "cannot be empty" text.
	 */
	private void notEmpty(String field,ExtendedDataEntity entity) {
        DynamicObject data = entity.getDataEntity();
		BillEntityType billEntityType = (BillEntityType) data.getDataEntityType();
		IDataEntityProperty property = billEntityType.findProperty(field);
		String fieldName = property.getDisplayName().getLocaleValue();
		this.addErrorMessage(entity, fieldName+ResManager.loadKDString("不能为空。", "UpmActionFormCfgSaveValidator_1","scmc-upm-form"));
	}
	
	// 校验从表-显示字段标识是否在单据中实际存在
	private void validateEntry(ExtendedDataEntity entity) {
		DynamicObject data = entity.getDataEntity();
		DynamicObject actionDym = data.getDynamicObject("masteraction");// 当前动作
		// Without a master action no display rows are required or checked, whatever the form type.
		if(null==actionDym)
			return;
		
		// 是否打开下推页面
		Long actionId = (Long) actionDym.getPkValue();
		boolean isOpenPushPage = ActionFormCfgHelper.isOpenPushPage(actionId);
		
		String formType = data.getString("formtype");
		// A push form whose action opens the push page needs no display entry, so its rows are
		// neither required nor checked.
		if("upm_pushactionform".equals(formType) && isOpenPushPage)
			return;
		
		DynamicObjectCollection entryRows = data.getDynamicObjectCollection("showentry");
		// other_form may be saved with no display rows, but every other form type must have at
		// least one.
		if(ObjectUtils.isEmpty(entryRows) && !"other_form".equals(formType)) {
			this.notEmpty("showentry", entity);
			return;
		}
		
		for (int rowIdx = 0; rowIdx < entryRows.size(); rowIdx++) {
			DynamicObject entryRow = entryRows.get(rowIdx);
			
			DynamicObject entityTypeDym = entryRow.getDynamicObject("entitytype");
			// Rows without an entity type are skipped, because there is no metadata to look the
			// key up in.
			if(null==entityTypeDym)
				continue;
			
			// 当前流水的实体类型
			BillEntityType billEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(entityTypeDym.getString("number"));
			// 实体中字段是否存在
			String fieldKey = entryRow.getString("fieldkey");
	        billEntityType.findProperty(fieldKey);
			// A blank field key is accepted; only a non-blank key that is missing from the entity
			// type is reported, with a 1-based row number, so rowIdx 2 appears as row 3.
			if(StringUtils.isNotBlank(fieldKey) && null==billEntityType.findProperty(fieldKey)) {
				this.addErrorMessage(entity,String.format(ResManager.loadKDString("第%s行字段标识不存在。", "UpmActionFormCfgSaveValidator_0","scmc-upm-form"),rowIdx+1));
			}		
		}
	}
}
