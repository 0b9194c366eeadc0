/*
 * Keys for master-relation rows. Each row maps an old status and an action to a new status, along
 * with an update-field setting, usability, location and an enable flag.
 */
package kd.scmc.upm.common.consts;

public class UpmMasterrelationEntryConst {
	
    /* 表、字段*/
    public static final String DT = "entryentity";

    public static final String ID = "id";
    public static final String OLDSTATUS = "oldstatus";
    public static final String ACTION = "action";
    public static final String NEWSTATUS = "newstatus";
    public static final String UPDSTAFIELD = "updstafield";
    public static final String USABILITY = "usability";
    public static final String ISENABLE = "isenable";
    public static final String LOCATION = "location";
    public static final String UPDSTAFIELDNO = "updstafieldno";

    /**
     * Omits id and isenable.
     */
    public static final String AllProperty = "oldstatus, action, newstatus, updstafield, usability, location, updstafieldno";
}
