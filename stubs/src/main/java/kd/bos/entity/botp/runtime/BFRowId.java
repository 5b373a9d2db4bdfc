// Stand-in of the host platform's API (not the real platform): one row in the bill-link tracker:
// its table, bill id, entry row id and main (header) table.
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {
    private final Long tableId;
    private final Long billId;
    private final Long entryId;
    private final Long mainTableId;

    public BFRowId(Long tableId, Long billId, Long entryId, Long mainTableId) {
        this.tableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
        this.mainTableId = mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BFRowId && Objects.equals(tableId, ((BFRowId) o).tableId)
                && Objects.equals(billId, ((BFRowId) o).billId) && Objects.equals(entryId, ((BFRowId) o).entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableId, billId, entryId);
    }
}
