/*
 * Checks that unauditing or charging against a requisition issue bill does not drive the
 * in-process quantity of its source component rows below zero, and that backflush bills are not
 * unaudited manually. validate sorts entries by source entity into four id sets. It loads the
 * source rows into one map for the pom entities and one for the prop entities, then dispatches on
 * the operation key. Unaudit runs validateinvsheme per bill and then qtyValidator once per map;
 * charge-against runs beginChargeAgainst once per map; any other operation adds no message. Both
 * quantity methods warn or reject depending on the source transaction type.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

public class MFTReqProBillValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(MFTReqProBillValidator.class);
    
    /**
     * These operation keys turn on collecting source entry ids, and the switch below compares
     * against the same literal strings, so renaming one here without the other splits the two
     * checks.
     */
    private static String KEY_UNAUDIT = "unaudit";
    private static String KEY_CHARGEAGAINST = "chargeagainst";
    
    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("MFTReqProBillValidator", "validate");) {
            String operate = this.getOperateKey();
            // One set per source entity keeps the ids apart, so each query below runs against its
            // own entity.
            Set<Long> mainBillEntryId = new HashSet<>(16);
            Set<Long> mroMainBillEntryId = new HashSet<>(16);
            Set<Long> propMainBillEntryId = new HashSet<>(16);
            Set<Long> propMroMainBillEntryId = new HashSet<>(16);

            // For any other operation the sets stay empty; only entries with a positive source
            // entry id and one of the four recognised source entities are collected, and the rest
            // are ignored.
            if (StringUtils.equals(KEY_UNAUDIT, operate) || StringUtils.equals(KEY_CHARGEAGAINST, operate)) {
                for (int i = 0; i < this.dataEntities.length; i++) {
                    DynamicObject obj = this.dataEntities[i].getDataEntity();
                    for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                        DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                        if (entryObj.getLong("mainbillentryid") > 0) {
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
            }
            // The pom_mftstock and pom_mrostock results are merged into one map and the prop pair
            // into another; because entries look rows up by their source entry id as a string, a
            // key returned for both entities of a pair keeps the value from the later putAll.
            Map<String, Map<String, Object>> mftStock =
                MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryId, "pom_mftstock");
            mftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(mroMainBillEntryId, "pom_mrostock"));
            Map<String, Map<String, Object>> propMftStock =
                MftReqOutBillUtil.getMftStockByMainBillEntryIds(propMainBillEntryId, "prop_mftstock");
            propMftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(propMroMainBillEntryId, "prop_mrostock"));

            switch (operate) {
                // 反审核
                case "unaudit":
                    // The backflush check runs before the quantity checks, and nothing here skips
                    // the quantity checks for a bill that failed it, so one bill can collect
                    // several messages.
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        validateinvsheme(dataEntity);
                    }
                    qtyValidator(operate, mftStock,"pom");
                    qtyValidator(operate, propMftStock,"prop");
                    break;
                // 冲销
                case "chargeagainst":
                    logger.error("冲销开始");
                    beginChargeAgainst(operate, mftStock,"pom");
                    beginChargeAgainst(operate, propMftStock,"prop");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For each entry with a source row, recomputes the in-process quantity left after the return
     * as issued minus rejected minus used plus fed minus the absolute base quantity. A negative
     * result matters only when the source transaction type is a return type: return control A adds
     * a warning asking whether to continue, B adds a blocking error, and any other value adds
     * nothing. appId only picks the message wording, with prop naming process material lists and
     * anything else naming production component lists.
     */
    private void qtyValidator(String operate, Map<String, Map<String, Object>> mftStock,String appId) {
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            // With no source rows at all, the loop stops before any quantity check.
            if (mftStock.size() == 0) {
                break;
            }
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                // Taking the absolute value makes the check independent of the sign of baseqty on
                // the bill.
                BigDecimal qty = entryObj.getBigDecimal("baseqty").abs();
                Map<String, Object> manuObj = mftStock.get(entryObj.getString("mainbillentryid"));
                // An entry with no matching source row is skipped. This includes entries whose
                // source belongs to the other application's map.
                if (manuObj == null) {
                    continue;
                }

                BigDecimal actissueQty = (BigDecimal)manuObj.get("stockentry.actissueqty");
                BigDecimal rejectedQty = (BigDecimal)manuObj.get("stockentry.rejectedqty");
                BigDecimal feedingQty = (BigDecimal)manuObj.get("stockentry.feedingqty");
                BigDecimal useQty = (BigDecimal)manuObj.get("stockentry.useqty");

                // Example: issued 10, rejected 2, used 5, fed 0 and a base quantity of -4 give 10
                // - 2 - 5 + 0 - 4 = -1, which is below zero and is reported if the transaction
                // type is a return type.
                BigDecimal bigDecimal = actissueQty.subtract(rejectedQty).subtract(useQty).add(feedingQty).subtract(qty);
                // 在制数量小于零 且事务类型的“是否退库”为true
                if (bigDecimal.compareTo(BigDecimal.ZERO) < 0 && (boolean)manuObj.get("transactiontypeid.isreturn")) {
                	// The row number in the message is the 1-based entry row j + 1, while the bill
                	// number and sequence come from the source row, so the user can locate the
                	// component line.
                	if("prop".equals(appId)) {
                		if ("A".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                            String format = String.format(
                                ResManager.loadKDString("第%1$d行分录对应流程用料清单 %2$s第%3$s行分录在制数量为负，是否继续%4$s？",
                                    "MFTReqProBillValidator_11", "scmc-mm-mdc", new Object[0]),
                                j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                            this.addWarningMessage(this.dataEntities[i], format);
                        } else if ("B".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                            String format = String.format(
                                ResManager.loadKDString("第%1$d行分录对应流程用料清单 %2$s第%3$s行分录在制数量为负，不允许%4$s。",
                                    "MFTReqProBillValidator_12", "scmc-mm-mdc", new Object[0]),
                                j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                            this.addErrorMessage(this.dataEntities[i], format);
                        }
                	}else {
                		if ("A".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                            String format = String.format(
                                ResManager.loadKDString("第%1$d行分录对应生产组件清单%2$s第%3$s行分录“在制数量”为负，是否继续%4$s？",
                                    "MFTReqProBillValidator_7", "scmc-mm-mdc", new Object[0]),
                                j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                            this.addWarningMessage(this.dataEntities[i], format);
                        } else if ("B".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                            String format = String.format(
                                ResManager.loadKDString("第%1$d行分录对应生产组件清单%2$s第%3$s行分录“在制数量”为负，不允许%4$s。",
                                    "MFTReqProBillValidator_8", "scmc-mm-mdc", new Object[0]),
                                j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                            this.addErrorMessage(this.dataEntities[i], format);
                        }
                	}
                }
            }
        }
    }
    
    /**
     * This applies the same rule as qtyValidator for charge-against. It skips the backflush check
     * and has no early stop on an empty map; an entry with no source row is skipped.
     */
    private void beginChargeAgainst(String operate, Map<String, Map<String, Object>> mftStock, String appId) {
    	for(int i = 0; i < this.dataEntities.length; i++) {
    		DynamicObject obj = this.dataEntities[i].getDataEntity();
    		for(int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
    			DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
    			// Unlike qtyValidator, the signed base quantity is used, so a negative base
    			// quantity raises the remaining figure instead of lowering it.
    			BigDecimal qty = entryObj.getBigDecimal("baseqty");
    			Map<String, Object> manuObj = mftStock.get(entryObj.getString("mainbillentryid"));
    			if(manuObj == null) {
    				continue;
    			}
    			BigDecimal actissueQty = (BigDecimal) manuObj.get("stockentry.actissueqty");
    			BigDecimal rejectedQty = (BigDecimal) manuObj.get("stockentry.rejectedqty");
    			BigDecimal feedingQty = (BigDecimal) manuObj.get("stockentry.feedingqty");
    			BigDecimal useQty = (BigDecimal) manuObj.get("stockentry.useqty");
    			actissueQty = actissueQty.subtract(qty);
    			// Example: issued 10, base quantity 4, rejected 2, used 5 and fed 0 give 10 - 4 -
    			// 2 - 5 + 0 = -1, so a return-type transaction triggers the A warning or the B
    			// error; with a base quantity of -4 the result is 7 and nothing is reported.
    			BigDecimal bigDecimal = actissueQty.subtract(rejectedQty).subtract(useQty).add(feedingQty);
    			if (bigDecimal.compareTo(BigDecimal.ZERO) < 0 && (boolean)manuObj.get("transactiontypeid.isreturn")) {
    				// The message keys and texts match those in qtyValidator for each appId, so a
    				// wording change has to be made in both methods.
    				if("prop".equals(appId)) {
                		if ("A".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                            String format = String.format(
                                ResManager.loadKDString("第%1$d行分录对应流程用料清单 %2$s第%3$s行分录在制数量为负，是否继续%4$s？",
                                    "MFTReqProBillValidator_11", "scmc-mm-mdc", new Object[0]),
                                j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                            this.addWarningMessage(this.dataEntities[i], format);
                        } else if ("B".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                            String format = String.format(
                                ResManager.loadKDString("第%1$d行分录对应流程用料清单 %2$s第%3$s行分录在制数量为负，不允许%4$s。",
                                    "MFTReqProBillValidator_12", "scmc-mm-mdc", new Object[0]),
                                j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                            this.addErrorMessage(this.dataEntities[i], format);
                        }
                	}else {
                		if ("A".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                            String format = String.format(
                                ResManager.loadKDString("第%1$d行分录对应生产组件清单%2$s第%3$s行分录“在制数量”为负，是否继续%4$s？",
                                    "MFTReqProBillValidator_7", "scmc-mm-mdc", new Object[0]),
                                j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                            this.addWarningMessage(this.dataEntities[i], format);
                        } else if ("B".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                            String format = String.format(
                                ResManager.loadKDString("第%1$d行分录对应生产组件清单%2$s第%3$s行分录“在制数量”为负，不允许%4$s。",
                                    "MFTReqProBillValidator_8", "scmc-mm-mdc", new Object[0]),
                                j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                            this.addErrorMessage(this.dataEntities[i], format);
                        }
                	}
    			}
    		}
    	}
    }
    
    /**
     * Only the presence of the ismanual variable in the operation option is tested, not its value;
     * when it is present, a bill marked isbackflush gets an error and other bills pass.
     */
    private void validateinvsheme(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        if (this.getOption().containsVariable("ismanual")) {
            if (dataEntity.getBoolean("isbackflush")) { // 倒冲领料单不允许手工反审核
                this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("倒冲领料单，不允许手工反审核。", "MFTReqProBillValidator_10", "scmc-mm-mdc", new Object[0]));
            }
        }
    }
}
