/*
 * Keys for the location-update form: its entity, its confirm button and the location field.
 */
package kd.scmc.upm.common.consts;

public class UpmLocationUpdateFormConst {

    /**
     * 库位更新界面
     */
    public static final String DT = "upm_upmlocationupdate";
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String BTN_OK = "btn_ok";
    public static final String LOCATION = "location";

}
