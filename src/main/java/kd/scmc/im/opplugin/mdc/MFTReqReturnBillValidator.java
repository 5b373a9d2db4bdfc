/*
 * Checks requisition and return bills against their source manufacturing stock entries by working
 * out the in-process quantity each bill entry would leave, and adds a warning or an error when
 * that quantity goes negative on a return transaction type. validate first gathers the source
 * entry ids of all bill entries into four sets, split by the source entity key. For audit, submit
 * and chargeagainst it then calls calcPickingNum twice, once for the pom pair of sets and once for
 * the prop pair. Each call loads stock data for its pair and rescans every bill entry, so the two
 * calls share nothing but the bills. Any other operation adds no message.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

/**
 *
 * 领退料单在制数量校验器
 *
 */
public class MFTReqReturnBillValidator extends AbstractValidator {
    /**
     * Only the chargeagainst branch writes to this logger.
     */
    private static final Log logger = LogFactory.getLog(MFTReqReturnBillValidator.class);

    @Override
    public void validate() {
        // The trace span is closed by try-with-resources, even when a check throws.
        try (TraceSpan traceSpan = Tracer.create("MFTReqReturnBillValidator", "validate")) {
            String operate = getOperateKey();
            // Sets drop duplicate source entry ids, so an id shared by several bill entries is
            // looked up only once. The initial capacity of 16 is only a sizing hint.
            Set<Long> mainBillEntryId = new HashSet<>(16);
            Set<Long> mroMainBillEntryId = new HashSet<>(16);
            Set<Long> propMainBillEntryId = new HashSet<>(16);
            Set<Long> propMroMainBillEntryId = new HashSet<>(16);
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();
                for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                    DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                    // A source id of zero or less counts as no source, so that entry is left out
                    // of every lookup.
                    if (entryObj.getLong("mainbillentryid") > 0) {
                        // An entry whose mainbillentity matches none of the four keys is collected
                        // nowhere. Later it finds no stock data and gets no check.
                        if ("pom_mftstock".equals(entryObj.getString("mainbillentity"))) {
                            mainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                        } else if ("pom_mrostock".equals(entryObj.getString("mainbillentity"))) {
                            mroMainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                        } else if ("prop_mftstock".equals(entryObj.getString("mainbillentity"))) {
                            propMainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                        } else if ("prop_mrostock".equals(entryObj.getString("mainbillentity"))) {
                            propMroMainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                        }
                    }
                }
            }
            // The three handled operations do the same work and differ only in the operation name
            // passed on for the messages.
            switch (operate) {
                case "audit":
                    // 领退料单审核,计算在制数量
                    calcPickingNum(operate, mainBillEntryId, mroMainBillEntryId, "pom");
                    // The prop pass loops over all entries again. Entries whose id is not in the
                    // prop stock map are skipped there.
                    calcPickingNum(operate, propMainBillEntryId, propMroMainBillEntryId, "prop");
                    break;
                case "submit":
                    // 领退料单提交,计算在制数量
                    calcPickingNum(operate, mainBillEntryId, mroMainBillEntryId, "pom");
                    calcPickingNum(operate, propMainBillEntryId, propMroMainBillEntryId, "prop");
                    break;
                case "chargeagainst":
                    // 领退料单冲销,计算在制数量
                    logger.error("冲销开始");
                    calcPickingNum(operate, mainBillEntryId, mroMainBillEntryId, "pom");
                    calcPickingNum(operate, propMainBillEntryId, propMroMainBillEntryId, "prop");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 计算在制数量，为负时按退料控制给出提示
     */
    private void calcPickingNum(String operate, Set<Long> mainBillEntryId, Set<Long> mroMainBillEntryId, String appId) {
        // Production and maintenance stock data are merged into one map keyed by entry id string.
        // If both maps return the same key, putAll keeps the maintenance value.
        Map<String, Map<String, Object>> mftStock;
        if ("prop".equals(appId)) {
            mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryId, "prop_mftstock");
            mftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(mroMainBillEntryId, "prop_mrostock"));
        } else {
            mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryId, "pom_mftstock");
            mftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(mroMainBillEntryId, "pom_mrostock"));
        }
        // Every bill entry is visited, not only those collected for this pass. The map lookup
        // below is what picks out the relevant ones.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                BigDecimal baseQty = entryObj.getBigDecimal("baseqty");
                // The absolute value is used, so a negative base quantity on a return entry still
                // counts as its size.
                BigDecimal qty = baseQty.abs();
                // The source id is read as a string to match the map's keys. A miss means the
                // entry belongs to the other pass or has no source.
                Map<String, Object> manuObj = mftStock.get(entryObj.getString("mainbillentryid"));
                if (manuObj == null) {
                    continue;
                }
                BigDecimal actissueQty = (BigDecimal) manuObj.get("stockentry.actissueqty");
                BigDecimal rejectedQty = (BigDecimal) manuObj.get("stockentry.rejectedqty");
                BigDecimal feedingQty = (BigDecimal) manuObj.get("stockentry.feedingqty");
                BigDecimal useQty = (BigDecimal) manuObj.get("stockentry.useqty");
                // Charge-off formula. It reverses the return, giving the quantity back: actissue -
                // (rejected - qty) + feeding - use. With actissue 10, rejected 2, feeding 0, use 5
                // and qty 4, this gives 10 - (2 - 4) + 0 - 5 = 7.
                BigDecimal wipQty = actissueQty.subtract(rejectedQty.subtract(qty)).add(feedingQty).subtract(useQty);
                // Ordinary bills treat the entry as a further return instead. With the same
                // numbers, 10 - (2 + 4) + 0 - 5 = -1, which triggers the check below.
                if (!obj.getBoolean("ischargeoff")) {
                    wipQty = actissueQty.subtract(rejectedQty.add(qty)).add(feedingQty).subtract(useQty);
                }
                // A negative result only matters when the source's transaction type is flagged as
                // a return type. Otherwise no message is added.
                if (wipQty.compareTo(BigDecimal.ZERO) < 0 && (boolean) manuObj.get("transactiontypeid.isreturn")) {
                    if ("prop".equals(appId)) {
                        // Return control "A" gives a warning asking whether to continue, and "B"
                        // gives an error refusing the operation. Any other value adds nothing.
                        if ("A".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                            // The message shows the 1-based bill row (j + 1), the source bill
                            // number, the source row's own seq and the operation's display name.
                            String warn = String.format(
                                    ResManager.loadKDString("第%1$d行分录对应流程用料清单%2$s第%3$d行分录在制数量为负，是否继续%4$s？",
                                            "MFTReqReturnBillValidator_6", "scmc-mm-mdc", new Object[0]),
                                    j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"),
                                    OperateEnum.getValue(operate));
                            addWarningMessage(dataEntities[i], warn);
                        } else if ("B".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                            String error = String.format(
                                    ResManager.loadKDString("第%1$d行分录对应流程用料清单%2$s第%3$d行分录在制数量为负，不允许%4$s。",
                                            "MFTReqReturnBillValidator_7", "scmc-mm-mdc", new Object[0]),
                                    j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"),
                                    OperateEnum.getValue(operate));
                            addErrorMessage(dataEntities[i], error);
                        }
                    } else {
                        // The pom pass uses the same A/B rule, and its messages name the
                        // production component list.
                        if ("A".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                            String warn = String.format(
                                    ResManager.loadKDString("第%1$d行分录对应生产组件清单%2$s第%3$d行分录在制数量为负，是否继续%4$s？",
                                            "MFTReqReturnBillValidator_4", "scmc-mm-mdc", new Object[0]),
                                    j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"),
                                    OperateEnum.getValue(operate));
                            addWarningMessage(dataEntities[i], warn);
                        } else if ("B".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                            String error = String.format(
                                    ResManager.loadKDString("第%1$d行分录对应生产组件清单%2$s第%3$d行分录在制数量为负，不允许%4$s。",
                                            "MFTReqReturnBillValidator_5", "scmc-mm-mdc", new Object[0]),
                                    j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"),
                                    OperateEnum.getValue(operate));
                            addErrorMessage(dataEntities[i], error);
                        }
                    }
                }
            }
        }
    }
}
