// Stand-in of the host platform's API (not the real platform): what a bill form is opened with.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return super.toString() + " " + status + (pkId == null ? "" : " pk " + pkId);
    }
}
