/*
 * Keys for the push action form, whose DT equals UpmActionFormCfgConst.PUSH_FORM_TYPE.
 */
package kd.scmc.upm.common.consts;

public class UpmPushActionFormConst {

    /**
     * 下推动作表单
     */
    public static final String DT = "upm_pushactionform";
    public static final String BILL_NO = "billno";
}
