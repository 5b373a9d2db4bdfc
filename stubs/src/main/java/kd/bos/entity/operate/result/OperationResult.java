// Stand-in of the host platform's API (not the real platform): what an operation gives back.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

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

    public void addSuccessPkId(Object pk) {
        successPkIds.add(pk);
    }

    /** Errors added by the operation's plug-ins. */
    public List<IOperateInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public void addErrorInfo(IOperateInfo info) {
        errorInfos.add(info);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Every message: the plug-ins' errors and the validators' messages. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errorInfos);
        all.addAll(validateResult.getAllErrorInfo());
        return all;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("success=" + success + " ids=" + successPkIds);
        if (message != null) {
            b.append(" message=").append(message);
        }
        for (IOperateInfo i : getAllErrorOrValidateInfo()) {
            b.append("\n  ").append(i);
        }
        return b.toString();
    }
}
