/*
 * Constants for the role-to-menu-action link entity: a backend form key, the entity id and its
 * property keys.
 */
package kd.scmc.upm.common.consts.roledata;

/**
 * 角色字段补充常量
 *
 */
public class UpmRoleactionConst {
    // +++++扁平化方案常量开始
    /**
     * 单据标识（后台）
     */
    public static final String UPM_ADDROLEACTION = "upm_addroleaction";
    /**
     * 实体ID
     */
    public static final String DT = "upm_roleaction";

    /**
     * 属性：主键
     */
    public static final String ID = "id";

    /**
     * 属性：角色ID
     */
    public static final String ROLEID = "roleid";

    /**
     * 属性：菜单标识
     */
    public static final String ACTION = "action";

    /**
     * Joins the role id and menu action keys as "roleid, action", leaving out the primary key.
     */
    public static final String AllProperty =
            ROLEID /* 角色ID */
                    + ", " + ACTION /* 菜单标识 */
            ;
    // +++++扁平化方案常量结束
}
