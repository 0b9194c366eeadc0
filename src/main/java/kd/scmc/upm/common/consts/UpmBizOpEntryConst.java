package kd.scmc.upm.common.consts;

public class UpmBizOpEntryConst {
 
    public static final String DT = "entryentity";

    public static final String ID = "id";
    public static final String OPNAME = "opname";
    public static final String OP = "op";

    /**
     * Comma-separated select list for the entry. The spaces after commas are part of the string.
     */
    public static final String AllProperty = "opname, op";

}
