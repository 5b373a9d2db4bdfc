/*
 * Recalculates the price, discount, amount, tax and local-currency fields of every row in a bill's
 * billentry collection after push-down or import. reCalFields reads the bill-level tax flag once
 * and passes it to reCalEntry for each row. A tax-inclusive bill treats priceandtax as the input
 * and derives price from it; otherwise price drives priceandtax. getDiscountAmount supplies the
 * discount subtracted from each row total. toLocal reads the bill's exchangerate and quotation on
 * every call to convert amounts into local currency.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;

/**
 * 单据下推/导入后按数量、单价、税率、折扣与汇率重算分录的单价、金额、税额及本位币金额
 */
public class TaxAlgorithmForBotp {
    /** 直接标价 */
    private static final String DIRECT_QUOTATION = "0";
    /** 单价精度 */
    private static final int PRICE_PRECISION = 10;
    /** 金额精度 */
    private static final int AMOUNT_PRECISION = 2;

    /**
     * Bill whose rows are rewritten in place; toLocal also reads it for the exchange rate and
     * quotation type.
     */
    private final DynamicObject bill;

    public TaxAlgorithmForBotp(DynamicObject bill) {
        this.bill = bill;
    }

    /**
     * 重算全部分录
     */
    public void reCalFields() {
        // The tax mode is bill-wide, so every row is recalculated in the same direction.
        boolean isTax = bill.getBoolean("istax");
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            reCalEntry(isTax, entry);
        }
    }

    private void reCalEntry(boolean isTax, DynamicObject entry) {
        BigDecimal qty = entry.getBigDecimal("qty");
        // Turns a percentage into a fraction at scale 6, e.g. taxrate 13 becomes 0.130000.
        BigDecimal rate = entry.getBigDecimal("taxrate").divide(BigDecimalConstants.ONEHUNDRED, 6, RoundingMode.HALF_UP);
        BigDecimal price = entry.getBigDecimal("price");
        BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
        // 含税时由含税单价反算单价，否则由单价计算含税单价
        if (isTax) {
            // Example: priceandtax 113 at rate 0.13 gives price 113 / 1.13 = 100.0000000000.
            price = priceAndTax.divide(BigDecimal.ONE.add(rate), PRICE_PRECISION, RoundingMode.HALF_UP);
        } else {
            priceAndTax = price.multiply(BigDecimal.ONE.add(rate)).setScale(PRICE_PRECISION, RoundingMode.HALF_UP);
        }
        entry.set("price", price);
        entry.set("priceandtax", priceAndTax);
        // The discount base is the price the user entered: tax-inclusive on a tax bill,
        // tax-exclusive otherwise.
        BigDecimal discount = getDiscountAmount(entry, qty, isTax ? priceAndTax : price);
        entry.set("discountamount", discount);
        BigDecimal amount;
        BigDecimal taxAmount;
        BigDecimal amountAndTax;
        if (isTax) {
            amountAndTax = qty.multiply(priceAndTax).subtract(discount).setScale(AMOUNT_PRECISION, RoundingMode.HALF_UP);
            // Tax is taken out of the inclusive total, e.g. 113.00 × 0.13 / 1.13 = 13.00. Amount
            // is then found by subtraction, so amount + tax always equals amountandtax exactly.
            taxAmount = amountAndTax.multiply(rate).divide(BigDecimal.ONE.add(rate), AMOUNT_PRECISION, RoundingMode.HALF_UP);
            amount = amountAndTax.subtract(taxAmount);
        } else {
            // Tax-exclusive path: round the net amount first, then add tax on top, e.g. 100.00 +
            // 13.00 = 113.00.
            amount = qty.multiply(price).subtract(discount).setScale(AMOUNT_PRECISION, RoundingMode.HALF_UP);
            taxAmount = amount.multiply(rate).setScale(AMOUNT_PRECISION, RoundingMode.HALF_UP);
            amountAndTax = amount.add(taxAmount);
        }
        entry.set("amount", amount);
        entry.set("taxamount", taxAmount);
        entry.set("amountandtax", amountAndTax);
        entry.set("curamount", toLocal(amount));
        entry.set("curtaxamount", toLocal(taxAmount));
        // Adds the two converted parts instead of converting amountandtax itself, so
        // curamountandtax always equals curamount + curtaxamount after rounding.
        entry.set("curamountandtax", toLocal(amount).add(toLocal(taxAmount)));
        boolean noQty = qty.signum() == 0;
        // Actual prices spread the discounted totals over the quantity. A zero quantity falls back
        // to the unit prices instead of dividing by zero.
        entry.set("actualprice", noQty ? price : amount.divide(qty, PRICE_PRECISION, RoundingMode.HALF_UP));
        entry.set("actualtaxprice", noQty ? priceAndTax : amountAndTax.divide(qty, PRICE_PRECISION, RoundingMode.HALF_UP));
    }

    /**
     * 折扣额：折扣率按单价×数量的百分比，单位折扣额与折扣额按每单位扣减
     */
    private BigDecimal getDiscountAmount(DynamicObject entry, BigDecimal qty, BigDecimal price) {
        BigDecimal discountRate = entry.getBigDecimal("discountrate");
        DiscountTypeEnum type = DiscountTypeEnum.get(entry.getString("discounttype"));
        // Rate-based discount as a percentage of the line total, e.g. price 50 × qty 4 × 10 / 100
        // = 20.00.
        if (type == DiscountTypeEnum.DISRATE) {
            return price.multiply(qty).multiply(discountRate).divide(BigDecimalConstants.ONEHUNDRED,
                    AMOUNT_PRECISION, RoundingMode.HALF_UP);
        }
        if (type == DiscountTypeEnum.UNITDIS || type == DiscountTypeEnum.DISAMT) {
            // Both types charge discountrate per unit, e.g. qty 4 × 2 = 8.00.
            return qty.multiply(discountRate).setScale(AMOUNT_PRECISION, RoundingMode.HALF_UP);
        }
        // Any other discount type gives no discount.
        return BigDecimal.ZERO;
    }

    /**
     * 按汇率与标价方式折算本位币：直接标价乘汇率，间接标价除汇率，未设汇率时不折算
     */
    private BigDecimal toLocal(BigDecimal value) {
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        // A zero rate returns the value unchanged and unrounded, avoiding a division by zero on
        // the indirect path.
        if (exchangeRate.signum() == 0) {
            return value;
        }
        // Direct or blank quotation multiplies, so 100.00 at rate 7 gives 700.00. Any other
        // quotation divides, giving 14.29.
        if (DIRECT_QUOTATION.equals(bill.getString("quotation")) || "".equals(bill.getString("quotation"))) {
            return value.multiply(exchangeRate).setScale(AMOUNT_PRECISION, RoundingMode.HALF_UP);
        }
        return value.divide(exchangeRate, AMOUNT_PRECISION, RoundingMode.HALF_UP);
    }
}
