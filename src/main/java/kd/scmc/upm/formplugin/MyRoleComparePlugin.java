/*
 * Filter-constant parser that limits a query to the current user's roles. It loads the user's
 * upm_userrole rows, collects their role ids and returns a "roleid in" filter. When the user has
 * no roles it returns a fixed condition instead.
 */
package kd.scmc.upm.formplugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.AbstractFilterContantParser;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 我的角色，权限查询
 */
public class MyRoleComparePlugin extends AbstractFilterContantParser {
    /**
     * A fixed 1 = 2 condition, returned when the current user has no role rows.
     */
    public static final QFilter EMPTY = new QFilter("1", "=", 2);

    @Override
    protected QFilter getQFilter(FilterContantParserArgs filterContantParserArgs) {
        // The lookup is keyed on the user id from the current request context.
        QFilter qfilter = new QFilter("userid", QCP.equals, RequestContext.get().getCurrUserId());

        // Rows are loaded through the cache, with only roleid selected.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("upm_userrole",
                "roleid", qfilter.toArray());
        // A null or empty map gives the fixed EMPTY filter instead of an "in" over an empty set.
        if (ObjectUtils.isEmpty(dynamicObjectMap)) {
            return EMPTY;
        }
        Set<Object> roleIdSet = new HashSet<>(dynamicObjectMap.size());
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            // Role ids go into a set, so two user-role rows pointing to the same role give one id.
            Long roleId = entry.getValue().getDynamicObject("roleid").getLong("id");
            roleIdSet.add(roleId);
        }
        filterContantParserArgs.getFieldName();
        // The filter always targets the "roleid" field.
        return new QFilter("roleid", QCP.in, roleIdSet);
    }

    @Override
    protected String getScriptFilter(FilterContantParserArgs filterContantParserArgs) {
        // Only a QFilter is supplied; no script filter is produced.
        return null;
    }

}
