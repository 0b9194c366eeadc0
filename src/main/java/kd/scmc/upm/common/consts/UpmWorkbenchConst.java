/*
 * Keys for the workbench filter panel. Most qry_ keys pair by name with a column of the workbench
 * entry grid, for example qry_material with material. The common filter, its value and the action
 * key for status updates sit alongside them.
 */
package kd.scmc.upm.common.consts;

public class UpmWorkbenchConst {

    //过滤字段
    public static final String ORG              = "qry_org";                //组织
    /**
     * The one break in the name pairing: qry_number corresponds to the grid's masterfile column.
     */
    public static final String MASTERFILE       = "qry_number";             //主档编码
    public static final String MATERIAL         = "qry_material";           //物料
    public static final String USABILITY        = "qry_usability";          //可用性
    public static final String LOCATION         = "qry_location";           //仓库库位
    public static final String MAINSTATUS       = "qry_mainstatus";         //业务状态
    public static final String MAINSTATUSDATE   = "qry_mainstatusdate";     //业务状态时间
    public static final String SECONDARYSTATUS  = "qry_secondarystatus";    //业务子状态
    public static final String SECONDSTATUSDATE = "qry_secondstatusdate";   //业务子状态时间
    public static final String COMMONFILTER     = "commonfilter";           //公共过滤条件
    public static final String COMMONFILTERVALUE = "filtervalue";           //公共过滤条件值
    public static final String CREATETIME       = "qry_createtime";         //创建日期

    //更新状态涉及字段
    public static final String ACTION           = "action";                 //动作

}
