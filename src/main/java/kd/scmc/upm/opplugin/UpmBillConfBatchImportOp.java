/*
 * Before batch-imported bill update configurations are saved, default value codes in two entries
 * are resolved to ids. These are the master-file field mapping (mainfentry) and the track field
 * mapping (trackentry). Empty bills are dropped at once. A failed conversion in either entry logs
 * an error against that row and marks the bill, which is removed from the batch after both entries
 * have been visited. Code and id lookups share one set of caches across all bills.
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

public class UpmBillConfBatchImportOp extends BatchImportPlugin {

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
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
			// delRow carries a failure from the master-file loop into the track loop and the final
			// removal, since the bill is only removed once both loops are done.
			boolean delRow = false;
			JSONArray masterfileRows = data.getJSONArray("mainfentry");
			Iterator<Object> masterfileIt = masterfileRows.iterator();
			// i resets per entry, so logged rows count from the bill's start row within each
			// entry: a failure on the second track row of a bill starting at row 5 logs at row 6.
			int i = 0;
			while (masterfileIt.hasNext()) {
				JSONObject row = (JSONObject) masterfileIt.next();
				String fieldKey = row.getString("mainfcol");
				String fieldName = row.getString("mainfcolno");
				String defaultValNumber = row.getString("mainfdefvalnumber");
				// Blank codes clear both the default value and its id fields for the row.
				if (StringUtils.isBlank(defaultValNumber)) {
					row.put("mainfdefval", null);
					row.put("mainfdefvalid", null);
				} else {
					// Codes are resolved against upm_masterfile fields here, upm_movetrack fields for trackentry.
					String defaultValId = UpmImportIdAndNumberConvertHelper.convertNumber2Id(entityTypeCache, keyCache,
							"upm_masterfile", fieldKey, defaultValNumber);
					if (StringUtils.isBlank(defaultValId)) {
						logger.log(index + i,
										ResManager.loadKDString(
												"单件更新配置主档字段映射【{0}】默认值（编码）转换默认值（id）失败。",
												"UpmBillConfBatchImportOp_1",
												"scmc-upm-form", new Object[]{fieldName}))
								.fail();
						delRow = true;
						// One failed row is enough to reject the bill, so the remaining
						// master-file rows are not converted.
						break;
					}
					row.put("mainfdefvalid", defaultValId);
				}
				i++;
			}
			JSONArray trackRows = data.getJSONArray("trackentry");
			Iterator<Object> trackRowIt = trackRows.iterator();
			i = 0;
			// When a master-file row already failed, the track entry is not examined, so only the
			// first failure per bill is logged.
			while (!delRow && trackRowIt.hasNext()) {
				JSONObject row = (JSONObject) trackRowIt.next();
				String fieldKey = row.getString("trackcol");
				String fieldName = row.getString("trackcolno");
				String defaultValNumber = row.getString("trackdefvalnumber");
				if (StringUtils.isBlank(defaultValNumber)) {
					row.put("trackdefval", null);
					row.put("trackdefvalid", null);
				} else {
					String defaultValId = UpmImportIdAndNumberConvertHelper.convertNumber2Id(entityTypeCache, keyCache,
							"upm_movetrack", fieldKey, defaultValNumber);
					if (StringUtils.isBlank(defaultValId)) {
						logger.log(index + i,
										ResManager.loadKDString(
												"单件更新配置轨迹字段映射【{0}】"
														+ "默认值（编码）转换默认值（id）失败。",
												"UpmBillConfBatchImportOp_2",
												"scmc-upm-form", new Object[]{fieldName}))
								.fail();
						delRow = true;
						break;
					}
					row.put("trackdefvalid", defaultValId);
				}
				i++;
			}
			// The outer iterator removes the bill here, after the inner loops are done with its
			// data.
			if (delRow) {
				it.remove();
			}

		}
	}

}
