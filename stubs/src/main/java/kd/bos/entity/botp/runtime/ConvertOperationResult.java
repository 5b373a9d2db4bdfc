// Stand-in of the host platform's API (not the real platform): what a push gives back: success,
// message (null when none), the source bills' reports and the target bills built.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The target bills built (the host's own access). */
    public List<DynamicObject> targets() {
        return targets;
    }

    /** Frees the push's cached target bills (those already loaded stay with the caller). */
    public void release(IRefrencedataProvider provider, MainEntityType type) {
        targets.clear();
    }

    /** The target bills, with their referenced data filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        List<DynamicObject> out = new ArrayList<>(targets);
        if (provider != null && !out.isEmpty()) {
            provider.fillReferenceData(out.toArray(), type);
        }
        return out;
    }
}
