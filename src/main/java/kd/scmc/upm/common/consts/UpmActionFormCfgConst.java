/*
 * Entity and field keys for the action-form configuration record, including the identifiers a
 * record's form type can name.
 */
package kd.scmc.upm.common.consts;

public class UpmActionFormCfgConst {

    /**
     * 动作表单配置
     */
    public static final String DT = "upm_actionformcfg";
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String MASTERACTION = "masteraction";
    public static final String ENABLE = "enable";
    public static final String FORMTYPE = "formtype";
    /**
     * Unlike the surrounding field keys, the *_FORM_TYPE constants hold form identifiers;
     * PUSH_FORM_TYPE has the same value as UpmPushActionFormConst.DT.
     */
    public static final String CREATE_FORM_TYPE = "upm_createbillactionform";
    public static final String PUSH_FORM_TYPE = "upm_pushactionform";
    public static final String SIMPLE_FORM_TYPE = "upm_simpleationform";
    public static final String OTHER_FORM_TYPE = "other_form";
    public static final String MAPPINGCFG = "mappingcfg";
    public static final String BALFIELDNAME = "balfieldname";
    public static final String BALFIELDKEY = "balfieldkey";
    public static final String OTHERFORMID = "otherformid";
}
