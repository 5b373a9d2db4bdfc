// Stand-in of the host platform's API (not the real platform): what every operation event gets.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class OperationEventArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;
    private final List<ExtendedDataEntity> valid;
    public boolean cancel;

    public OperationEventArgs(String operationKey, DynamicObject[] dataEntities, List<ExtendedDataEntity> valid) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
        this.valid = valid;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return valid;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return valid;
    }

    public boolean isCancel() {
        return cancel;
    }
}
