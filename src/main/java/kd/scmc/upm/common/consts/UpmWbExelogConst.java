/*
 * Keys for the workbench execution log. It records the entity type, creator, date, trace ID,
 * parameters, execution info and status, plus the master file and action being updated.
 */
package kd.scmc.upm.common.consts;

public class UpmWbExelogConst {

    public static final String DT      = "upm_wb_exelog";

    public static final String ID                = "id";
    public static final String ENTITYTYPE        = "entitytype";
    public static final String CREATOR           = "creator";
    public static final String CREATEDATE        = "createdate";
    public static final String TRACEID           = "traceid";
    /**
     * Execution info and parameter each have a companion _tag key.
     */
    public static final String EXECUTEINFO       = "executeinfo";
    public static final String EXECUTEINFO_TAG   = "executeinfo_tag";
    public static final String PARAMETER         = "parameter";
    public static final String PARAMETER_TAG     = "parameter_tag";
    public static final String STATUS            = "status";
    //更新状态涉及字段
    public static final String MASTERFILE        = "masterfile";
    public static final String ACTION            = "action";

    /**
     * Excludes id and MASTER_FILES, which are not part of this select list.
     */
    public static final String AllProperty = "entitytype, creator, createdate, traceid, executeinfo, executeinfo_tag, parameter, parameter_tag, status, masterfile, action";

    public static final String MASTER_FILES         = "masterfiles";
}
