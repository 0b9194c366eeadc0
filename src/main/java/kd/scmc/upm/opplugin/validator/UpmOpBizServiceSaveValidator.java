/*
 * Checks the required fields of a master-file action before save, according to its actiontype. A
 * blank action type skips every check. All candidate values are read first, and then a switch
 * decides which of them must be present. PUSH needs a source object, a conversion rule and a
 * post-push status; BIZOP needs a source object and an operation; SERVICE needs a microservice;
 * PRINT needs a source object, a print template and a print language. An action type that matches
 * no case adds no error.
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
public class UpmOpBizServiceSaveValidator extends AbstractValidator {

	/**
	 * 主档动作的必录字段校验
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
		//操作来源
		String actType = data.getString("actiontype");
		if(StringUtils.isBlank(actType)) {
			return;
		}

        // Every field is read before the switch, so each case only tests for null or blank; values
        // the chosen case does not need are ignored.
        DynamicObject srcObj = data.getDynamicObject("srcobj");
        DynamicObject rule = data.getDynamicObject("botprule");
        DynamicObject mservice = data.getDynamicObject("mservice");
        DynamicObject printTemp = data.getDynamicObject("printtemplate");
        String pushStatus = data.getString("pushstatus");
        String printLang = data.getString("printlang");
        String op = data.getString("op");
		// A switch on a String matches exactly and is case-sensitive, so "push" would fall through
		// with no checks.
		switch(actType) {
		//下推操作：来源实体、规则、后状态
		case "PUSH":{
			//来源实体不能为空
			if(srcObj == null) {
				// Each missing field adds its own message, so one PUSH record can receive up to
				// three errors.
				this.addErrorMessage(entity, 
						ResManager.loadKDString("来源实体不能为空。", "UpmOpBizServiceSaveValidator_0","scmc-upm-form"));
			}
			//转换规则不能为空
			if(rule == null) {
				this.addErrorMessage(entity, 
						ResManager.loadKDString("转换规则不能为空。", "UpmOpBizServiceSaveValidator_1","scmc-upm-form"));
			}
			//下推后状态不能为空
			if(StringUtils.isBlank(pushStatus)) {
				this.addErrorMessage(entity, 
						ResManager.loadKDString("下推后状态不能为空。", "UpmOpBizServiceSaveValidator_4","scmc-upm-form"));
			};
			break;
		}
		//业务操作：来源实体、操作
		case "BIZOP":{
			//来源实体不能为空
			if(srcObj == null) {
				this.addErrorMessage(entity, 
						ResManager.loadKDString("来源实体不能为空。", "UpmOpBizServiceSaveValidator_0","scmc-upm-form"));
			}
			//操作不能为空
			if(StringUtils.isBlank(op)) {
				this.addErrorMessage(entity, 
						ResManager.loadKDString("操作不能为空。", "UpmOpBizServiceSaveValidator_2","scmc-upm-form"));
			};
			break;
		}
		//业务服务：微服务
		case "SERVICE":{
			//微服务不能为空
			if(mservice == null) {
				this.addErrorMessage(entity, 
						ResManager.loadKDString("微服务不能为空。", "UpmOpBizServiceSaveValidator_3","scmc-upm-form"));
			}
			break;
		}
		//打印：来源实体、打印模板、打印语言
		case "PRINT":{
			//来源实体不能为空
			if(srcObj == null) {
				this.addErrorMessage(entity, 
						ResManager.loadKDString("来源实体不能为空。", "UpmOpBizServiceSaveValidator_0","scmc-upm-form"));
			}
			//打印模板不能为空
			if(printTemp == null) {
				this.addErrorMessage(entity, 
						ResManager.loadKDString("打印模板不能为空。", "UpmOpBizServiceSaveValidator_5","scmc-upm-form"));
			}
			//打印语言不能为空
			if(StringUtils.isBlank(printLang)) {
				this.addErrorMessage(entity, 
						ResManager.loadKDString("打印语言不能为空。", "UpmOpBizServiceSaveValidator_6","scmc-upm-form"));
			}
			break;
		}
		}
	}
}
