// Stand-in of the host platform's API (not the real platform): an operation plug-in; the host
// (kd.bos.host.Operations) calls its events in order.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option = OperateOption.create();
    protected OperationResult operationResult;
    protected OperateOption operateOption = option;
    protected kd.bos.entity.MainEntityType billEntityType;

    /** Called by the host before the events. */
    public void setContext(String entityKey, OperateOption option, OperationResult result) {
        this.option = option;
        this.operationResult = result;
        this.operateOption = option;
        this.billEntityType = kd.bos.host.Meta.type(entityKey);
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
