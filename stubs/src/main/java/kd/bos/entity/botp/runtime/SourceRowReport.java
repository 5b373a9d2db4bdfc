// Stand-in of the host platform's API (not the real platform): the conversion report of one
// source row.
package kd.bos.entity.botp.runtime;

public class SourceRowReport {
    private final Object entryId;
    private final String failMessage;

    public SourceRowReport(Object entryId, String failMessage) {
        this.entryId = entryId;
        this.failMessage = failMessage;
    }

    public Object getEntryId() {
        return entryId;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
