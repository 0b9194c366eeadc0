/*
 * Entity and field keys for the bill configuration, which links a source bill, its entry and an
 * operation to an action, with an enable flag, a filter and a create flag. Two entry grids follow
 * one shape. One maps master-file columns and the other maps track columns. Each row gives a
 * target column and a source type, then either a source-bill field or a default value.
 */
package kd.scmc.upm.common.consts;

public class UpmBillConfigConst {

    /* 表、字段 */
    public static final String DT = "upm_billconf";

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String SRCBILLOBJ = "srcbillobj";
    public static final String SRCBILLENTRY = "srcbillentry";
    public static final String SRCBILLENTRYNAME = "srcbillentryname";
    public static final String OPERATE = "operate";
    public static final String ACTION = "action";
    public static final String UPMNUMBERFIELD = "upmnumberfield";//场景性标头编码字段
    public static final String ENABLE = "enable"; // 是否启用
    public static final String MASTERFILETYPE = "masterfiletype";
    public static final String ISPRESET = "ispreset";
    public static final String ISCREATE = "iscreate"; // 是否建档

    public static final String BILLFILTERGRID = "billfiltergrid"; // 过滤条件
    public static final String BILLFILTER = "billfilter"; // 过滤条件

    public static final String MAINFENTRY = "mainfentry"; // 主档绑定关系
    public static final String MAINFCOLNO = "mainfcolno"; // 主档表 List<Map<type:1/2,colstr:C1/C2/null>>
    public static final String MAINFCOL = "mainfcol"; // 主档表字段
    /**
     * Holds SRCTYPE_SRCBILL ("A") to take the value from the mapped source-bill field, or
     * SRCTYPE_DEFVAL ("B") to use the default. TRACKSRCTYPE uses the same two letters.
     */
    public static final String MAINFSRCTYPE = "mainfsrctype"; // 取值类型
    /**
     * The source-bill column is kept both as text and as the field itself.
     */
    public static final String MAINFSRCBILLCOLNO = "mainfsrcbillcolno"; // 源单字段－文本
    public static final String MAINFSRCBILLCOL = "mainfsrcbillcol"; // 源单字段
    public static final String MAINFDEFVAL = "mainfdefval"; // 默认值
    public static final String MAINFDEFVALID = "mainfdefvalid"; // 默认值－全标识
    public static final String MAINFDEFVALNUMBER = "mainfdefvalnumber"; // 默认值－全标识编码

    /**
     * Same layout as the master-file grid, with a track prefix in place of mainf. Keep the two key
     * sets in step when adding a column.
     */
    public static final String TRACKENTRY = "trackentry"; // 轨迹表绑定关系
    public static final String TRACKCOLNO = "trackcolno"; // 轨迹表 List<Map<type:1/2,colstr:C1/C2/null>>
    public static final String TRACKCOL = "trackcol"; // 轨迹表字段
    public static final String TRACKSRCTYPE = "tracksrctype"; // 取值类型
    public static final String TRACKSRCBILLCOLNO = "tracksrcbillcolno"; // 源单字段－文本
    public static final String TRACKSRCBILLCOL = "tracksrcbillcol"; // 源单字段
    public static final String TRACKDEFVAL = "trackdefval"; // 默认值
    public static final String TRACKDEFVALID = "trackdefvalid"; // 默认值－全标识
    public static final String TRACKDEFVALNUMBER = "trackdefvalnumber"; // 默认值－全标识编码

    /**
     * These are stored values of the source-type fields, not field keys.
     */
    public static final String SRCTYPE_SRCBILL = "A"; // 取值类型：源单
    public static final String SRCTYPE_DEFVAL = "B"; // 取值类型：默认值

}
