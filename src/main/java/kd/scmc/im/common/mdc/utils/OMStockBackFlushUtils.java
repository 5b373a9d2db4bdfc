/*
 * Works out backflush quantities and statuses for outsourced completion warehousing entries
 * against the entries of their outsourced material lists. Pairs are identified by a backflush code
 * "source,warehousing entry id,material list entry id", e.g. "A,1001,2002". getBFBillInfo pairs
 * warehousing entries with qualifying material list entries, getCanBFQty gives what each pair
 * should backflush, and getUnExistBFInfo sums what issue and return bills already backflushed.
 * updateBFStatusByEntryId chains these to grade each pair, rolls the grades up per warehousing
 * entry through AutoBackFlushUtils and saves the entries; updateStockBFInfo separately sets the
 * close flag on backflush platform records.
 */
package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 委外倒冲工具类（委外完工入库单 im_mdc_omcmplinbill、委外备料单 om_mftstock）
 */
public class OMStockBackFlushUtils {
    private OMStockBackFlushUtils() {
    }

    private static final String STOCK_NAME = "om_mftstock";
    /**
     * Field on a warehousing entry holding the order entry id used to look up its material list.
     */
    private static final String ORDER_ENTRY_ID_NAME = "billentry.manuentryid";

    /**
     * @param: unExistEntryIds 倒冲编码（单据来源,入库单分录id,备料单分录id）
     * @Description: 获取委外出库单、委外退料单已倒冲的基本数量
     */
    public static Map<String, List<Object>> getUnExistBFInfo(List<String> unExistEntryIds) {
        // Each code starts as [0, false]; only the quantity slot changes below, and a code with no
        // matching bills keeps 0.
        Map<String, List<Object>> res = new HashMap<>(unExistEntryIds.size());
        Set<Long> sourceBillEntryidSet = new HashSet<>(16);
        Set<Long> stockEntryIdSet = new HashSet<>(16);
        for (String unExistEntryId : unExistEntryIds) {
            String[] split = unExistEntryId.split(",");
            // Each code needs at least three comma-separated parts with numeric second and third
            // parts, otherwise parsing throws.
            sourceBillEntryidSet.add(Long.parseLong(split[1]));
            stockEntryIdSet.add(Long.parseLong(split[2]));
            List<Object> info = new ArrayList<>(2);
            info.add(BigDecimal.ZERO);
            info.add(false);
            res.put(unExistEntryId, info);
        }
        for (String entityName : new String[]{"im_mdc_omoutbill", "im_mdc_omreturnbill"}) {
            // The two in-filters pair every collected warehousing id with every material list id,
            // so rows for unrequested pairs can come back; the lookup in res drops them.
            QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet);
            filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIdSet));
            filter.and(new QFilter("ischargeoff", "=", false));
            filter.and(new QFilter("ischargeoffed", "=", false));
            DynamicObjectCollection bills = QueryServiceHelper.query(entityName,
                    "billentry.srcbillentryid,billentry.mainbillentryid,billentry.remainreturnbaseqty", new QFilter[]{filter});
            for (DynamicObject bill : bills) {
                // 委外入库来源均为A
                String idStr = "A," + bill.getString("billentry.srcbillentryid") + "," + bill.getString("billentry.mainbillentryid");
                List<Object> info = res.get(idStr);
                if (info != null) {
                    // Quantities add as absolute values from both bill types, e.g. 5 on an issue
                    // bill and -2 on a return bill give 7.
                    info.set(0, ((BigDecimal) info.get(0)).add(bill.getBigDecimal("billentry.remainreturnbaseqty").abs()));
                }
            }
        }
        return res;
    }

    /**
     * @param: unExistEntryIds 倒冲编码
     * @param: bfclose A:倒冲关闭 B:倒冲反关闭
     * @Description: 更新委外倒冲平台记录的关闭状态
     */
    public static Map<String, List<Object>> updateStockBFInfo(List<String> unExistEntryIds, String bfclose) {
        // Platform records are loaded by source letter only, then narrowed to exact codes through
        // this set.
        Set<String> keys = new HashSet<>(unExistEntryIds);
        Set<String> sourceBillEntrySet = new HashSet<>(16);
        for (String id : unExistEntryIds) {
            sourceBillEntrySet.add(id.split(",")[0]);
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("im_mdc_backflushstock",
                "sourcebillentry,sourcebillentryid,stockentryid,actissuebfqty,bfclose",
                new QFilter[]{new QFilter("sourcebillentry", "in", sourceBillEntrySet)});
        List<DynamicObject> changed = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            String idStr = bill.getString("sourcebillentry") + "," + bill.getString("sourcebillentryid") + ","
                    + bill.getString("stockentryid");
            if (!keys.contains(idStr)) {
                continue;
            }
            // A bfclose value other than A or B leaves the flag as it was, though the record is
            // still passed to update.
            if ("A".equals(bfclose)) {
                bill.set("bfclose", true);
            } else if ("B".equals(bfclose)) {
                bill.set("bfclose", false);
            }
            changed.add(bill);
        }
        SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        // The returned map is always empty; the effect lies in the updated records.
        return new HashMap<>(16);
    }

    /**
     * @param: bills 委外完工入库单分录
     * @param: sourcebill 单据来源
     * @param: model 委外倒冲平台筛选条件（可为空）
     * @Description: 入库单分录 x 委外备料单分录：[入库单分录, 备料单分录, 备料单]
     */
    public static List<List<Object>> getBFBillInfo(DynamicObjectCollection bills, String sourcebill, IDataModel model) {
        List<List<Object>> gridList = new ArrayList<>(16);
        // Order entry ids from all warehousing entries are gathered first so material lists come
        // from one lookup.
        Set<Object> orderEntryId = new HashSet<>(bills.size());
        for (DynamicObject bill : bills) {
            orderEntryId.add(bill.getLong(ORDER_ENTRY_ID_NAME));
        }
        Map<Object, DynamicObject> stocks = StockBackFlushUtils.getStockDym(orderEntryId, STOCK_NAME);
        for (DynamicObject bill : bills) {
            DynamicObject stockDym = stocks.get(bill.getLong(ORDER_ENTRY_ID_NAME));
            // Entries whose order entry has no material list in the lookup, or whose list fails
            // the filter, add no rows.
            if (stockDym == null || !stockFilter(stockDym, model)) {
                continue;
            }
            for (DynamicObject stockEntry : stockDym.getDynamicObjectCollection("stockentry")) {
                // A pair is kept only for backflush time A, backflush flag B, an issue mode other
                // than C, and a material that passes the filter.
                if ("A".equals(stockEntry.getString("backflushtime")) && "B".equals(stockEntry.getString("isbackflush"))
                        && !"C".equals(stockEntry.getString("issuemode")) && materialFilter(stockEntry, model)) {
                    List<Object> obj = new ArrayList<>(3);
                    obj.add(bill);
                    obj.add(stockEntry);
                    obj.add(stockDym);
                    // Each row holds the warehousing entry, the material list entry and the
                    // material list, in the order updateBFStatusByEntryId reads them.
                    gridList.add(obj);
                }
            }
        }
        return gridList;
    }

    private static boolean stockFilter(DynamicObject stockDym, IDataModel model) {
        // With no model, as in updateBFStatusByEntryId, every material list passes.
        if (model == null) {
            return true;
        }
        DynamicObject producedept = (DynamicObject) model.getValue("producedept");
        if (producedept != null) {
            DynamicObject dept = stockDym.getDynamicObject("mftdeptorgid");
            // Once a production department is chosen, a list with another department or none is
            // rejected.
            if (dept == null || !dept.getPkValue().equals(producedept.getPkValue())) {
                return false;
            }
        }
        Object closeOrder = model.getValue("closeorder");
        // Unless closeorder is ticked, lists whose order entry has bizstatus C are left out.
        return Boolean.TRUE.equals(closeOrder) || !"C".equals(stockDym.getString("orderentryid.bizstatus"));
    }

    private static boolean materialFilter(DynamicObject stockEntry, IDataModel model) {
        if (model == null) {
            return true;
        }
        DynamicObjectCollection materials = (DynamicObjectCollection) model.getValue("materialidmain");
        if (materials == null || materials.isEmpty()) {
            // No material selection means no material filtering.
            return true;
        }
        DynamicObject materialId = stockEntry.getDynamicObject("materielmasterid");
        for (DynamicObject material : materials) {
            // An entry with no materielmasterid matches nothing once materials are selected.
            if (materialId != null && materialId.getPkValue().equals(material.getDynamicObject("fbasedataid").getPkValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param: stockEntry 备料单分录
     * @param: stockDym 备料单
     * @param: bill 入库单分录
     * @param: baseqtyName 入库数量字段
     * @param: sourcebill 单据来源
     * @Description: 应倒冲数量 = |入库基本数量| × 需求数量 ÷ 备料单基本数量（固定数量取需求数量）
     */
    public static BigDecimal getCanBFQty(DynamicObject stockEntry, DynamicObject stockDym, DynamicObject bill,
                                         String baseqtyName, String sourcebill) {
        // The sign of the warehoused quantity is ignored, so a negative quantity backflushes like
        // a positive one.
        BigDecimal qualityA = bill.getBigDecimal(baseqtyName).abs();
        BigDecimal baseQty = stockDym.getBigDecimal("baseqty");
        // A zero list base quantity gives 0 for every entry, fixed-quantity ones included, and
        // avoids a division by zero.
        if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        if ("B".equals(stockEntry.getString("qtytype"))) {
            return stockEntry.getBigDecimal("demandqty");
        }
        DynamicObject materialunitid = stockEntry.getDynamicObject("materialunitid");
        // Scaled to the unit's precision with its rounding type; e.g. warehoused 30, demand 200
        // and list base 100 at precision 2 give 60.00.
        return qualityA.multiply(stockEntry.getBigDecimal("demandqty"))
                .divide(baseQty, materialunitid.getInt("precision"), AutoBackFlushUtils.getRoundType(materialunitid));
    }

    /**
     * @param: entryIdList 委外完工入库单分录id
     * @param: entityName 入库单实体，仅处理im_mdc_omcmplinbill
     * @Description: 按委外出库单、委外退料单已倒冲的数量重算委外完工入库单分录的倒冲状态
     */
    public static void updateBFStatusByEntryId(List<Object> entryIdList, String entityName) {
        // Other entities and empty input return without any query.
        if (!"im_mdc_omcmplinbill".equals(entityName) || entryIdList == null || entryIdList.isEmpty()) {
            return;
        }
        // Ids may arrive as any object and are parsed from their text; a non-numeric value throws.
        List<Long> entryIds = entryIdList.stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toList());
        QFilter entryFilter = new QFilter("billentry.id", "in", entryIds);
        DynamicObjectCollection bills = QueryServiceHelper.query(entityName,
                "id,billno,billentry.id," + ORDER_ENTRY_ID_NAME + ",billentry.baseqty", new QFilter[]{entryFilter});
        // 入库单分录id -> 倒冲编码；倒冲编码 -> 应倒冲数量、备料单分录
        Map<Object, Set<String>> billInfo = new HashMap<>(16);
        Map<String, BigDecimal> bfQty = new HashMap<>(16);
        Map<String, DynamicObject> bfStockEntry = new HashMap<>(16);
        // No model is passed, so the department, material and closed-order filters do not apply
        // here.
        for (List<Object> grid : getBFBillInfo(bills, "A", null)) {
            DynamicObject bill = (DynamicObject) grid.get(0);
            DynamicObject stockEntry = (DynamicObject) grid.get(1);
            String idStr = "A," + bill.getString("billentry.id") + "," + stockEntry.getPkValue();
            billInfo.computeIfAbsent(bill.get("billentry.id"), k -> new HashSet<>(10)).add(idStr);
            // Negative results are clamped to zero before grading.
            bfQty.put(idStr, getCanBFQty(stockEntry, (DynamicObject) grid.get(2), bill, "billentry.baseqty", "A").max(BigDecimal.ZERO));
            bfStockEntry.put(idStr, stockEntry);
        }
        // 组件倒冲状态：应倒冲与已倒冲均为零F，未倒冲A，部分倒冲B，全部倒冲C，超额倒冲E
        Map<String, String> bfStatus = new HashMap<>(16);
        for (Map.Entry<String, List<Object>> res : getUnExistBFInfo(new ArrayList<>(bfQty.keySet())).entrySet()) {
            DynamicObject stockEntry = bfStockEntry.get(res.getKey());
            // Fixed-quantity entries (qtytype B) are graded on the list entry's actissueqty
            // instead of the issue and return bill totals.
            BigDecimal actissuebfqty = "B".equals(stockEntry.getString("qtytype")) ? stockEntry.getBigDecimal("actissueqty")
                    : (BigDecimal) res.getValue().get(0);
            BigDecimal canbfqty = bfQty.get(res.getKey());
            int compare = actissuebfqty.compareTo(canbfqty);
            // E.g. with 60 to backflush, done 0 gives A, 40 gives B, 60 gives C and 75 gives E; 0
            // against 0 gives F.
            String status = actissuebfqty.signum() == 0 ? (canbfqty.signum() == 0 ? "F" : "A")
                    : (compare < 0 ? "B" : (compare == 0 ? "C" : "E"));
            bfStatus.put(res.getKey(), status);
        }
        // Starts empty and is read below only by entry primary key, so every computed entry status
        // comes from what updateSourceBFStatus puts into it.
        Map<Object, String> sourceBFStatus = new HashMap<>(16);
        AutoBackFlushUtils.updateSourceBFStatus(sourceBFStatus, billInfo, bfStatus);
        // 更新入库单分录倒冲状态，无倒冲组件的分录为不倒冲F
        DynamicObject[] loads = BusinessDataServiceHelper.load(entityName, "billno,billentry,billentry.backflushstatus",
                new QFilter[]{entryFilter});
        // Whole bills are loaded, so entries outside entryIds appear too; they change only when a
        // status was computed for them.
        for (DynamicObject load : loads) {
            for (DynamicObject billentry : load.getDynamicObjectCollection("billentry")) {
                String bfstatus = sourceBFStatus.get(billentry.getPkValue());
                if (bfstatus != null) {
                    billentry.set("backflushstatus", bfstatus);
                } else if (entryIds.contains(billentry.getLong("id"))) {
                    billentry.set("backflushstatus", "F");
                }
            }
        }
        // Every loaded bill is written back, including those whose entries kept their status.
        SaveServiceHelper.update(loads);
    }
}
