// Stand-in of the host platform's API (not the real platform): an operation that ran (source: the FormOperate).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String operateKey;
    private final transient OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
