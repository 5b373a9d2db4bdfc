// Stand-in of the host platform's API (not the real platform): a form's operation, with the option handed to the operation.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {
    private final String operateKey;
    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
