/*
 * Answers which roles a user holds and what each role grants: organisations, materialmodid ids and
 * actions. Role ids come from cached upm_userrole rows whose role is enabled, and each grant list
 * is read from its own cached role table filtered by those ids. A null or zero user id falls back
 * to the current user, and a null or zero role id gives an empty list. isExist answers the
 * organisation check with one SQL join.
 */
package kd.scmc.upm.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class RoleDataIsolationHelper {

    public static List<Long> getUserRoleList() {
        return getUserRoleList(null);
    }

    /**
     * Only roles whose enable value is the string "1" are kept. The list is not deduplicated, and
     * every row must reference a role or the stream fails.
     */
    public static List<Long> getUserRoleList(Long userId) {
        if(userId == null || userId == 0){
            userId = UserServiceHelper.getCurrentUserId();
        }
        QFilter qfilter = new QFilter("userid", "=", userId);
        Map<Object, DynamicObject> userRoleMap = BusinessDataServiceHelper.
                loadFromCache("upm_userrole", qfilter.toArray());
        return userRoleMap.values().stream().filter(row ->
                row.getDynamicObject("roleid").getString("enable").equals("1")).
                map(v -> (Long) v.getDynamicObject("roleid").getPkValue())
                .collect(Collectors.toList());
    }

    /**
     * Combines the enabled-role lookup of getUserRoleList with the upm_roleorg lookup, in a single
     * pass, for the given or current user.
     */
    public static List<Long> getUserRoleOrgList(Long userId) {

        if(userId == null || userId == 0){
            userId = UserServiceHelper.getCurrentUserId();
        }
        QFilter roleQFilter = new QFilter("userid", "=", userId);
        Map<Object, DynamicObject> userRoleMap = BusinessDataServiceHelper.
                loadFromCache("upm_userrole", roleQFilter.toArray());
        List<Long> roleIdList = userRoleMap.values().stream().filter(row ->
                row.getDynamicObject("roleid").getString("enable").equals("1")).
                map(v -> (Long) v.getDynamicObject("roleid").getPkValue())
                .collect(Collectors.toList());
        QFilter orgQFilter = new QFilter("roleid", "in", roleIdList);
        Map<Object, DynamicObject> roleOrgMap = BusinessDataServiceHelper.
                loadFromCache("upm_roleorg", orgQFilter.toArray());
        // Each role-org row gives one entry, so an organisation shared by two roles appears twice.
        return roleOrgMap.values().stream()
                .map(v -> (Long) v.getDynamicObject("orgid").getPkValue())
                .collect(Collectors.toList());
    }

    public static List<Long> getRoleOrgList(List<Long> roleIdList) {

        // A null or empty role list returns a new empty list without querying.
        if (roleIdList!=null && roleIdList.size()>0){
            QFilter orgQFilter = new QFilter("roleid", "in", roleIdList);
            Map<Object, DynamicObject> roleOrgMap = BusinessDataServiceHelper.
                    loadFromCache("upm_roleorg", orgQFilter.toArray());
            return roleOrgMap.values().stream()
                    .map(v -> (Long) v.getDynamicObject("orgid").getPkValue())
                    .collect(Collectors.toList());
        }

        return new ArrayList<>(16);
    }

    /**
     * Wraps a single role id and defers to the list version, so a null or zero id gives an empty
     * list.
     */
    public static List<Long> getRoleOrgList(Long roleId) {
        List<Long> roleIdList = new ArrayList<>(16);
        if (roleId == null || roleId == 0){
            return roleIdList;
        }
        roleIdList.add(roleId);
        return getRoleOrgList(roleIdList);
    }

    /**
     * Returns the id of the materialmodid reference on each upm_rolematerial row for the given
     * roles, keeping duplicates.
     */
    public static List<Long> getRoleVehicleList(List<Long> roleIdList) {

        if (roleIdList!=null && roleIdList.size()>0){
            QFilter roleQFilter = new QFilter("roleid", "in", roleIdList);
            Map<Object, DynamicObject> roleMaterialMap = BusinessDataServiceHelper.
                    loadFromCache("upm_rolematerial", roleQFilter.toArray());
            return roleMaterialMap.values().stream()
                    .map(v -> v.getDynamicObject("materialmodid").getLong("id"))
                    .collect(Collectors.toList());
        }

        return new ArrayList<>(16);
    }

    /**
     * Returns the id of the actionid reference on each upm_roleaction row for the given roles,
     * keeping duplicates.
     */
    public static List<Long> getRoleActionList(List<Long> roleIdList) {

        if (roleIdList!=null && roleIdList.size()>0){
            QFilter roleQFilter = new QFilter("roleid", "in", roleIdList);
            Map<Object, DynamicObject> roleActionMap = BusinessDataServiceHelper.
                    loadFromCache("upm_roleaction", roleQFilter.toArray());
            return roleActionMap.values().stream()
                    .map(v -> v.getDynamicObject("actionid").getLong("id"))
                    .collect(Collectors.toList());
        }

        return new ArrayList<>(16);
    }

    public static List<Long> getRoleVehicleList(Long roleId) {

        if (roleId == null || roleId == 0){
            return new ArrayList<>(16);
        }
        List<Long> roleList = new ArrayList<>(16);
        roleList.add(roleId);
        return getRoleVehicleList(roleList);
    }

    /**
     * Uses the current user's enabled roles, and gives an empty list when the user has none.
     */
    public static List<Long> getUserRoleVehicleList() {
        return getRoleVehicleList(getUserRoleList());
    }

    /**
     * True when at least one of the current user's roles in t_upm_userrole is linked to orgId in
     * t_upm_roleorg. Both values are bound as parameters, and try-with-resources closes the
     * DataSet.
     */
    public static boolean isExist(long orgId) {
        String defineSql="select u.froleid id from t_upm_userrole u join t_upm_roleorg r on  u.froleid = r.froleid where  u.fuserid=?  and  r.forgid=?";
        try(DataSet rows = DB.queryDataSet("UserRoleAuthorityHelper", DBRoute.of("scm"),defineSql , new Object[]{UserServiceHelper.getCurrentUserId(),orgId})) {
            if (rows.count("id", false) >= 1) {
                return true;
            }
        }
        return false;
    }
}
