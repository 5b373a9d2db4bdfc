// Stand-in of the host platform's API (not the real platform): a bill's data imported into the model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, Object> sourceData;
    private boolean cancel;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
