/*
 * Keys of the workbench result grid, with columns for org, master file, material, usability,
 * location, relation, main and secondary statuses and their dates, production date, old master
 * file, creator and creation time.
 */
package kd.scmc.upm.common.consts;

public class UpmWorkbenchEntryConst {

    public static final String DT      = "entry";

    public static final String ID               = "id";
    public static final String ORG              = "org";
    public static final String MASTERFILE       = "masterfile";             //主档
    public static final String MATERIAL         = "material";               //物料
    public static final String USABILITY        = "usability";              //可用性
    public static final String LOCATION         = "location";               //仓库库位
    public static final String MASTERRELATION   = "masterrelation";         //关系
    public static final String MAINSTATUS       = "mainstatus";             //业务状态
    public static final String MAINSTATUSDATE   = "mainstatusdate";         //业务状态日期
    public static final String SECONDARYSTATUS  = "secondarystatus";        //业务子状态
    public static final String SECONDSTATUSDATE = "secondstatusdate";       //业务子状态日期
    public static final String PRODUCTDATE      = "productdate";            //生产日期
    public static final String OLDMASTERFILE    = "oldmasterfile";          //原主档
    public static final String CREATOR          = "creator";                //创建人
    public static final String CREATETIME       = "createtime";             //创建日期

    /**
     * Holds the thirteen columns other than id and masterfile, in declared order. Every name also
     * matches a UpmMasterfileConst key, so the same list works as a select list on the master
     * file.
     */
    public static final String AllProperty = "org,material,usability,location,masterrelation,mainstatus,mainstatusdate,secondarystatus,secondstatusdate,productdate,oldmasterfile,creator,createtime";

}
