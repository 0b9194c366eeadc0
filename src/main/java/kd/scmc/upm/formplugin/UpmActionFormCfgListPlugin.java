/*
 * On list export, each configuration's show-entry rows have their stored default-value id
 * converted to a number. The number is written to defaultvalnumber and the id column is blanked.
 * Two caches, one for entity types and one for entity/field pairs, are created once per export and
 * passed to every conversion.
 */
package kd.scmc.upm.formplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scmc.upm.business.UpmImportIdAndNumberConvertHelper;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.StringUtils;

/**
 * 建单表单配置列表插件，导出时将默认值id转换为编码
 */
public class UpmActionFormCfgListPlugin extends AbstractListPlugin {

	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		// key:实体 value:实体对应实体类
		Map<String,BillEntityType> entityTypeCache = new HashMap<String, BillEntityType>(4);
		// key:实体编码 key:fieldKey value:fieldKeyName
		MultiKeyMap<String,String> keyCache=new MultiKeyMap<String,String>();
		DynamicObject[] queryValues = e.getQueryValues();
		List<DynamicObject> billList = Arrays.stream(queryValues).collect(Collectors.toList());
		for (DynamicObject bill : billList) {
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("showentry");
			for (DynamicObject row : rows) {
				// id和值互斥，所以判断值不为空或空字符串就是基础资料或者单据编号类型
				String defaultValId = row.getString("defaultval");
				// 默认值为空则跳过
				if (StringUtils.isBlank(defaultValId)) {
					continue;
				}
				DynamicObject entityTypeDym = row.getDynamicObject("entitytype");
				// Every row with a default value is expected to have an entity type; its number
				// and the field key select how the id is converted.
				String entityType = entityTypeDym.getString("number");
				String fieldKey = row.getString("fieldkey");
				String defaultValNumber = UpmImportIdAndNumberConvertHelper.convertId2Number(entityTypeCache,keyCache,
						entityType, fieldKey, defaultValId);
				row.set("defaultvalnumber", defaultValNumber);
				// The id is blanked after conversion, so the exported row carries only the number.
				row.set("defaultval", "");
			}
		}
		DynamicObject[] dynamicObjects = billList.toArray(new DynamicObject[0]);
		// The rewritten rows replace the original query values, with custom order turned on.
		e.setCustomOrder(true);
		e.setQueryValues(dynamicObjects);
	}

}
