/*
 * Holds one child-document row's entry id and unclaimed quantity; both default to zero, so the
 * getters return 0 rather than null until set.
 */
package kd.scmc.im.common.mdc.model;

import java.math.BigDecimal;

/**
 * 生产订单子单据信息
 *
 */
public class MftStockEntryBFModel {

    private Long mEntryID = 0L;
    private BigDecimal mUnclaimedQty = BigDecimal.ZERO;

    public BigDecimal getUnclaimedQty() {
        return mUnclaimedQty;
    }

    public void setUnclaimedQty(BigDecimal pUnclaimedQty) {
        mUnclaimedQty = pUnclaimedQty;
    }

    public Long getEntryId() {
        return mEntryID;
    }

    public void setEntryId(Long pEntryID) {
        mEntryID = pEntryID;
    }
}
