// Stand-in of the host platform's API (not the real platform): an operation event's arguments.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationEventArgs {
    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities, List<ExtendedDataEntity> valid) {
        super(operationKey, dataEntities, valid);
    }
}
