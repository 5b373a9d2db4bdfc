/*
 * Supplies the header and entry field selectors that inventory bill loads use for currency, tax,
 * quantity, price and amount values.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 库存单据字段常量
 */
public class InvBillConst {

    /**
     * 核算相关字段：币别、汇率、含税，分录的数量、单价、税率、折扣与金额
     */
    public static List<String> getSelectorListForAcc() {
        // Arrays.asList gives a fixed-size list, so add or remove throws
        // UnsupportedOperationException; a new list is built on each call.
        return Arrays.asList("currency", "settlecurrency", "exchangerate", "quotation", "istax",
                "billentry", "billentry.qty", "billentry.baseqty", "billentry.price", "billentry.priceandtax",
                "billentry.taxrate", "billentry.discounttype", "billentry.discountrate", "billentry.discountamount",
                "billentry.amount", "billentry.taxamount", "billentry.amountandtax", "billentry.curamount",
                "billentry.curtaxamount", "billentry.curamountandtax", "billentry.actualprice",
                "billentry.actualtaxprice");
    }
}
