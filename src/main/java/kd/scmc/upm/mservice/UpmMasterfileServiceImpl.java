/*
 * Updates master files for an action through MasterfileHelper.handleAction. A result marked "N" is
 * turned into a KDBizException, so callers only ever receive a successful result.
 */
package kd.scmc.upm.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scmc.upm.business.masterfile.MasterfileHelper;

/**
 * 更新主档服务（业务操作服务 UPDATE-MASTER-SERVICE）：按动作更新主档状态并记录轨迹
 */
public class UpmMasterfileServiceImpl {

    @SuppressWarnings("unchecked")
    public Map<String, Object> updateMasterfile(String masterfileEntity, Object actionId,
            List<Map<String, Object>> masterfileOpes) {
        // The action id may arrive as any Number and is converted to a long.
        Map<String, Object> result = MasterfileHelper.handleAction(masterfileEntity, ((Number) actionId).longValue(),
            masterfileOpes, false, false);
        if ("N".equals(result.get("success"))) {
            StringBuilder errMsg = new StringBuilder();
            // Each error's key is the master file number and its value is the message. The
            // localized lines are joined with no separator into one exception text.
            for (Map.Entry<String, String> err : ((Map<String, String>) result.get("errmsg")).entrySet()) {
                errMsg.append(ResManager.loadKDString("主档{0}：{1}", "UpmMasterfileServiceImpl_0", "scmc-upm-form",
                    err.getKey(), err.getValue()));
            }
            throw new KDBizException(errMsg.toString());
        }
        return result;
    }
}
