/*
 * Keys for master-action entry rows, each naming a business-operation service with a preset flag
 * and a sequence.
 */
package kd.scmc.upm.common.consts;

public class UpmMasteractionEntryConst {

    /* 表、字段 */
    public static final String DT = "entryentity";

    public static final String ID = "id";
    public static final String BIZOPSERVICE = "bizopservice";
    public static final String E_ISPRESET = "eispreset";

    public static final String AllProperty = "bizopservice,eispreset";

    public static final String SEQ = "seq";
}
