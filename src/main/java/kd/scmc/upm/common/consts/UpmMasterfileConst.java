/*
 * Entity, table and field keys of the master file, which carries a material, a number, main and
 * secondary statuses with their dates, location, usability, and links to its relation and final
 * track. DT is the entity key, and TABLE is the physical table name.
 */
package kd.scmc.upm.common.consts;

public class UpmMasterfileConst {

    /* 表、字段 */
    public static final String DT = "upm_masterfile";
    public static final String TABLE = "t_upm_masterfile";

    /**
     * Several of these keys make up UpmMasterActionServiceConst.MASTERFILE_FIXFIELD, so renaming
     * one here also changes that set.
     */
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String MASTERFILETYPE = "masterfiletype"; // upm_masterfiletype.id
    public static final String MATERIAL = "material"; // bd_material.id
    public static final String MASTERRELATION = "masterrelation";
    public static final String FINALTRACK = "finaltrack"; // final track
    public static final String MASTERID = "masterid"; // external id mapping
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";
    public static final String IDENTCODE = "identcode"; // sub barcode
    public static final String ORG = "org";
    public static final String LOCATION = "location";
    public static final String USABILITY = "usability";
    /**
     * MAINSTATUS and SECONDARYSTATUS are the default field names held by UpmStateField.
     */
    public static final String MAINSTATUS = "mainstatus";
    public static final String SECONDARYSTATUS = "secondarystatus";
    public static final String MAINSTATUSDATE = "mainstatusdate";
    public static final String SECONDSTATUSDATE = "secondstatusdate";
    public static final String PRODUCTDATE = "productdate";
    public static final String OLDMASTERFILE = "oldmasterfile";
    public static final String REMARK = "remark";
    public static final String CREATOR = "creator";
    public static final String CREATETIME = "createtime";
    public static final String MODIFIER = "modifier";
    public static final String MODIFYTIME = "modifytime";

    public static final String ENTRYENTITY  = "entryentity"; //entity
    /**
     * Appended to an entry property key, as key + ENTRYPROP_SUF, to form the key of its text
     * value.
     */
    public static final String ENTRYPROP_SUF  = "_t"; //text field 的值
}
