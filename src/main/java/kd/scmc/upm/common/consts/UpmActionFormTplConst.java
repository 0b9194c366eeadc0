/*
 * Keys for the action-form template: its controls, its fields, and the parameter names under which
 * a caller passes the master file and action to the form.
 */
package kd.scmc.upm.common.consts;

public class UpmActionFormTplConst {

    /**
     * 动作表单模板
     */
    public static final String DT = "upm_actionform_tpl";
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String BTN_OK = "btnok";
    public static final String HEAD_AP = "headAp";
    public static final String EDIT_CONTENT = "editcontent";
    /**
     * The PARAM_ keys name form parameters, not fields.
     */
    public static final String PARAM_MASTER_FILE_ID = "masterfileid";
    public static final String PARAM_ACTION_ID = "actionid";
    public static final String MASTERFILE = "masterfile";//主档服务编码
    public static final String MASTERACTION = "masteraction";//主档动作编码
    public static final String CFG_INSTANCE = "cfg_instance";

}
