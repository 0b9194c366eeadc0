/*
 * Keys for the business-operation service record that defines one action. ACTIONTYPE names the
 * kind of action, and the other fields are grouped by kind. Push uses the source object, the
 * conversion rule and the status after push. Business operation uses the operation name and code.
 * Internal service uses the service identifier.
 */
package kd.scmc.upm.common.consts;

public class UpmBizopserviceConst {

    /* 表、字段 */
    public static final String DT = "upm_bizopservice";

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String ENABLE = "enable";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";

    public static final String MASTERID = "masterid";
    public static final String ACTIONTYPE = "actiontype"; // 动作类型，PUSH：下推，BIZOP：业务操作，SERVICE：内部服务
    public static final String SRCOBJ = "srcobj"; // 下推单据对象
    public static final String BOTPRULE = "botprule"; // 转换规则
    public static final String OPNAME = "opname"; // 业务操作名称
    public static final String OP = "op"; // 业务操作码
    public static final String MSERVICE = "mservice"; // 内部服务-主数据服务标识
    public static final String DESC = "desc"; // 描述
    public static final String PUSH_STATUS = "pushstatus"; // 单据生成后状态

    public static final String PRINT_TEMPLATE = "printtemplate"; // print template select box
    public static final String PRINT_LANG = "printlang"; // print language select box

    public static final String ISASYNC = "isasync"; // 是否异步生成单据

    /**
     * Candidate ACTIONTYPE values. The field's note names PUSH, BIZOP and SERVICE, and PRINT, LOAD
     * and CERBILL extend the set.
     */
    public static final String ACT_TYPE_PUSH    = "PUSH";
    public static final String ACT_TYPE_BIZOP   = "BIZOP";
    public static final String ACT_TYPE_SERVICE = "SERVICE";
    public static final String ACT_TYPE_PRINT   = "PRINT";
    public static final String ACT_TYPE_LOAD    = "LOAD";
    public static final String ACT_TYPE_CERBILL = "CERBILL";

    /**
     * Values for PUSH_STATUS, the state a generated bill is left in: saved, submitted or audited.
     */
    public static final String PUSH_SAVE   = "save";
    public static final String PUSH_SUBMIT = "submit";
    public static final String PUSH_AUDIT  = "audit";

    /**
     * The select list omits id, printtemplate, printlang and isasync, so add those separately when
     * they are needed.
     */
    public static final String AllProperty = "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, actiontype, srcobj, botprule, opname, op, mservice, desc, pushstatus";

}
