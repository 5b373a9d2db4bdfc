// Stand-in of the host platform's API (not the real platform): the conversion report of one
// source bill: its failed rows and their messages.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {
    private final Object billId;
    private final List<SourceRowReport> rowReports = new ArrayList<>();

    public SourceBillReport(Object billId) {
        this.billId = billId;
    }

    public Object getBillId() {
        return billId;
    }

    public List<SourceRowReport> getLinkEntityRowReports() {
        return rowReports;
    }

    /** The failed rows' messages joined, or "" when no row failed. */
    public String getFailMessage() {
        StringBuilder sb = new StringBuilder();
        for (SourceRowReport r : rowReports) {
            sb.append(r.getFailMessage());
        }
        return sb.toString();
    }
}
