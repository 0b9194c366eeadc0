// Stand-in of the host platform: base data control. The stand-in shares all base data with
// every org; a company's accounting info is its base currency.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("1", "=", 1L);
    }

    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject company = Store.get().loadRef("bos_org", companyId);
        if (company != null && company.getLong("basecurrency") != 0L) {
            info.put("baseCurrencyID", company.getLong("basecurrency"));
        }
        return info;
    }
}
