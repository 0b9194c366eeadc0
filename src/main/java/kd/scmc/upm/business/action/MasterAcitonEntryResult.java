/*
 * Holds the outcome of one entry of a master data action. The entry key, action type, description,
 * sequence and parameters are fixed when it is built, and the success flag, error message and
 * succeeded ids are set afterwards through setters. It is Serializable, so it can travel inside a
 * MasterAcitonResult.
 */
package kd.scmc.upm.business.action;

import java.io.Serializable;

/**
 * 主数据动作分录执行结果
 */
public class MasterAcitonEntryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long entryPk;

    private String actiontype;

    private String desc;

    private int seq;

    private Object[] params;

    // 是否成功：已成功的分录重试时不再执行，按成功处理
    private boolean success = true;

    private String errMsg;

    private Object[] successIds;

    /**
     * Only the identifying fields are set here, so errMsg and successIds stay null until their
     * setters are called.
     */
    public MasterAcitonEntryResult(Long entryPk, String actiontype, String desc, int seq, Object[] params) {
        this.entryPk = entryPk;
        this.actiontype = actiontype;
        this.desc = desc;
        this.seq = seq;
        this.params = params;
    }

    public int getSeq() {
        return seq;
    }

    public String getActiontype() {
        return actiontype;
    }

    public Object[] getParams() {
        return params;
    }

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

    public void setSuccessIds(Object[] successIds) {
        this.successIds = successIds;
    }
}
