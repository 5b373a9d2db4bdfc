// Stand-in of the host platform's API (not the real platform): a form's view (see kd.bos.mvc.form.FormView).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * A form view's contract: ids, data model, page cache, controls, operations, enabling, messages,
 * confirms, shown forms, refresh and close.
 */
public interface IFormView {
    String getPageId();

    String getEntityId();

    IDataModel getModel();

    <T extends FormShowParameter> T getFormShowParameter();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    <T extends Control> T getControl(String key);

    OperationResult invokeOperation(String operateKey);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showForm(FormShowParameter parameter);

    void showMessage(String msg);

    void showTipNotification(String msg);

    void showSuccessNotification(String msg);

    void showErrorNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    default void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options, ConfirmTypes.Default, listener);
    }

    void updateView();

    void updateView(String key);

    void close();
}
