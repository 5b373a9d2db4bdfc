// Stand-in of the host platform's API (not the real platform): raised after the write-back
// committed the amount of one target (current bill) row to its source (upstream) row. The target
// row is null when the whole target bill is deleted; the target row id names it then.
package kd.bos.entity.botp.plugin.args;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.runtime.BFRowId;

public class AfterCommitAmountEventArgs {
    private final WriteBackRuleElement rule;
    private final DynamicObject srcActiveRow;
    private final DynamicObject targetActiveRow;
    private final BFRowId targetRowId;
    private final String srcFieldKey;
    private final BigDecimal currVal;

    public AfterCommitAmountEventArgs(WriteBackRuleElement rule, DynamicObject srcActiveRow,
            DynamicObject targetActiveRow, BFRowId targetRowId, String srcFieldKey, BigDecimal currVal) {
        this.rule = rule;
        this.srcActiveRow = srcActiveRow;
        this.targetActiveRow = targetActiveRow;
        this.targetRowId = targetRowId;
        this.srcFieldKey = srcFieldKey;
        this.currVal = currVal;
    }

    public WriteBackRuleElement getRule() {
        return rule;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public BFRowId getTargetRowId() {
        return targetRowId;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }

    /** The amount this operation commits: the row's quantity, negated when it is taken back. */
    public BigDecimal getCurrVal() {
        return currVal;
    }
}
