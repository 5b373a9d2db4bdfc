/*
 * Validates the audit of an outsourced requisition-out bill one entry at a time before the audit
 * is allowed. Each entry needs a linked outsourcing purchase order that exists and has billstatus
 * "C". When the bill's inventory scheme has a transaction type, the entry is matched to a
 * component-list row in the entity named by its mainbillentity. That row's over-issue control or
 * negative-stock flag, together with the transaction type's bizdirection and transceiver codes,
 * decides which quantity rule applies. Each failed check adds an error naming the 1-based entry
 * row, and other operate keys are not checked.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外领料单审核操作校验器
 *
 */
public class OmReqOutBillValidator extends AbstractValidator {

    /**
     * Checks run only for the "audit" operate key. Errors for one bill accumulate, so a bill with
     * several bad rows gets one message per row.
     */
    @Override
    public void validate() {

        String operate = this.getOperateKey();
        switch (operate) {
            case "audit":
                for (int i = 0; i < this.dataEntities.length; i++) {
                    DynamicObject obj = this.dataEntities[i].getDataEntity();
                    for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                        DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                        // Only these fields are loaded for the purchase order, and billstatus is
                        // the one read below.
                        String selectFields = "id,billno,billstatus,transouttypeid,billentry.id,billentry.seq,billentry.material";
                        // A zero manubillid means no order is linked, so the row fails without any
                        // lookup. j + 1 turns the zero-based index into the row number shown to
                        // users.
                        if (0L == entryObj.getLong("manubillid")) {
                            this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第[%s]行分录委外订单为空，请检查数据的正确性。", "Om_OmReqOutBillValidator_0", "scmc-mm-mdc", new Object[0]), j + 1));
                        } else {
                            DynamicObject manuObj = BusinessDataServiceHelper.loadSingle(entryObj.getLong("manubillid"), "pm_om_purorderbill", selectFields);
                            if (manuObj == null) {
                                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第[%s]行分录委外订单不存在，不允许审核。", "Om_OmReqOutBillValidator_1", "scmc-mm-mdc", new Object[0]), j + 1));
                            } else if (!"C".equals(manuObj.getString("billstatus"))) {
                                // The order must carry status "C". Any other value fails the row,
                                // and the quantity checks below run only after this passes.
                                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第[%s]行分录委外订单不为审核状态，不允许审核。", "Om_OmReqOutBillValidator_2", "scmc-mm-mdc", new Object[0]), j + 1));
                            } else {
                                // The transaction type comes from the bill's inventory scheme.
                                // When it is null, the row gets no quantity check and passes.
                                DynamicObject transObj = obj.getDynamicObject("invscheme").getDynamicObject("transceivertype");//事务类型
                                if (null != transObj) {
                                    // Reloads the transaction type by its primary key and entity
                                    // name, so bizdirection and transceiver are read from the full
                                    // stored record.
                                    transObj = BusinessDataServiceHelper.loadSingle(transObj.getPkValue(), transObj.getDataEntityType().getName());
                                    // Matches the component-list entry whose id equals the
                                    // requisition row's mainbillentryid.
                                    QFilter qf1 = new QFilter("stockentry.id", "=", entryObj.getLong("mainbillentryid"));
                                    new QFilter("stockentry.overissuecontrl", "=", "B");
                                    // A null or empty source entity name fails the row, because
                                    // the lookup below uses it as the entity to query.
                                    if (null == entryObj.getString("mainbillentity") || "".equals(entryObj.getString("mainbillentity"))){
                                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第[%s]行分录来源单据为空，请检查数据的正确性。", "Om_OmReqOutBillValidator_3", "scmc-mm-mdc", new Object[0]), j + 1));
                                    }else {
                                        // If no component-list row matches, the row passes
                                        // unchecked. Otherwise queryOne reads that row's
                                        // quantities; each is kept as is, except that a value
                                        // comparing equal to zero becomes plain BigDecimal.ZERO.
                                        if (QueryServiceHelper.exists(entryObj.getString("mainbillentity"), new QFilter[]{qf1})) {
                                            // 查询领料单行对应的组件清单行
                                            DynamicObject stockObj = QueryServiceHelper.queryOne(entryObj.getString("mainbillentity"), "id,stockentry.overissuecontrl,stockentry.extraratioqty,stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,stockentry.scrapqty,stockentry.iscannegative", new QFilter[]{qf1});
                                            //领料单行对应的组件清单行的实发数量
                                            BigDecimal actQty = stockObj.getBigDecimal("stockentry.actissueqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.actissueqty");
                                            //领料单行对应的组件清单行的退料数量
                                            BigDecimal rejQty = stockObj.getBigDecimal("stockentry.rejectedqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.rejectedqty");
                                            //领料单行对应的组件清单行的补料数量
                                            BigDecimal feedQty = stockObj.getBigDecimal("stockentry.feedingqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.feedingqty");
                                            //领料单行对应的组件清单行的报废数量
                                            BigDecimal scrQty = stockObj.getBigDecimal("stockentry.scrapqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.scrapqty");
                                            //领料单行对应的组件清单行的超领数量
                                            BigDecimal extraratioQty = stockObj.getBigDecimal("stockentry.extraratioqty").compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.extraratioqty");
                                            // 组件清单超领控制为B，事务类型业务方向为0、收发类型为1时：出库基本数量+实发数量+补料数量-退料数量-报废数量不得超过超领数量
                                            if ("B".equals(stockObj.getString("stockentry.overissuecontrl")) && "0".equals(transObj.getString("bizdirection")) && "1".equals(transObj.getString("transceiver"))) {
                                                // With over-issue control "B", bizdirection "0" and
                                                // transceiver "1", the running total must stay
                                                // within the over-issue quantity. For example, base
                                                // 10, issued 50, fed 5, returned 3 and scrapped 2
                                                // give 10 + 50 + 5 - 3 - 2 = 60, which exceeds an
                                                // extraratioqty of 55 and fails.
                                                if (entryObj.getBigDecimal("baseqty").add(actQty).add(feedQty).subtract(rejQty).subtract(scrQty).compareTo(extraratioQty) > 0) {
                                                    // Quantities are printed through
                                                    // stripTrailingZeros().toPlainString(), so 5.000
                                                    // shows as 5 and no exponent form appears.
                                                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录出库基本数量[%2$s]+组件清单实发数量[%3$s]-组件清单退料数量[%4$s]+组件清单补料数量[%5$s]-组件清单报废数量[%6$s]超过组件清单领料上限数量[%7$s]，不允许审核。", "Om_OmReqOutBillValidator_4", "scmc-mm-mdc", new Object[0]),
                                                            j + 1, entryObj.getBigDecimal("baseqty").stripTrailingZeros().toPlainString(),
                                                            actQty.stripTrailingZeros().toPlainString(),
                                                            rejQty.stripTrailingZeros().toPlainString(),
                                                            feedQty.stripTrailingZeros().toPlainString(),
                                                            scrQty.stripTrailingZeros().toPlainString(),
                                                            extraratioQty.stripTrailingZeros().toPlainString()));
                                                }
                                                // 组件清单行不允许负库存，事务类型业务方向为1、收发类型为0时：
                                                // 基本数量+退料数量-补料数量不得超过实发数量
                                            } else if (Boolean.FALSE.equals(stockObj.get("stockentry.iscannegative"))
                                                    && "1".equals(transObj.getString("bizdirection")) && "0".equals(transObj.getString("transceiver")) && ((entryObj.getBigDecimal("baseqty").add(rejQty).subtract(feedQty)).compareTo(actQty)) > 0) {
                                                // This branch is reached when the over-issue
                                                // condition is false, the component row disallows
                                                // negative stock (iscannegative is FALSE),
                                                // bizdirection is "1" and transceiver is "0". For
                                                // example, base 8 + returned 3 - fed 1 = 10 against
                                                // issued 9 fails because 10 > 9.
                                                this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录退料数量[%2$s]-组件清单补料数量[%3$s]超过组件清单实发数量[%4$s]，不允许审核。", "Om_OmReqOutBillValidator_5", "scmc-mm-mdc", new Object[0]),
                                                        j + 1, entryObj.getBigDecimal("baseqty").stripTrailingZeros().toPlainString(),
                                                        feedQty.stripTrailingZeros().toPlainString(),
                                                        actQty.stripTrailingZeros().toPlainString()));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
    }
}
