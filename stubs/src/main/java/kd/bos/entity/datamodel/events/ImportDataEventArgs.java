// Stand-in of the host platform's API (not the real platform): a bill's data imported into the model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
