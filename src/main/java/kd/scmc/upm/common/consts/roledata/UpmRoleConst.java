/*
 * Field-name constants for the role entity, named by its entity id and property keys.
 */
package kd.scmc.upm.common.consts.roledata;

/**
 * 角色常量
 *
 */
public class UpmRoleConst {
    // +++++++++扁平化数据方案常量开始
    /**
     * 实体ID
     */
    public static final String DT = "upm_role";

    /**
     * 属性：主键
     */
    public static final String ID = "id";

    /**
     * 修改人
     */
    public final static String MODIFIER = "modifier";

    /**
     * 修改时间
     */
    public final static String MODIFYTIME = "modifytime";
    /**
     * 属性：角色
     */
    public final static String NUMBER = "number";

    /**
     * Property key of the role name; it sits next to the role number in the combined list below.
     */
    public final static String NAME = "name";

    /**
     * 是否启用
     */
    public final static String ENABLE = "enable";

    /**
     * 创建人
     */
    public final static String CREATOR = "creator";

    /**
     * 创建时间
     */
    public final static String CREATETIME = "createtime";

    /**
     * 备注
     */
    public final static String REMARK = "remark";

    /**
     * Comma-and-space separated list of every property above except the primary key, in the order
     * modifier, modify time, number, name, enable, creator, create time, remark.
     */
    public static final String AllProperty =
            MODIFIER + ", " + MODIFYTIME + ", "

            + NUMBER + ", " + NAME + ", " + ENABLE + ", "
                    + CREATOR + ", " + CREATETIME + ", " + REMARK;
    // +++++++++扁平化方案常量结束
}
