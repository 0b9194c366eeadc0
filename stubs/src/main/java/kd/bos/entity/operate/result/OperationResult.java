// Stand-in of the host platform: what an operation did: success, the records it did, its messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> validateInfo = new ArrayList<>();
    private final List<IOperateInfo> errorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The validators' messages. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return validateInfo;
    }

    /** The messages of errors the work itself met. */
    public List<IOperateInfo> getAllErrorInfo() {
        return errorInfo;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(success ? "success" : "failed").append(": ").append(message);
        validateInfo.forEach(i -> sb.append("\n  ").append(i.getMessage()));
        errorInfo.forEach(i -> sb.append("\n  ").append(i.getMessage()));
        return sb.toString();
    }
}
