/*
 * Checks, when a product is received into stock, whether each component on its production order
 * has been issued at least as much as the received quantity needs. completePickValid finds the
 * order row that matches the receipt row and loads that row's component document from the given
 * entity. It keeps the components that isInRange accepts for the transaction type's range, and
 * asks qualityJudge to compare actual issue with required issue at the component unit's precision
 * and rounding. Each failing component adds a localized message; an empty collection means none
 * failed, and null means the check did not apply.
 */
package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 子件完全领料校验工具
 **/
public class CompletePickValidator {

    // 完全领料校验，返回未完全领料的提示信息；无需校验时返回null
    public static Collection<String> completePickValid(DynamicObject entryObj, DynamicObject manuBill,
            DynamicObject transactiontype, String entity) {
        // Returns null, meaning no check, when there is no order or needValid rejects it.
        if (manuBill == null || !needValid(entryObj, manuBill))
            return null;

        // The transactiontype argument is used here and in isInRange; needValid reads the type
        // stored on manuBill instead.
        boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");
        
        // curQTY is this receipt row's base quantity, added to the order row's earlier receipts
        // when the required amount is computed.
        BigDecimal curQTY = entryObj.getBigDecimal("baseqty");

        String materialNumber = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("number");
        String materialName = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("name");

        Collection<String> errMsgColls = new ArrayList<>();
        // 查找与入库行对应的生产订单行
        if (null != manuBill.getDynamicObjectCollection("treeentryentity")) {
            for (int k = 0; k < manuBill.getDynamicObjectCollection("treeentryentity").size(); k++) {
                DynamicObject manuEntryObj = manuBill.getDynamicObjectCollection("treeentryentity").get(k);

                Long manuEntryId = entryObj.getLong("manuentryid");
                // Only the order row whose primary key equals the receipt row's manuentryid is
                // checked; all other rows are skipped.
                if (manuEntryId.equals(manuEntryObj.getPkValue())) {
                    QFilter qfilter = new QFilter("orderentryid", "=", manuEntryObj.getPkValue());
                    // exists is checked first, so loadSingle runs only when entity holds a
                    // component document for this order row.
                    boolean isExists = QueryServiceHelper.exists(entity, new QFilter[] { qfilter });
                    if (isExists) {
                        // 累计入库基本数量（合格+不合格+报废）
                        BigDecimal accQty = BigDecimal.ZERO;
                        accQty = accQty.add(manuEntryObj.getBigDecimal("quainwaqty"))
                                .add(manuEntryObj.getBigDecimal("unquainwaqty"))
                                .add(manuEntryObj.getBigDecimal("scrinwaqty"));

                        // Only the listed fields are loaded, so any field read below must appear
                        // in this list.
                        DynamicObject mftStock = BusinessDataServiceHelper.loadSingle(entity,
                                "orderentryid,baseqty,unitid,"
                                        + "stockentry,"
                                        + "stockentry.materialid,stockentry.materialid.number,stockentry.materialid.name,stockentry.feedingqty,stockentry.qtytype,"
                                        + "stockentry.overissuecontrl,stockentry.demandqty,stockentry.fixscrap,stockentry.qtynumerator,"
                                        + "stockentry.qtydenominator,stockentry.lackraitioqty,stockentry.rejectedqty,stockentry.actissueqty,"
                                        + "stockentry.issuemode,stockentry.isbackflush,stockentry.iskeypart,stockentry.isbulkmaterial,stockentry.materialunitid "
                                ,
                                new QFilter[] { qfilter });

                        // baseQty is the divisor that scales component demand down to the received
                        // quantity.
                        BigDecimal baseQty = mftStock.getBigDecimal("baseqty");

                        // 子单据行校验：实际领用是否达到应领用
                        for (int j = 0; j < mftStock.getDynamicObjectCollection("stockentry").size(); j++) {
                            DynamicObject mftstockEntryObj = mftStock.getDynamicObjectCollection("stockentry").get(j);
                            
                            // 按物料单位的精度和舍入方式计算
                            DynamicObject unitid = mftstockEntryObj.getDynamicObject("materialunitid");
                            int precision = unitid.getInt("precision");
                            String precisionaccount = unitid.getString("precisionaccount");
                            // Rounding follows the unit's precisionaccount: 2 rounds down, 3
                            // rounds up, and anything else rounds half up. For example, at
                            // precision 2 the value 1.235 becomes 1.23, 1.24 or 1.24.
                            int deal = BigDecimal.ROUND_HALF_UP;
                            switch (precisionaccount) {
                            case "2":
                                deal = BigDecimal.ROUND_DOWN; break;
                            case "3":
                                deal = BigDecimal.ROUND_UP; break;
                            default:
                                deal = BigDecimal.ROUND_HALF_UP; break;
                            }
                            // 判断子单据行是否在校验范围内
                            if (isInRange(mftstockEntryObj, transactiontype)) {

                                // Inputs reach qualityJudge through a map keyed by name, so these
                                // keys must match the ones it reads.
                                HashMap<String, Object> judgeParam = new HashMap<String, Object>();
                                judgeParam.put("mftstockEntryObj", mftstockEntryObj);
                                judgeParam.put("isconsiderloss", isconsiderloss);
                                judgeParam.put("curQTY", curQTY);
                                judgeParam.put("accQty", accQty);
                                judgeParam.put("baseQty", baseQty);

                                HashMap<String, Object> judgeResult = qualityJudge(judgeParam, precision, deal);
                                boolean isPass = (Boolean) judgeResult.get("isPass");
                                if (!isPass) {
                                    String pNumber = mftstockEntryObj.getDynamicObject("materialid").getString("number");
                                    String pName = mftstockEntryObj.getDynamicObject("materialid").getString("name");
                                    
                                    //精度处理
                                    BigDecimal qtyA = (BigDecimal)judgeResult.get("qualityA");
                                    BigDecimal qtyB = (BigDecimal)judgeResult.get("qualityB");
                                    // The received quantity shown in the message is earlier
                                    // receipts plus this row, the same total used for the required
                                    // amount.
                                    BigDecimal qtyT = accQty.add(curQTY);
                                    
                                    // A zero quantity prints as the integer 0; other values are
                                    // shown at the unit's precision and rounding.
                                    String message = String.format(ResManager.loadKDString(
                                            "存在未完全领料的物料：入库产品编码“%1$s” 产品名称“%2$s” 累计入库基本数量“%3$s”，物料编码“%4$s” 物料名称“%5$s”应领用“%6$s”，实际领用“%7$s”。",
                                            "CompletePickValidator_0", "scmc-mm-mdc"),
                                            materialNumber, materialName, 
                                            qtyT.compareTo(BigDecimal.ZERO) == 0 ? qtyT.intValue() : qtyT.setScale(precision, deal), 
                                            pNumber, pName, 
                                            qtyB.compareTo(BigDecimal.ZERO) == 0 ? qtyB.intValue() : qtyB.setScale(precision, deal), 
                                            qtyA.compareTo(BigDecimal.ZERO) == 0 ? qtyA.intValue() : qtyA.setScale(precision, deal));
                                    errMsgColls.add(message);
                                }
                            }
                        }               
                    }
                }
            }
        }
        // Empty when no order row matches, no component document exists, or every in-range
        // component passed.
        return errMsgColls;
    }

    /**
     * Maps warehousrang to a component filter. A takes non-bulk components whose isbackflush is A,
     * B takes key parts, and C takes non-bulk components. Each case also excludes issuemode C, and
     * any other range value includes nothing.
     */
    private static boolean isInRange(DynamicObject mftstockEntryObj, DynamicObject transactiontype) {
        // 获取单据类型控制范围
        String warehousrang = transactiontype.getString("warehousrang");

        // 发料方式
        String issuemode = mftstockEntryObj.getString("issuemode");

        String isbackflush = mftstockEntryObj.getString("isbackflush");
        boolean isbulkmaterial = mftstockEntryObj.getBoolean("isbulkmaterial");
        boolean iskeypart = mftstockEntryObj.getBoolean("iskeypart");
        
        boolean inRangeFlag = false;
        
        switch (warehousrang) {
        case "A":
            // 1.非散料 2.参与倒冲
            if (!isbulkmaterial && "A".equals(isbackflush) && !"C".equals(issuemode)) {
               inRangeFlag = true;
            }
            break;
        case "B":
            // 关键件
            if (iskeypart && !"C".equals(issuemode)) {
                inRangeFlag = true;
            }
            break;
        case "C":
            // 非散料
            if (!isbulkmaterial && !"C".equals(issuemode)) {
                inRangeFlag = true;
            }
            break;
        }
        return inRangeFlag;
    }

    /**
     * The check applies only when the order's transaction type enables iswarehousingpick and the
     * receipt row's producttype is C.
     */
    private static boolean needValid(DynamicObject entryObj, DynamicObject manuBill) {

        DynamicObject transactiontype = manuBill.getDynamicObject("transactiontype");

        if (!transactiontype.getBoolean("iswarehousingpick")) {
            return false;
        }

        return "C".equals(entryObj.getString("producttype"));
    }

    /**
     * Compares actual issue A with required issue B and always returns isPass. Both quantities are
     * added only when A < B, and the caller relies on them to build its message.
     */
    private static HashMap<String, Object> qualityJudge(HashMap<String, Object> judgeParam, int precision, int deal) {

    	BigDecimal qualityA = BigDecimal.ZERO;
    	BigDecimal qualityB = BigDecimal.ZERO;
        HashMap<String, Object> result = new HashMap<String, Object>();

        DynamicObject mftstockEntryObj = (DynamicObject) judgeParam.get("mftstockEntryObj");
        boolean isconsiderloss = (boolean) judgeParam.get("isconsiderloss");
        BigDecimal curQTY = (BigDecimal) judgeParam.get("curQTY");
        BigDecimal accQty = (BigDecimal) judgeParam.get("accQty");
        BigDecimal baseQty = (BigDecimal) judgeParam.get("baseQty");

        // 实际领用（实发-退料+补料）
        qualityA = qualityA.add(mftstockEntryObj.getBigDecimal("actissueqty"))
                .subtract(mftstockEntryObj.getBigDecimal("rejectedqty"))
                .add(mftstockEntryObj.getBigDecimal("feedingqty"));
        // 按数量类型计算应领用
        String qtytype = mftstockEntryObj.getString("qtytype");
        // Quantity types other than A and C use demandqty as it is, with no scaling by receipts.
        if (!"A".equals(qtytype) && !"C".equals(qtytype)) {
            qualityB = mftstockEntryObj.getBigDecimal("demandqty");
        } else {
            String overissuecontrl = mftstockEntryObj.getString("overissuecontrl");
            qualityB = qualityB.add(accQty).add(curQTY);
            // A null fixscrap counts as zero.
            BigDecimal fixscrap = mftstockEntryObj
                .get("fixscrap") == null ? BigDecimal.ZERO : (BigDecimal) mftstockEntryObj.get("fixscrap");
            // 应领用=（需求数量-固定损耗）*累计入库数量/基本数量
            qualityB = qualityB.multiply(mftstockEntryObj.getBigDecimal("demandqty").subtract(fixscrap))
                .divide(baseQty, precision, deal);
            // With overissuecontrl B, the required amount is capped at lackraitioqty.
            if ("B".equals(overissuecontrl)
                && qualityB.compareTo(mftstockEntryObj.getBigDecimal("lackraitioqty")) > 0) {
                qualityB = mftstockEntryObj.getBigDecimal("lackraitioqty");
            }
        }

        boolean isPass = true;
        // Equal quantities pass: actual 24 against required 24 passes, while 23.99 fails.
        if (qualityA.compareTo(qualityB) >= 0) {
            isPass = true;
        } else {
            isPass = false;
            result.put("qualityA", qualityA);
            result.put("qualityB", qualityB);
        }
        result.put("isPass", isPass);
        return result;
    }
}
