/*
 * Rewrites exported bill-config rows so that stored default-value ids become numbers before the
 * export is written. afterQueryOfExport walks each bill's mainfentry and trackentry rows and
 * passes them to two converters, with entity keys upm_masterfile and upm_movetrack. Each converter
 * skips rows with a blank id, asks UpmImportIdAndNumberConvertHelper for the number, stores it and
 * blanks the id. The two caches are created once per export call and shared by every row in that
 * call.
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
 * 说明：为了导出的时候，“默认值取值历史单据number”和“追溯类型来源单据number”数据准备的。导出的时候将“默认值取值历史单据id”和
 * “追溯类型来源单据id”的id转换成number
 */
public class UpmBillConfigListPlugin extends AbstractListPlugin
{
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e)
    {
        // Both maps go to every convertId2Number call in this export, so the helper can reuse
        // lookups across rows; nothing is kept between exports.
        Map<String, BillEntityType> entityTypeCache = new HashMap<>(4);
        MultiKeyMap<String, String> keyCache = new MultiKeyMap<>();
        DynamicObject[] queryValues = e.getQueryValues();
        // The rows are changed in place, so the array set back below holds the same bill objects
        // in their original order.
        List<DynamicObject> billList = Arrays.stream(queryValues).collect(Collectors.toList());
        for (DynamicObject bill : billList)
        {
            // 维护单据分录
            DynamicObjectCollection masterfileRows = bill.getDynamicObjectCollection("mainfentry");
            for (DynamicObject masterfileRow : masterfileRows)
            {
                this.convertMasterFileDefaultValId2Number(entityTypeCache, keyCache, "upm_masterfile",
                    masterfileRow);
            }
            // 追溯单据分录
            DynamicObjectCollection trackEntryRows = bill.getDynamicObjectCollection("trackentry");
            for (DynamicObject trackEntryRow : trackEntryRows)
            {
                this.convertTrackerDefaultValId2Number(entityTypeCache, keyCache, "upm_movetrack", trackEntryRow);
            }
        }
        DynamicObject[] dynamicObjects = billList.toArray(new DynamicObject[0]);
        e.setCustomOrder(true);
        e.setQueryValues(dynamicObjects);
    }

    /**
     * row 一条维护单据分录，entityType :单据实体标示 ；DEFAULTVALID字段使用
     * 
     * @param entityTypeCache 存放 单据实体
     * @param keyCache 存放key
     */
    private void convertMasterFileDefaultValId2Number(Map<String, BillEntityType> entityTypeCache,
        MultiKeyMap<String, String> keyCache, String entityType, DynamicObject row)
    {
        String defaultValId = row.getString("mainfdefvalid");
        // A null, empty or whitespace id leaves the row exactly as queried.
        if (StringUtils.isBlank(defaultValId))
        {
            return;
        }
        // 字段标识，defaultValId 单据id
        String fieldKey = row.getString("mainfcol");
        // The row's mainfcol value goes to the helper as the field key, together with the entity
        // key chosen by the caller.
        String defaultValNumber =
            UpmImportIdAndNumberConvertHelper.convertId2Number(entityTypeCache, keyCache, entityType, fieldKey,
                defaultValId);
        row.set("mainfdefvalnumber", defaultValNumber);
        // 需要把id清掉
        row.set("mainfdefvalid", "");
    }

    /**
     * row 一条追溯单据分录，entityType :单据实体标示 ；trackdefvalid字段使用
     * 
     * @param entityTypeCache 存放 单据实体
     * @param keyCache 存放key
     */
    private void convertTrackerDefaultValId2Number(Map<String, BillEntityType> entityTypeCache,
        MultiKeyMap<String, String> keyCache, String entityType, DynamicObject row)
    {
        String defaultValId = row.getString("trackdefvalid");
        // As above, a blank trackdefvalid leaves the row unchanged.
        if (StringUtils.isBlank(defaultValId))
        {
            return;
        }
        // 字段标识，defaultValId 单据id
        String fieldKey = row.getString("trackcol");

        // The field key here comes from trackcol, and the entity key is upm_movetrack.
        String defaultValNumber =
            UpmImportIdAndNumberConvertHelper.convertId2Number(entityTypeCache, keyCache, entityType, fieldKey,
                defaultValId);
        row.set("trackdefvalnumber", defaultValNumber);
        // 需要把id清掉
        row.set("trackdefvalid", "");
    }
}
