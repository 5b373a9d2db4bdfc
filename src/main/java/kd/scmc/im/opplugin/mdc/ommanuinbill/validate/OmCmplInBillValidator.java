/*
 * On audit, warns about or blocks inbound bills whose products were stocked in without enough
 * material issued against the order's stock list. A first pass rejects bills without an inventory
 * scheme and collects order and order-entry ids from bills that are not type B, not of the
 * BIZ_TYPE business type and not reverse. A second pass with the same skip rules checks each
 * entry, using one getOrderById call and one lazily run stock list query grouped by order entry
 * id. needValid selects entries, isInRange selects stock rows, and qualityJudge compares issued
 * with required quantity, with failures becoming warnings or errors.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

public class OmCmplInBillValidator extends AbstractValidator {
    /**
     * Business type primary key compared as text with each bill's biztype; bills of this type are
     * skipped in both passes.
     */
    private static final String BIZ_TYPE = "990500657985463296";
    @Override
    public void validate() {
        String operate = getOperateKey();
        switch (operate) {
            // Only audit is checked; other operations add no messages.
            case "audit":
                //审核时
                Set<Long> manuBillIds = new HashSet<>(16);
                Set<Long> manuEntryIds = new HashSet<>(16);
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject dataEntity = dataEntities[i].getDataEntity();
                    String modeltype = dataEntity.getString("modeltype");
                    // The biztype primary key is converted to text for the comparison with
                    // BIZ_TYPE.
                    if ("B".equals(modeltype) || BIZ_TYPE.equals(dataEntity.getDynamicObject("biztype").getPkValue() + "")) {
                        continue;
                    }
                    //校验-库存事务必填
                    if(dataEntity.getDynamicObject("invscheme")==null){
                        String msg = ResManager.loadKDString("请选择“库存事务”，以确保审核通过。", "OmCmplInBillValidator_0", "scmc-mm-mdc");
                        addErrorMessage(dataEntities[i], msg);
                        continue;
                    }
                    DynamicObject invscheme = dataEntity.getDynamicObject("invscheme");
                    //业务方向为逆向时不校验是否领齐料
                    boolean flag = "1".equals(invscheme.getString("bizdirection"));
                    if (flag){
                        continue;
                    }
                    DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("billentry");
                    for (DynamicObject dyObj:col) {
                        manuBillIds.add(dyObj.getLong("manubillid"));
                        manuEntryIds.add(dyObj.getLong("manuentryid"));
                    }
                }
                //生产订单查询
                Map<Long, Map<String, Object>> orderById = MftReqOutBillUtil.getOrderById(manuBillIds,"om_mftorder");

                Map<Long, List<Map<String,Object>>> orderEntryMap = new HashMap<>(16);

                // Defers the stock list query until the first entry that needs validation, so a
                // batch with none never runs it; when it runs, it covers the manuEntryIds of all
                // bills at once.
                boolean isfirst = true;
                for(ExtendedDataEntity dataEntity: dataEntities){
                    DynamicObject obj = dataEntity.getDataEntity();
                    String modeltype = obj.getString("modeltype");
                    // Repeats the first pass's skip rules, so bills excluded or rejected there are
                    // not checked again.
                    if ("B".equals(modeltype) || BIZ_TYPE.equals(obj.getDynamicObject("biztype").getPkValue() + "")
                            || obj.getDynamicObject("invscheme") == null || "1".equals(obj.getDynamicObject("invscheme").getString("bizdirection"))) {
                        continue;
                    }
                    DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
                    for (DynamicObject entryObj:col) {
                        Map<String, Object> manuBill = orderById.get(entryObj.getLong("manuentryid"));
                        // Entries whose order data is missing or that fail needValid are skipped
                        // before any stock list work.
                        if(manuBill != null && needValid(entryObj, manuBill)){
                            //当前入库数量
                            BigDecimal curQTY = entryObj.getBigDecimal("baseqty");
                            //成品编号名称
                            String materialNumber = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("number");
                            String materialName = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("name");

                            //获取到物料需求的数量。
                            //1.只执行一次 2.根据生产订单分录的id查询用料清单
                            if(isfirst){
                                isfirst = false;
                                List<Map<String, Object>> list = MftReqOutBillUtil.getStockByOrderEntryIdV1(manuEntryIds, "om_mftstock");
                                // Groups stock rows by order entry id; the key is cast to Long.
                                orderEntryMap = list.stream().collect(Collectors.groupingBy(stockMap -> (Long) stockMap.get("orderentryid")));
                            }
                            // Null when the order entry has no stock rows, in which case the entry
                            // is not checked.
                            List<Map<String, Object>> mapList = orderEntryMap.get(entryObj.getLong("manuentryid"));

                            //处理加工仓库 "transactiontype.iswarehousingpick" =true 并且产品类型=C产品
                            //1.统计累计入库数量
                            //2.保证有机会发料
                            /*委外入库与完工入库的发料逻辑。
                            1.累计入库量 >= 累计额定用量
                            2.处理方式（提示 和 阻止操作）*/
                            BigDecimal accQty = BigDecimal.ZERO;
                            // Accumulated inbound quantity is the sum of the qualified,
                            // unqualified and scrap inbound quantities of the order, for example
                            // 40 + 5 + 5 = 50.
                            accQty = accQty.add((BigDecimal)manuBill.get("treeentryentity.quainwaqty"))
                                    .add((BigDecimal)manuBill.get("treeentryentity.unquainwaqty"))
                                    .add((BigDecimal)manuBill.get("treeentryentity.scrinwaqty"));
                            if (mapList != null) {
                                // Each stock row is checked independently, so one entry can
                                // produce several messages, one per short material.
                                for (int i = 0; i < mapList.size(); i++) {
                                    // Rows whose stock entry id is null or 0 carry no material to
                                    // check.
                                    if (null == mapList.get(i).get("stockentry.id") || 0L == (Long) mapList.get(i).get("stockentry.id")){
                                        continue;
                                    }
                                    //物料精度值和精度账户
                                    int precision = (Integer)mapList.get(i).get("stockentry.materialunitid.precision");
                                    String precisionaccount = (String)mapList.get(i).get("stockentry.materialunitid.precisionaccount");
                                    // deal is the rounding mode derived from the unit's precision
                                    // account; precision and deal drive both the required-quantity
                                    // division and the message formatting.
                                    int deal = MftReqOutBillUtil.getPrecisionaccount(precisionaccount);
                                    //将各种场景下需要的参数传过去，封装到map 中,用于传参和放回结构返回。
                                    //1.范围
                                    if (isInRange(mapList.get(i))){
                                        //进行判断的前提条件。
                                        HashMap<String, Object> judgeParam = new HashMap<>(32);
                                        //实发数量
                                        judgeParam.put("actissueqty",mapList.get(i).get("stockentry.actissueqty"));
                                        //加工退料可能的退料数量
                                        judgeParam.put("rejectedqty",mapList.get(i).get("stockentry.rejectedqty"));
                                        //加工补料可能的补料数量
                                        judgeParam.put("feedingqty",mapList.get(i).get("stockentry.feedingqty"));

                                        //用量类型
                                        judgeParam.put("qtytype",mapList.get(i).get("stockentry.qtytype"));
                                        //欠料控制
                                        judgeParam.put("overissuecontrl",mapList.get(i).get("stockentry.overissuecontrl"));
                                        //固定损耗
                                        judgeParam.put("fixscrap",mapList.get(i).get("stockentry.fixscrap"));
                                        //在使用额定用量的时候需要的。 需求数量
                                        judgeParam.put("demandqty",mapList.get(i).get("stockentry.demandqty"));
                                        //欠料比例可供量
                                        judgeParam.put("lackraitioqty",mapList.get(i).get("stockentry.lackraitioqty"));
                                        //是否考虑损耗
                                        judgeParam.put("isconsiderloss",mapList.get(i).get("transactiontypeid.isconsiderloss"));
                                        //当前入库数量
                                        judgeParam.put("curQTY",curQTY);
                                        //累计入库数量
                                        judgeParam.put("accQty",accQty);

                                        // baseqty is the stock list's own field rather than a
                                        // stock entry field, and it is the divisor that turns
                                        // inbound quantity into a proportional requirement.
                                        judgeParam.put("baseQty",mapList.get(i).get("baseqty"));
                                        //经过判断之后的结果
                                        HashMap<String, Object> judgeResult = qualityJudge(judgeParam,precision,deal);
                                        //从结果中获取经过条件判断后的结果。是否通过的结果
                                        boolean isPass = (boolean) judgeResult.get("isPass");
                                        if(!isPass){
                                            String pNumber  = (String)mapList.get(i).get("stockentry.materialid.masterid.number");
                                            String pName  = (String)mapList.get(i).get("stockentry.materialid.masterid.name");
                                            BigDecimal qtyA = (BigDecimal) judgeResult.get("qualityA");
                                            BigDecimal qtyB = (BigDecimal) judgeResult.get("qualityB");
                                            // Total inbound quantity including this bill, shown as
                                            // the accumulated inbound quantity in the message.
                                            BigDecimal qtyT = accQty.add(curQTY);
                                            // Zero values print as 0; others are scaled to the
                                            // unit precision with rounding mode deal.
                                            String message = String.format(ResManager.loadKDString("存在未完全领料的物料：入库产品编码“%1$s”、产品名称“%2$s” 累计入库基本数量“%3$s”，物料编码“%4$s”、物料名称“%5$s”应领用“%6$s”，实际领用“%7$s”。", "OmCmplInBillValidator_5", "scmc-mm-mdc"),
                                                    materialNumber, materialName, qtyT.compareTo(BigDecimal.ZERO) == 0 ? qtyT.intValue() : qtyT.setScale(precision, deal).toPlainString(),
                                                    pNumber, pName, qtyB.compareTo(BigDecimal.ZERO) == 0 ? qtyB.intValue() : qtyB.setScale(precision, deal).toPlainString(),
                                                    qtyA.compareTo(BigDecimal.ZERO) == 0 ? qtyA.intValue() : qtyA.setScale(precision, deal).toPlainString());
                                            // Warehouse control A only warns, B blocks the audit,
                                            // and any other value adds no message.
                                            if ("A".equals(manuBill.get("transactiontype.warehouscontrol"))){
                                                addWarningMessage(dataEntity, message);
                                            }else if("B".equals(manuBill.get("transactiontype.warehouscontrol"))){
                                                addErrorMessage(dataEntity, message);
                                            }
                                        }
                                    }
                                }
                            }
                        }else{
                            continue;
                        }
                    }
                }
                break;
            default:
                break;
        }

    }
    //场景条件
    private static boolean needValid(DynamicObject entryObj,Map<String, Object> manuBill){
        //1.生产订单头 "transactiontype.iswarehousingpick" =true
        //2.产品类型为C类型
        Boolean isWarehousingPick = (Boolean)manuBill.get("transactiontype.iswarehousingpick");
        if (!isWarehousingPick){
            return false;
        }
        return "C".equals(entryObj.getString("producttype"));
    }
    //范围条件
    private static Boolean isInRange(Map<String, Object> stockMap){
        String warehousrang = (String) stockMap.get("transactiontypeid.warehousrang");
        String issuemode = (String)stockMap.get("stockentry.issuemode");
        String isbackflush = (String) stockMap.get("stockentry.isbackflush");
        Boolean isbulkmaterial = (Boolean) stockMap.get("stockentry.isbulkmaterial");
        boolean iskeypart = (boolean) stockMap.get("stockentry.iskeypart");
        Boolean inRangeFlag = false;
        switch (warehousrang) {
            case "A":
                /*
                 * 控制范围选A 全部物料
                 * 不启用批量领料 且 倒冲标识为A 且 管理控制不为C(只入不领)时生效
                 */
                if(!isbulkmaterial && "A".equals(isbackflush) && !"C".equals(issuemode)){
                    inRangeFlag = true;
                }
                break;
            case "B":
                /*
                 * 控制范围选择 B：关键件
                 * 关键件 且管理控制选择不为C(只入不领)时
                 */
                if(iskeypart && !"C".equals(issuemode)){
                    inRangeFlag = true;
                }
                break;
            case "C":
                /*
                 * 控制范围选 C
                 * 不启用批量领料 且管理控制选择不为C(只入不领)时
                 */
                if( !isbulkmaterial && !"C".equals(issuemode)){
                    inRangeFlag = true;
                }
                break;
            default:
                break;
        }
        return inRangeFlag;
    }

    //前提已经达到限制范围，需要进行进一步的判断 是否存在。 直接委外入库单的控制欠料与否。
    private static HashMap<String, Object> qualityJudge(HashMap<String, Object> judgeParam,int precision, int deal){
        //A  B 是未进行处理之前的量。
        BigDecimal qualityA = BigDecimal.ZERO;
        BigDecimal qualityB = BigDecimal.ZERO;
        HashMap<String, Object> result = new HashMap<>();

        //通用参数。
        BigDecimal curQTY = (BigDecimal) judgeParam.get("curQTY");
        BigDecimal accQty = (BigDecimal) judgeParam.get("accQty");
        BigDecimal baseQty = (BigDecimal) judgeParam.get("baseQty");

        //A 类型不变。
        qualityA = qualityA.add((BigDecimal) judgeParam.get("actissueqty")).subtract((BigDecimal) judgeParam.get("rejectedqty"))
                .add((BigDecimal) judgeParam.get("feedingqty"));
        String qtytype = (String) judgeParam.get("qtytype");

        //直接提取方式，倒冲方式。
        if(("A".equals(qtytype) || "C".equals(qtytype))){
            String overissuecontrl = (String) judgeParam.get("overissuecontrl");
            qualityB = qualityB.add(accQty).add(curQTY);
            //欠料控制 为不允许欠料 需要用 固定损耗(需求数量-固定损耗)* 累计入库基本数量；小于(大于)等于；可供量
            BigDecimal fixscrap = judgeParam.get("fixscrap") == null ? BigDecimal.ZERO : (BigDecimal)judgeParam.get("fixscrap");
            qualityB = (qualityB.multiply((((BigDecimal) judgeParam.get("demandqty")).subtract(fixscrap)))).divide(baseQty, precision, deal);
            // With shortage control B, the requirement is capped at the shortage-ratio available
            // quantity; for example, 72 is capped to 65 when lackraitioqty is 65.
            if("B".equals(overissuecontrl) && qualityB.compareTo((BigDecimal) judgeParam.get("lackraitioqty")) > 0){
                qualityB = (BigDecimal) judgeParam.get("lackraitioqty");
            }
        }else {//额定用量方式。
            qualityB = (BigDecimal) judgeParam.get("demandqty");
        }

        boolean isPass;
        // Equal quantities pass.
        if (qualityA.compareTo(qualityB) >= 0){
            isPass = true;
        }else {
            isPass = false;
            // Quantities are stored only on failure, and the caller reads them only then.
            result.put("qualityA",qualityA);
            result.put("qualityB",qualityB);
        }
        result.put("isPass",isPass);
        return result;
    }
}
