/*
 * Recalculates the prices, discount, amounts, tax, local-currency figures and actual prices of
 * every entry row of the saved bills, then writes the bills back with a separate update.
 * onPreparePropertys loads the header and entry fields that this work reads and writes.
 * endOperationTransaction skips bills whose billcretype is "0" or "2". For the other bills it
 * takes either the tax-inclusive price or the net price as the input, according to istax. It then
 * calls the helpers in a fixed order, because each helper reads fields that an earlier one has
 * set. The three protected precision fields are shared by all helpers.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * 保存时重算分录的单价、金额、税额及本位币金额
 */
public class OmCmPlinBillSaveOp extends AbstractOperationServicePlugIn {
    /** 公式_直接标价 */
    private final static String DIRECT_QUTATION = "0";
    
    /**
     * 公式间接标价
     */
    private static final String INDIRECT_QUTATION = "1";
    
    /** 本位币金额保留小数 */
    protected int curAmountPrecision = 2;
    
    /** 单价精度 */
    protected int pricePrecision = 10;
    
    /** 金额精度 */
    protected int amountPrecision = 2;
    
    /**
     * 数据包:字段清单
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every header and entry field that the helpers read or set is added here, so that it is
        // present in the data package handed to endOperationTransaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billcretype");
        fieldKeys.add("istax");
        fieldKeys.add("billentry.price");
        fieldKeys.add("billentry.priceandtax");
        fieldKeys.add("billentry.actualprice");
        fieldKeys.add("billentry.actualtaxprice");
        fieldKeys.add("billentry.discountamount");
        fieldKeys.add("billentry.amount");
        fieldKeys.add("billentry.curamount");
        fieldKeys.add("billentry.taxamount");
        fieldKeys.add("billentry.curtaxamount");
        fieldKeys.add("billentry.amountandtax");
        fieldKeys.add("billentry.curamountandtax");
        fieldKeys.add("billentry.taxrate");
        fieldKeys.add("billentry.qty");
        fieldKeys.add("billentry.discounttype");
        fieldKeys.add("billentry.discountrate");
        fieldKeys.add("billentry.discountamount");
        // quotation and exchangerate are header fields, read only by the local-currency
        // conversions.
        fieldKeys.add("quotation");
        fieldKeys.add("exchangerate");
    }
    
    /**
     * Runs once the save transaction ends, so every value set below is persisted only by the
     * SaveServiceHelper.update call at the end of this method.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty array returns before update is called, so nothing is written.
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        
        for (DynamicObject dynamicObject : dataEntities) {
            
            String billcretype = dynamicObject.getString("billcretype");
            // Bills of these two creation types keep their stored values, and none of their rows
            // are touched.
            if ("0".equals(billcretype) || "2".equals(billcretype)) {
                continue;
            }
            
            // isTax picks the input side: the tax-inclusive price in tax mode, the net price
            // otherwise; every helper below branches on the same flag.
            Boolean isTax = dynamicObject.getBoolean("istax");
            DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("billentry");
            // Tax rates are stored as percentages and are divided by this value to get a fraction.
            BigDecimal oneHundred = new BigDecimal("100.0");
            
            for (DynamicObject billentry : entries) {
                
                // 含税时由含税单价反算单价，否则由单价计算含税单价
                if (isTax) {
                    BigDecimal priceandtax = getNullToZero("priceandtax", billentry);
                    BigDecimal taxrate = getNullToZero("taxrate", billentry);
                    // A scale of scale()+2 makes the division by 100 exact, only shifting the
                    // point: 13 becomes 0.13 and 12.5 becomes 0.125, with no rounding.
                    taxrate = taxrate.divide(oneHundred, taxrate.scale() + 2, BigDecimal.ROUND_HALF_UP);
                    // The net price is the tax-inclusive price divided by (1 + rate), at a fixed
                    // scale of 10: 113 at 13% gives 113 / 1.13 = 100.0000000000.
                    BigDecimal price = priceandtax.divide(taxrate.add(BigDecimal.ONE), 10,
                        BigDecimal.ROUND_HALF_UP);
                    billentry.set("price", price);
                }
                else {
                    BigDecimal price = getNullToZero("price", billentry);
                    BigDecimal taxrate = getNullToZero("taxrate", billentry);
                    taxrate = taxrate.divide(oneHundred, taxrate.scale() + 2, BigDecimal.ROUND_HALF_UP);
                    // The tax-inclusive price is not rounded, so its scale follows the product:
                    // 100 × 1.13 = 113.00.
                    BigDecimal priceandtax = price.multiply(taxrate.add(BigDecimal.ONE));
                    billentry.set("priceandtax", priceandtax);
                }
                
                // The discount comes first, because calAmountAndTax in tax mode and both
                // actual-price helpers read discountamount. Entry amounts are next, because the
                // local-currency figures convert them. Actual prices come last, because they
                // divide amount and amountandtax.
                calDiscountAmount(isTax, billentry);
                
                calEntryAmountFileds(isTax, billentry);
                
                calEntryCurFileds(isTax, dynamicObject, billentry);
                
                calActualPrice(billentry);
                
                calActualTaxPrice(billentry);
            }
        }
        // 更新数据
        SaveServiceHelper.update(dataEntities);
    }
    
    /**
     * With no discount the actual tax-inclusive price equals priceandtax. Otherwise it is
     * amountandtax / qty at pricePrecision, e.g. 101.70 / 10 = 10.1700000000. If either value is
     * zero the result is zero, which also avoids dividing by a zero qty.
     */
    private void calActualTaxPrice(DynamicObject billentry) {
        BigDecimal discountAmount = getNullToZero("discountamount", billentry);
        if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {
            BigDecimal taxPrice = getNullToZero("priceandtax", billentry);
            billentry.set("actualtaxprice", taxPrice);
        }
        else {
            BigDecimal amountAndTax = getNullToZero("amountandtax", billentry);
            BigDecimal qty = getNullToZero("qty", billentry);
            
            if (BigDecimal.ZERO.compareTo(amountAndTax) != 0 && BigDecimal.ZERO.compareTo(qty) != 0) {
                BigDecimal taxPrice = amountAndTax.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                billentry.set("actualtaxprice", taxPrice);
            }
            else {
                billentry.set("actualtaxprice", BigDecimal.ZERO);
            }
        }
    }
    
    /**
     * Net counterpart of calActualTaxPrice: with no discount it copies price, otherwise it uses
     * amount / qty at pricePrecision, or zero when either value is zero.
     */
    private void calActualPrice(DynamicObject billentry) {
        BigDecimal discountAmount = getNullToZero("discountamount", billentry);
        if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {
            BigDecimal price = getNullToZero("price", billentry);
            billentry.set("actualprice", price);
        }
        else {
            BigDecimal amount = getNullToZero("amount", billentry);
            BigDecimal qty = getNullToZero("qty", billentry);
            
            if (BigDecimal.ZERO.compareTo(amount) != 0 && BigDecimal.ZERO.compareTo(qty) != 0) {
                BigDecimal price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                billentry.set("actualprice", price);
            }
            else {
                billentry.set("actualprice", BigDecimal.ZERO);
            }
        }
    }
    
    /**
     * 处理本位币相关金额的计算
     * 
     * @param isTax
     *            是否含税
     * @param bill
     *            单据头（汇率，汇率公式）
     * @param entry
     *            需更新的分录
     */
    protected void calEntryCurFileds(Boolean isTax, DynamicObject bill, DynamicObject entry) {
        // In tax mode the converted total and the converted tax are computed first, and the net
        // local amount is their difference, so any rounding difference lands in curamount. In net
        // mode the converted amount and tax are added to give the total.
        if (isTax) {
            calCurAmountAndTax(isTax, bill, entry);// 本位币价税合计
            calCurTaxAmount(bill, entry);// 本位币税额
            calCurAmount(isTax, bill, entry);// 本位币金额
        }
        else {
            calCurAmount(isTax, bill, entry);// 本位币金额
            calCurTaxAmount(bill, entry);// 本位币税额
            calCurAmountAndTax(isTax, bill, entry);// 本位币价税合计
        }
    }
    
    /**
     * 计算本位币金额
     * 
     * @param istax
     *            是否含税
     * @param bill
     *            单据头（汇率，汇率公式）
     * @param dynamicObject
     *            需更新的分录
     */
    private void calCurAmount(Boolean istax, DynamicObject bill, DynamicObject dynamicObject) {
        // The tax-mode branch reads curamountandtax and curtaxamount as already set, so it must
        // run after calCurAmountAndTax and calCurTaxAmount.
        if (istax) {
            /**
             * curamount:本位币金额 curtaxamount：本位币税额 curamountandtax：本位币价税合计
             */
            BigDecimal LocalTaxAmount = getNullToZero("curamountandtax", dynamicObject);
            BigDecimal LocalTax = getNullToZero("curtaxamount", dynamicObject);
            dynamicObject.set("curamount", LocalTaxAmount.subtract(LocalTax));
        }
        else {
            /**
             * amount:金额 exchangerate：汇率 quotation：报价公式
             */
            BigDecimal amount = getNullToZero("amount", dynamicObject);
            BigDecimal exchangerate = getNullToZero("exchangerate", bill);
            Object quotation = bill.get("quotation");
            BigDecimal localTaxAmount = BigDecimal.ZERO;
            // A direct quotation multiplies by the rate and an indirect one divides by it: 100 at
            // rate 7.1 gives 710.00, and 100 at rate 0.5 gives 200.00. Any other quotation value,
            // or a zero rate with an indirect quotation, leaves zero.
            if (DIRECT_QUTATION.equals(quotation)) {
                localTaxAmount = amount.multiply(exchangerate).setScale(curAmountPrecision, RoundingMode.HALF_UP);
            }
            else if (INDIRECT_QUTATION.equals(quotation)) {
                if (exchangerate.compareTo(BigDecimal.ZERO) != 0) {
                    localTaxAmount = amount.divide(exchangerate, curAmountPrecision, RoundingMode.HALF_UP);
                }
            }
            // The result is rounded to curAmountPrecision, not amountPrecision.
            dynamicObject.set("curamount", localTaxAmount);
        }
        
    }
    
    /**
     * 计算本位币税额
     * 
     * @param bill
     *            单据头（汇率，汇率公式）
     * @param dynamicObject
     *            需更新的分录
     */
    private void calCurTaxAmount(DynamicObject bill, DynamicObject dynamicObject) {
        /**
         * quotation:报价公式 taxamount:税额 exchangerate:汇率 curtaxamount:对应的本位币税额
         */
        Object quotation = bill.get("quotation");
        // The tax is converted the same way in both modes: taxamount times the rate for a direct
        // quotation, divided by it for an indirect one, and zero otherwise.
        BigDecimal tax = getNullToZero("taxamount", dynamicObject);
        BigDecimal exchangerate = getNullToZero("exchangerate", bill);
        BigDecimal localTax = BigDecimal.ZERO;
        if (DIRECT_QUTATION.equals(quotation)) {
            localTax = tax.multiply(exchangerate).setScale(curAmountPrecision, RoundingMode.HALF_UP);
        }
        else if (INDIRECT_QUTATION.equals(quotation)) {
            if (exchangerate.compareTo(BigDecimal.ZERO) != 0) {
                localTax = tax.divide(exchangerate, curAmountPrecision, RoundingMode.HALF_UP);
            }
        }
        dynamicObject.set("curtaxamount", localTax);
    }
    
    /**
     * 计算本位币价税合计
     * 
     * @param isTax
     *            是否含税
     * @param bill
     *            单据头（汇率，汇率公式）
     * @param dynamicObject
     *            需更新的分录
     */
    private void calCurAmountAndTax(Boolean isTax, DynamicObject bill, DynamicObject dynamicObject) {
        
        // In tax mode the total is converted straight from amountandtax with the same
        // direct/indirect rule as calCurAmount.
        if (isTax) {
            /**
             * amountandtax:含税金额 exchangerate:汇率 quotation:报价公式
             */
            BigDecimal taxAmount = getNullToZero("amountandtax", dynamicObject);
            BigDecimal exchangerate = getNullToZero("exchangerate", bill);
            BigDecimal localTaxAmount = BigDecimal.ZERO;
            Object quotation = bill.getString("quotation");
            if (DIRECT_QUTATION.equals(quotation)) {
                localTaxAmount = taxAmount.multiply(exchangerate).setScale(curAmountPrecision, RoundingMode.HALF_UP);
            }
            else if (INDIRECT_QUTATION.equals(quotation)) {
                if (exchangerate.compareTo(BigDecimal.ZERO) != 0) {
                    localTaxAmount =
                        taxAmount.divide(exchangerate, curAmountPrecision, RoundingMode.HALF_UP);
                }
            }
            dynamicObject.set("curamountandtax", localTaxAmount);
        }
        else {
            // In net mode the total is the sum of values already set, so calCurAmount and
            // calCurTaxAmount must run before this.
            BigDecimal localAmount = getNullToZero("curamount", dynamicObject);// 本位币金额
            BigDecimal localTax = getNullToZero("curtaxamount", dynamicObject);// 本位币税额
            dynamicObject.set("curamountandtax", localAmount.add(localTax));
        }
    }
    
    /**
     * 处理含税、未税相关金额
     * 
     * @param isTax
     *            是否含税
     * @param dynamicObject
     *            需更新的分录
     */
    protected void calEntryAmountFileds(Boolean isTax, DynamicObject dynamicObject) {
        // In tax mode the total is built from qty × priceandtax minus the discount, the tax is
        // taken out of it, and the amount is the difference. In net mode the amount comes first,
        // the tax is amount × rate, and the total is their sum.
        if (isTax) {
            calAmountAndTax(isTax, dynamicObject);// 价税合计
            calTaxAmount(isTax, dynamicObject);// 税额
            calAmount(isTax, dynamicObject);// 金额
        }
        else {
            calAmount(isTax, dynamicObject);// 金额
            calTaxAmount(isTax, dynamicObject);// 税额
            calAmountAndTax(isTax, dynamicObject);// 价税合计
        }
    }
    
    /**
     * 计算 金额
     * 
     * @param isTax
     *            是否含税
     * @param dynamicObject
     *            需更新的分录
     */
    private void calAmount(Boolean isTax, DynamicObject dynamicObject) {
        if (isTax) {
            /**
             * amountandtax:含税金额 taxamount:税额
             */
            BigDecimal taxAmount = getNullToZero("amountandtax", dynamicObject);
            BigDecimal tax = getNullToZero("taxamount", dynamicObject);
            // This is a plain difference with no rounding step; the rounding comes from
            // amountandtax and taxamount.
            BigDecimal amount = taxAmount.subtract(tax);
            dynamicObject.set("amount", amount);
            
        }
        else {
            /**
             * price：单价 qty：数量 amount:金额 discountrate:折扣率
             */
            BigDecimal price = getNullToZero("price", dynamicObject);
            BigDecimal qty = getNullToZero("qty", dynamicObject);
            BigDecimal amount = BigDecimal.ZERO;
            // discountrate is a percentage for DISRATE but a per-unit amount for UNITDIS and
            // DISAMT.
            BigDecimal discountRate = getNullToZero("discountrate", dynamicObject);
            
            String discountType = dynamicObject.getString("discounttype");
            if (StringUtils.isNotEmpty(discountType)) {
                DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
                if (null == discountTypeEnum) {
                    // An unknown discount-type code returns without setting amount, so the stored
                    // value stays.
                    return;
                }
                switch (discountTypeEnum) {
                    case DISRATE:
                        // Example: price 10, qty 5, rate 10 gives 0.10, so 50 × 0.90 = 45.00.
                        BigDecimal reDiscountRate = discountRate.divide(BigDecimalConstants.ONEHUNDRED,
                            discountRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
                        amount = price.multiply(qty).multiply((BigDecimal.ONE.subtract(reDiscountRate)))
                            .setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                        break;
                    case UNITDIS:
                    case DISAMT:
                        // 减金额型或减单价型，都应该使用减后单价进行计算，减后单价：单价-折扣额（单价折扣额）
                        amount = qty.multiply(price.subtract(discountRate)).setScale(amountPrecision,
                            BigDecimal.ROUND_HALF_UP);
                        break;
                    case NULL:
                        amount = qty.multiply(price).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                        break;
                    // Any other enum value leaves amount at zero, and that zero is then stored.
                    default:
                        break;
                }
                
            }
            else {
                amount = qty.multiply(price).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
            }
            dynamicObject.set("amount", amount);
        }
        
    }
    
    /**
     * 计算 税额
     * 
     * @param isTax
     *            是否含税
     * @param dynamicObject
     *            需更新的分录
     */
    private void calTaxAmount(Boolean isTax, DynamicObject dynamicObject) {
        if (isTax) {
            /**
             * amountandtax:含税金额 taxrate:税率
             */
            BigDecimal taxAmount = getNullToZero("amountandtax", dynamicObject);
            BigDecimal taxRate = getNullToZero("taxrate", dynamicObject);
            BigDecimal tax = BigDecimalConstants.ZERO;
            
            // If the total or the rate is zero, the tax stays zero.
            if (taxAmount.compareTo(BigDecimal.ZERO) != 0 && taxRate.compareTo(BigDecimal.ZERO) != 0) {
                // 含税金额为0 或者 税率为0的时候，税额为0
                taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2,
                    BigDecimal.ROUND_HALF_UP);
                // The tax is taken out of a tax-inclusive total as total × r / (1 + r): 113 × 0.13
                // / 1.13 = 13.00.
                tax = taxAmount.multiply(taxRate).divide(taxRate.add(BigDecimalConstants.ONE), amountPrecision,
                    BigDecimal.ROUND_HALF_UP);
            }
            dynamicObject.set("taxamount", tax);
            
        }
        else {
            /**
             * amount:金额 taxrate:税率
             */
            BigDecimal amount = getNullToZero("amount", dynamicObject);
            BigDecimal taxRate = getNullToZero("taxrate", dynamicObject);
            BigDecimal tax = BigDecimalConstants.ZERO;
            if (amount.compareTo(BigDecimal.ZERO) != 0 && taxRate.compareTo(BigDecimal.ZERO) != 0) {
                // 金额为0或者 税率为0的时候，税额为0
                taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2,
                    BigDecimal.ROUND_HALF_UP);
                // Net-mode tax is amount × r rounded to amountPrecision: 100 × 0.13 = 13.00.
                tax = amount.multiply(taxRate).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
            }
            dynamicObject.set("taxamount", tax);
        }
    }
    
    /**
     * 计算 价税合计
     * 
     * @param isTax
     *            是否含税
     * @param dynamicObject
     *            需更新的分录
     */
    private void calAmountAndTax(Boolean isTax, DynamicObject dynamicObject) {
        if (isTax) {
            /**
             * priceandtax:含税单价 qty：数量 discountrate:折扣率 discountamount:折扣额 amountandtax :价税合计
             */
            BigDecimal priceAndTax = getNullToZero("priceandtax", dynamicObject);
            BigDecimal qty = getNullToZero("qty", dynamicObject);
            BigDecimal taxAmount = BigDecimal.ZERO;
            BigDecimal discountAmount = getNullToZero("discountamount", dynamicObject);
            BigDecimal discountRate = getNullToZero("discountrate", dynamicObject);
            boolean isZheKou = false;
            String discountType = dynamicObject.getString("discounttype");
            // A 100% rate discount rounds the gross amount before subtracting, and so does
            // calDiscountAmount, so the total comes out exactly zero. With qty 3 and priceandtax
            // 3.335, the gross 10.005 rounds to 10.01, the discount is 10.01, and the total is
            // 0.00. The other branch would give 10.005 − 10.01 = −0.005, which rounds to −0.01.
            if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)
                && BigDecimalConstants.ONEHUNDRED.compareTo(discountRate) == 0) {
                isZheKou = true;
            }
            if (isZheKou) {
                taxAmount =
                    qty.multiply(priceAndTax).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP)
                        .subtract(discountAmount);
            }
            else {
                taxAmount =
                    qty.multiply(priceAndTax).subtract(discountAmount).setScale(amountPrecision,
                        BigDecimal.ROUND_HALF_UP);
            }
            
            // The limit is checked before the value is stored, so a total that is too large is
            // never set on the row.
            setTaxAmountErrorTip(taxAmount);
            dynamicObject.set("amountandtax", taxAmount);
            
        }
        else {
            /**
             * amount:金额 tax:税额
             */
            BigDecimal amount = getNullToZero("amount", dynamicObject);
            BigDecimal tax = getNullToZero("taxamount", dynamicObject);
            BigDecimal taxAmount = amount.add(tax);
            
            // The net-mode total is amount + taxamount, so calAmount and calTaxAmount must run
            // first.
            setTaxAmountErrorTip(taxAmount);
            dynamicObject.set("amountandtax", taxAmount);
            
        }
    }
    
    /**
     * 价税合计超过上限时报错
     * 
     * @param taxAmount
     *            价税合计
     */
    public static void setTaxAmountErrorTip(BigDecimal taxAmount) {
        // Only the upper bound is checked; zero and negative totals pass.
        if (taxAmount.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            throw new KDBizException(
                CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MAX_TAX_AMOUNT()));
        }
    }
    
    /**
     * 根据折扣率和折扣类型，计算折扣额
     * 
     * @param isTax
     *            是否含税
     * @param dynamicObject
     *            单据分录行
     */
    public void calDiscountAmount(Boolean isTax, DynamicObject dynamicObject) {
        // The base is always the tax-inclusive price, so discountamount is a tax-inclusive figure
        // in both modes.
        BigDecimal price = getNullToZero("priceandtax", dynamicObject);
        BigDecimal qty = getNullToZero("qty", dynamicObject);
        BigDecimal discountRate = getNullToZero("discountrate", dynamicObject);
        String discountType = dynamicObject.getString("discounttype");
        BigDecimal discountAmount = BigDecimal.ZERO;
        
        if (StringUtils.isNotEmpty(discountType)) {
            DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
            if (null == discountTypeEnum) {
                // An unknown discount-type code returns without setting discountamount, so the
                // stored discount stays and is then read by the amount and actual-price helpers.
                return;
            }
            
            switch (discountTypeEnum) {
                case DISRATE:
                    // Example: priceandtax 11.3, qty 10, rate 10 gives 113 × 0.10 = 11.30.
                    discountAmount = price.multiply(qty)
                        .multiply(discountRate.divide(BigDecimalConstants.ONEHUNDRED,
                            discountRate.scale() + 2, BigDecimal.ROUND_HALF_UP))
                        .setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                    
                    break;
                case UNITDIS:
                case DISAMT:
                    // 按金额折扣时，折扣率不能超过单价
                    if (discountRate.compareTo(price) > 0) {
                        discountRate = BigDecimal.ZERO;
                        dynamicObject.set("discountrate", discountRate);
                    }
                    // In tax mode the per-unit discount is already tax-inclusive. In net mode it
                    // is grossed up by (1 + rate): qty 10, discount 1 and rate 13 give 10 × 1 ×
                    // 1.13 = 11.30.
                    if (isTax) {
                        discountAmount = qty.multiply(discountRate).setScale(amountPrecision,
                            BigDecimal.ROUND_HALF_UP);
                    }
                    else {
                        BigDecimal taxRate = getNullToZero("taxrate", dynamicObject);
                        taxRate =
                            taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2,
                                BigDecimal.ROUND_HALF_UP);
                        discountAmount = qty.multiply(discountRate).multiply((BigDecimal.ONE.add(taxRate)))
                            .setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                    }
                    break;
                // Other types, such as NULL, fall through with discountAmount still zero, and that
                // zero is stored.
                default:
                    break;
                
            }
            
        }
        
        dynamicObject.set("discountamount", discountAmount);
    }
    
    public BigDecimal getNullToZero(String key, DynamicObject dynamicObject) {
        // Every numeric read in this class goes through here, so a null header or entry value
        // behaves as zero in the arithmetic.
        BigDecimal value = dynamicObject.getBigDecimal(key);
        if (value == null) {
            value = BigDecimal.ZERO;
        }
        return value;
    }
    
}
