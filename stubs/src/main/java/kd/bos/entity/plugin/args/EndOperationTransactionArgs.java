// Stand-in of the host platform's API (not the real platform): an operation event's arguments.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class EndOperationTransactionArgs extends OperationEventArgs {
    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities, List<ExtendedDataEntity> valid) {
        super(operationKey, dataEntities, valid);
    }
}
