// Stand-in of the host platform's API (not the real platform): a form's operation, with the option handed to the operation.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final transient IFormView view;
    private OperateOption option = OperateOption.create();

    public FormOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
