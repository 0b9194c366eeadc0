// Stand-in of the host platform: the org structure; in the stand-in every org is its own company.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgUnitServiceHelper {

    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean checkBizUnit) {
        DynamicObject org = Store.get().loadRef("bos_org", orgId);
        if (org == null) {
            return null;
        }
        Map<String, Object> company = new HashMap<>();
        company.put("id", org.getPkValue());
        company.put("number", org.getString("number"));
        company.put("name", org.getString("name"));
        return company;
    }
}
