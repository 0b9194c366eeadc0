/*
 * Keys for the master-action form configuration record: its number, its linked master action and
 * its enable flag.
 */
package kd.scmc.upm.common.consts;

public class UpmMasterActionFormCfgConst {

    /**
     * 主档动作表单配置
     */
    public static final String DT = "upm_actformcfg";
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String MASTERACTION = "masteraction";
    public static final String ENABLE = "enable";
}
