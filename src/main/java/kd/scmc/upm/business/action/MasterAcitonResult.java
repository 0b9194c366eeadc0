/*
 * Collects the result of one whole master data action: an overall success flag, an error message
 * and one MasterAcitonEntryResult per entry.
 */
package kd.scmc.upm.business.action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 主数据动作执行结果
 */
public class MasterAcitonResult implements Serializable {

    private static final long serialVersionUID = 1L;

    // 是否成功：未执行任何分录前为失败
    private boolean success = false;

    // 错误信息
    private String errMsg;

    // 各分录执行结果
    private List<MasterAcitonEntryResult> actionInfos = new ArrayList<>(16);

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * Appends with no null or duplicate check, and the list keeps the order in which entries were
     * added.
     */
    public void addActionInfos(MasterAcitonEntryResult actionInfo) {
        this.actionInfos.add(actionInfo);
    }
}
