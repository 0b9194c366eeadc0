/*
 * Checks before save that a role record has both a number and a name. When both are blank it adds
 * one combined message; otherwise it adds one message for each field that is blank.
 */
package kd.scmc.upm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 保存校验
 *
 */
public class UpmRoleSaveValidator extends AbstractValidator {

	/**
	 * 单据必录校验
	 */
	@Override
	public void validate() {
		ExtendedDataEntity[] entities = this.getDataEntities();
		for (ExtendedDataEntity entity : entities) {
			//必填字段校验
			this.mustValidate(entity);
		}
	}
	
	/**
	 * 必录校验
	 */
	private void mustValidate(ExtendedDataEntity entity) {
		DynamicObject data = entity.getDataEntity();
		//编码
		String number = data.getString("number");
		//名称
		String name = data.getString("name");
		// The combined message replaces the two single ones, so a record gets either one combined
		// error or up to one error per field, never all three.
		if(StringUtils.isBlank(number) && StringUtils.isBlank(name)) {
			this.addErrorMessage(entity, 
					ResManager.loadKDString("请按要求填写“编码”、“名称”。", "UpmRoleSaveValidator_0","scmc-upm-form"));
		}else {
			if(StringUtils.isBlank(number)) {
				this.addErrorMessage(entity, 
						ResManager.loadKDString("请按要求填写“编码”。", "UpmRoleSaveValidator_1","scmc-upm-form"));
			}
			if(StringUtils.isBlank(name)) {
				this.addErrorMessage(entity, 
						ResManager.loadKDString("请按要求填写“名称”。", "UpmRoleSaveValidator_2","scmc-upm-form"));
			}
		}
	}
}
