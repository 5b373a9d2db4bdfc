// Stand-in of the host platform's API (not the real platform): a validator of an operation; the
// host (kd.bos.host.Operations) hands it the bills and collects its messages.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.ValidateResultCollection;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    protected String entityKey;
    private OperateOption option = OperateOption.create();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    public abstract void validate();

    /** Called by the host before validate. */
    public void setContext(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] data,
            ValidateResultCollection result) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = data;
        this.validateResult = result;
    }

    /** The fields the validator reads (the stand-in's bills carry all their fields). */
    public java.util.Set<String> preparePropertys() {
        return new java.util.HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Warning);
    }

    public void addMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        DynamicObject bill = entity == null ? null : entity.getDataEntity();
        OperateErrorInfo info = new OperateErrorInfo(getClass().getSimpleName(), level,
                bill == null ? null : bill.getPkValue());
        info.setMessage(message);
        validateResult.getAllErrorInfo().add(info);
    }
}
