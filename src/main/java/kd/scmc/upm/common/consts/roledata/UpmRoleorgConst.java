/*
 * Constants for the role-to-organization link entity: a backend form key, the entity id and its
 * property keys.
 */
package kd.scmc.upm.common.consts.roledata;

/**
 * Holds only string constants.
 */
public class UpmRoleorgConst {
    // +++++扁平化方案常量开始
    /**
     * 单据标识（后台）
     */
    public static final String UPM_ADDROLEORG = "upm_addroleorg";
    /**
     * 实体ID
     */
    public static final String DT = "upm_roleorg";

    /**
     * 属性：主键
     */
    public static final String ID = "id";

    /**
     * 属性：角色ID
     */
    public static final String ROLEID = "roleid";

    /**
     * 属性：组织单元ID
     */
    public static final String ORGID = "orgid";

    /**
     * Yields "roleid, orgid", without the primary key.
     */
    public static final String AllProperty =
            ROLEID /* 角色ID */
                    + ", " + ORGID /* 组织单元ID */
            ;
    // +++++扁平化方案常量结束
}
