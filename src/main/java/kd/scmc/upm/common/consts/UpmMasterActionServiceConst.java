/*
 * Result keys, fixed status IDs and the sets of built-in master-file and track fields, for the
 * master-action service. Results carry success as Y or N, along with an error message.
 */
package kd.scmc.upm.common.consts;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 主档动作服务, 业务常量
 *
 */
public class UpmMasterActionServiceConst {
	public static final String KEY_SUCCESS = "success";
    public static final String KEY_ERRMSG = "errmsg";

    public static final String SUCCESS_YES = "Y";
    public static final String SUCCESS_NO = "N";

    /**
     * These are boxed Long values. Compare them with equals or after unboxing, because == on two
     * separately boxed values this large compares references.
     */
    public static final Long INIT_STATUSID = 1629903545698480128L;		//状态值:初始
    public static final Long NULL_STATUSID = 1651372908586791936L;		//状态值:空(初始化主档用)

    public static final long DEFAULT_MASTERFILETYPEID = 1401417099242528768L; //默认主档分类ID
    
    /* 主档实体固定字段 */
    public static final Set<String> MASTERFILE_FIXFIELD = new HashSet<String>(Arrays.asList(UpmMasterfileConst.ID
            , UpmMasterfileConst.NUMBER
            , UpmMasterfileConst.MASTERFILETYPE
            , UpmMasterfileConst.MATERIAL
            , UpmMasterfileConst.MASTERRELATION
            , UpmMasterfileConst.FINALTRACK
            
            , UpmMasterfileConst.MASTERID           
            , UpmMasterfileConst.STATUS
            , UpmMasterfileConst.ENABLE
            
            , UpmMasterfileConst.MAINSTATUSDATE
            , UpmMasterfileConst.SECONDSTATUSDATE
            ));
    
    /* 轨迹实体固定字段 */
    public static final Set<String> TRACK_FIXFIELD = new HashSet<String>(Arrays.asList(UpmMovetrackConst.ID
            , UpmMovetrackConst.MASTERFILEID
            , UpmMovetrackConst.ACTION
            ));
}
