/*
 * Before batch-imported action form configurations are saved, each bill's showentry rows get their
 * default value codes turned into ids. Empty bills are dropped. A code that cannot be resolved
 * logs a failure and drops the whole bill.
 */
package kd.scmc.upm.opplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.scmc.upm.business.UpmImportIdAndNumberConvertHelper;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.StringUtils;

public class UpmActionFormCfgBatchImportOp extends BatchImportPlugin {

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		// Both caches are shared by all bills in the batch, so repeated entity types and codes are
		// looked up once.
		Map<String, BillEntityType> entityTypeCache = new HashMap<>(4);
		MultiKeyMap<String, String> keyCache = new MultiKeyMap<>();
		Iterator<ImportBillData> it = billdatas.iterator();
		// 校验
		while (it.hasNext()) {
			ImportBillData bill = it.next();
			int index = bill.getStartIndex();
			JSONObject data = bill.getData();
			if (ObjectUtils.isEmpty(data)) {
				it.remove();
				continue;
			}
			// 转换表格字段的默认值
			JSONArray showEntryRows = data.getJSONArray("showentry");
			Iterator<Object> rowIt = showEntryRows.iterator();
			// i counts showentry rows so that failures point at the sheet row: a bill starting at
			// row 10 failing on its third row (i = 2) logs at row 12.
			int i = 0;
			while (rowIt.hasNext()) {
				JSONObject showEntryRow = (JSONObject) rowIt.next();
				JSONObject entityTypeJson = showEntryRow.getJSONObject("entitytype");
				String entityType = entityTypeJson.getString("number");
				String fieldKey = showEntryRow.getString("fieldkey");
				String fieldName = showEntryRow.getString("fieldname");
				String defaultValNumber = showEntryRow.getString("defaultvalnumber");
				// A blank code clears both the default name and id, so no stale default survives
				// the import.
				if (StringUtils.isBlank(defaultValNumber)) {
					showEntryRow.put("defaultvalname", null);
					showEntryRow.put("defaultval", null);
				} else {
					String defaultValId = UpmImportIdAndNumberConvertHelper.convertNumber2Id(entityTypeCache, keyCache,
							entityType, fieldKey, defaultValNumber);
					if (StringUtils.isBlank(defaultValId)) {
						logger.log(index + i, ResManager.loadKDString(
										"动作界面字段配置【{0}】默认值（编码）转换默认值（id）失败。",
										"UpmActionFormCfgBatchImportOp_1",
										"scmc-upm-form", new Object[]{fieldName}))
								.fail();
						// Removing the bill keeps it out of the save; break skips its remaining
						// rows because nothing of this bill will be saved.
						it.remove();
						break;
					}
					showEntryRow.put("defaultval", defaultValId);
				}
				i++;
			}
		}
	}

}
