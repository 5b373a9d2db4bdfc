// Stand-in of the host platform's API (not the real platform): the view of a bill form.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    private final Control root = new Control();

    public BillView(FormShowParameter param, FormView parent) {
        super(param, parent);
        root.setKey(param.getFormId());
        root.setView(this);
    }

    /** The form's root control; its key is the form (layout) id. */
    public Control getRootControl() {
        return root;
    }
}
