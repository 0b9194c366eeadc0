/*
 * Unpacks the parameter rows, action id and execution log id from the transaction's common
 * parameters and returns MasterRelationHelper.execAction's result unchanged.
 */
package kd.scmc.upm.mservice;

import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.scmc.upm.business.MasterRelationHelper;
import kd.scmc.upm.business.action.MasterAcitonResult;

/**
 * 工作台主档动作的分布式事务服务：执行动作各分录，结果写入执行日志
 */
public class UpmMasterAcitionServiceImpl {

    @SuppressWarnings("unchecked")
    public MasterAcitonResult execute(CommonParam param) {
        // The casts expect these exact types under these keys; any other type fails with a
        // ClassCastException.
        List<Object[]> paramsList = (List<Object[]>) param.get("params");
        Long actionId = (Long) param.get("actionId");
        Long exeLogId = (Long) param.get("exeLogId");
        return MasterRelationHelper.execAction(paramsList, actionId, exeLogId);
    }
}
