/*
 * Constants for the role-to-vehicle-model link entity, whose entity id is upm_rolematerial.
 */
package kd.scmc.upm.common.consts.roledata;

/**
 * 角色常量
 *
 */
public class UpmRolevehicleConst {
    // +++++扁平化方案常量开始
    /**
     * 单据标识（后台）
     */
    public static final String UPM_ADDROLEMATERIALMOD = "upm_addrolematerialmod";
    /**
     * 实体ID
     */
    public static final String DT = "upm_rolematerial";

    /**
     * 属性：主键
     */
    public static final String ID = "id";

    /**
     * 属性：车辆型号ID
     */
    public static final String VEHICLEMODID = "vehiclemodid";

    /**
     * 属性：角色ID
     */
    public static final String ROLEID = "roleid";

    /**
     * Lists the vehicle model key first and the role key second, as "vehiclemodid, roleid",
     * without the primary key.
     */
    public static final String AllProperty =
            VEHICLEMODID /* 车辆型号ID */
                    + ", " + ROLEID /* 角色ID */
            ;
    // +++++扁平化方案常量结束
}
