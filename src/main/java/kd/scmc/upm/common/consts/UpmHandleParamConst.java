/*
 * Parameter names used in action handling: the master-file IDs, a multiple-rows flag and a
 * reversal flag.
 */
package kd.scmc.upm.common.consts;

public class UpmHandleParamConst {

    public static final String MASTER_FILE_IDS = "masterFileIds";// 主档信息

    public static final String IS_MULTIPLE     = "multiple"; // 是否多条数据

    public static final String IS_CHARGE_AGAINST = "isChargeAgainst"; // 是否冲销，当前台传递此参数，后台处理分为正向动作和逆向动作

}
