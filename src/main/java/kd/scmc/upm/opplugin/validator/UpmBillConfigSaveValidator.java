/*
 * Checks master-file bill configuration rules before save. When a record has iscreate set, the
 * helper must resolve both a material column mapping and an organization column mapping. Then the
 * master-file and track mapping entries go through one shared method, which takes the entry key
 * and column names as parameters. Rows whose source type is a source-bill field must name a source
 * bill column, and each row's target field must exist on upm_masterfile or upm_movetrack. Errors
 * accumulate on the entity rather than stopping the check.
 */
package kd.scmc.upm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.upm.business.MasterfileBillConfigHelper;

/**
 * 配置规则源单类型校验
 *
 */
public class UpmBillConfigSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		//源单类型进行校验
		ExtendedDataEntity[] entities = this.getDataEntities();
		for (ExtendedDataEntity entity : entities) {
			//表头创建主档的校验
			DynamicObject cfg = entity.getDataEntity();
			Boolean iscreate = cfg.getBoolean("iscreate");
			if(iscreate) {
				String materialCol = MasterfileBillConfigHelper.getMaterialCol(cfg);
				String orgCol = MasterfileBillConfigHelper.getOrgCol(cfg);
				// The helper returns null when no mapping is found, and each missing mapping adds
				// its own message, so a record can get both.
				if(materialCol == null){
					this.addErrorMessage(entity,ResManager.loadKDString("创建主档的单据必须配置物料字段的映射。", "UpmBillConfigSaveValidator_0","scmc-upm-form"));
				}
				if(orgCol == null){
					this.addErrorMessage(entity,ResManager.loadKDString("创建主档的单据必须配置组织字段的映射。", "UpmBillConfigSaveValidator_1","scmc-upm-form"));
				}
			}
			//校验来源类型
			this.validEntrySrctype(entity, "mainfentry", "mainfsrctype", "mainfsrcbillcol");
			this.validEntrySrctype(entity, "trackentry", "tracksrctype", "tracksrcbillcol");
		}

	}

	//校验来源类型
	private void validEntrySrctype(ExtendedDataEntity entity,String entrykey,String srctypeCol,String srcbillCol) {
		DynamicObject cfg = entity.getDataEntity();
		DynamicObjectCollection entries = cfg.getDynamicObjectCollection(entrykey);
		for (DynamicObject entry : entries) {
			// seq is the row's stored sequence number, and the messages use it instead of the loop
			// position.
			Integer seq = entry.getInt("seq");
			String srctype = entry.getString(srctypeCol);
			// Only source type "A" needs a source bill column; rows with any other type skip this
			// check.
			if("A".equals(srctype)) {
				String srcbillVal = entry.getString(srcbillCol);
				if(StringUtils.isBlank(srcbillVal)) {
					if("mainfentry".equals(entrykey)) {
						this.addErrorMessage(entity, 
							String.format(ResManager.loadKDString("主档字段映射行%d 来源取值类型为源单字段时来源单据字段不能为空。", "UpmBillConfigSaveValidator_2","scmc-upm-form"), seq));
					}else if("trackentry".equals(entrykey)) {
						this.addErrorMessage(entity, 
							String.format(ResManager.loadKDString("轨迹字段映射行%d 来源取值类型为源单字段时来源单据字段不能为空。", "UpmBillConfigSaveValidator_3","scmc-upm-form"), seq));
					}
				}
			}
			
			if("mainfentry".equals(entrykey)) {
				String field = entry.getString("mainfcol");
				// The target field fails when it is blank or when the upm_masterfile metadata has
				// no property with that key.
				if(StringUtils.isBlank(field) || (null == MetadataServiceHelper.getDataEntityType("upm_masterfile").findProperty(field))){
					this.addErrorMessage(entity, ResManager.loadKDString("主档字段映射行{0} 主档实体标识不存在。", "UpmBillConfigSaveValidator_4","scmc-upm-form", seq));	
				}
			}else if ("trackentry".equals(entrykey)) {
				String field = entry.getString("trackcol");
				// The same rule applies to track rows, checked against the upm_movetrack metadata.
				if(StringUtils.isBlank(field) || (null == MetadataServiceHelper.getDataEntityType("upm_movetrack").findProperty(field))){
					this.addErrorMessage(entity, ResManager.loadKDString("轨迹字段映射行{0} 轨迹实体标识不存在。", "UpmBillConfigSaveValidator_5","scmc-upm-form", seq));		 
				}
			}
			
		}
	}
}
