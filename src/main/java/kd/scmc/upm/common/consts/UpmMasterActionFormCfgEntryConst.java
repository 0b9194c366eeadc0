/*
 * Keys for master-action form show-entry rows, each setting one field's visibility, editability,
 * required flag and default.
 */
package kd.scmc.upm.common.consts;

public class UpmMasterActionFormCfgEntryConst {

    public static final String DT = "showentry";
    public static final String ID = "id";
    public static final String NUMBER = "number";
    /**
     * Named entityname here, where the other show entry uses entitytype.
     */
    public static final String ENTITY_NAME = "entityname";
    public static final String FIELD_NAME = "fieldname";
    public static final String FIELD_KEY = "fieldkey";
    public static final String IS_SHOW = "isshow";
    public static final String IS_EDIT = "isedit";
    public static final String IS_MUST_INPUT = "ismustinput";
    public static final String DEFAULT_VAL = "defaultval";

}
