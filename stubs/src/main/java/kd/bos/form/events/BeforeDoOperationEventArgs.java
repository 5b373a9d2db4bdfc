// Stand-in of the host platform's API (not the real platform): an operation about to run (source: the FormOperate).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private final ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData == null ? new ListSelectedRowCollection() : listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
