/*
 * Keys for the show-entry grid of the action-form configuration, where each row sets one field's
 * visibility, editability, required flag and default.
 */
package kd.scmc.upm.common.consts;

/**
 * 动作表单基础配置-基础信息分录Const
 */
public class UpmActionFormCfgShowEntryConst {

    public static final String DT = "showentry";
    /**
     * Control key for the grid, distinct from DT, which is the entry name.
     */
    public static final String SHOW_ENTRY_AP = "showentryap";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String ENTITY_TYPE = "entitytype";
    public static final String FIELD_NAME = "fieldname";
    public static final String FIELD_KEY = "fieldkey";
    public static final String IS_SHOW = "isshow";
    public static final String IS_EDIT = "isedit";
    public static final String IS_MUST_INPUT = "ismustinput";
    /**
     * A default is kept as a value plus separate name and number keys.
     */
    public static final String DEFAULT_VAL = "defaultval";
    public static final String DEFAULT_VAL_NAME = "defaultvalname";
    public static final String DEFAULT_VAL_NUMBER = "defaultvalnumber";

}
