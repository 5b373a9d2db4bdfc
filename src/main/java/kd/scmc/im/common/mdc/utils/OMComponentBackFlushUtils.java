/*
 * Recomputes the backflush status letter of outsourcing inbound bill entries from their component
 * lists and from quantities already issued on outbound bills. updateBFStatusByEntryId runs one
 * fixed pipeline per batch. It queries the inbound rows, pairs each row with qualifying component
 * entries and computes a can-backflush quantity per pair, then sums matching outbound quantities.
 * Each pair gets a letter, the letters fold into one letter per row, and the bills are saved.
 * Pairs are keyed by a comma-joined string of source tag, inbound entry id and component entry id,
 * and every step shares data through maps with that key.
 */
package kd.scmc.im.common.mdc.utils;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.ListUtils;

public class OMComponentBackFlushUtils {
    private static final Log logger = LogFactory.getLog(OMComponentBackFlushUtils.class);
    private static String entryIdName = "billentry.id"; // 入库单分录id字段
    /**
     * Source tag that starts every pair key. getBFBillInfo admits rows only while it is "A", and
     * fillInfo builds its keys with a literal "A", so the two key sets line up only with this
     * value.
     */
    private static String sourcebill = "A";
    private static String baseqtyName = "billentry.baseqty";
    private static String orderEntryIdName = "billentry.mainbillentryid";
    /**
     * Compared against each component entry's backflushtime in getBFBillInfo.
     */
    private static String backFlushTimeName = "A";
    /**
     * Entity loaded for component lists. getMftInBillSelects only returns fields for the
     * om_componentlist name.
     */
    private static String stockName = "om_componentlist";
    private static String outBillName = "im_mdc_omproorder";


    /**
     * 根据入库单分录id更新入库单分录的倒冲标识
     *
     * @param entryIdLists 入库单分录id
     * @param entityName   入库单单据实体名，仅处理im_mdc_ominbill
     */
    public static void updateBFStatusByEntryId(List<Object> entryIdLists, String entityName) {
        // Only the outsourcing inbound entity is handled; any other entity name or a null list
        // returns without querying or saving.
        if (!Objects.equals("im_mdc_ominbill", entityName) || (Objects.isNull(entryIdLists))) {
            return;
        }
        // Lists over 10000 ids are split into chunks of 1000, so each in-filter stays bounded;
        // e.g. 25000 ids give 25 passes, while exactly 10000 ids stay one pass.
        List<List<Object>> partition = null;
        // 切分List处理
        if (entryIdLists.size() > 10000) {
            partition = ListUtils.partition(entryIdLists, 1000);
        } else {
            // Smaller lists run as a single batch holding the caller's list.
            partition = new ArrayList<List<Object>>() {
                {
                    add(entryIdLists);
                }
            };
        }

        // Each batch is independent: the maps are rebuilt per pass, so no state carries between
        // chunks.
        for (List<Object> entryIdList : partition) {
            // 1 获取分录上所有入库单
            DynamicObjectCollection sourceBills = getSourceBills(entryIdList, entityName);
            Map<Object, Set<String>> billInfo = new HashMap<>(16); // <入库单行ID，<唯一标识>>
            Map<String, BigDecimal> bfQty = new HashMap<>(16); // <唯一标识，可倒冲数量>
            Map<String, DynamicObject> bfStockEntry = new HashMap<>(16);
            // Collects every pair key in order, one per (inbound row, component entry) pair.
            List<String> existEntryIds = new ArrayList<>(10);
            // 2 处理入库单，获取组件是否倒冲、可倒冲数量等信息
            getBFQty(billInfo, bfQty, bfStockEntry, existEntryIds, sourceBills);
            // 3 获取出库单已出库的数量
            Map<String, List<Object>> unExistRes = getUnExistBFInfo(existEntryIds);
            // 4 计算组件的倒冲标识
            Map<String, String> bfStatus = new HashMap<>(16);
            // Pairs are graded only when they appear in unExistRes, which getUnExistBFInfo seeds
            // with every key from existEntryIds.
            updateStockBFStatus(unExistRes, bfQty, bfStockEntry, bfStatus);
            // 5 更新入库单行的倒冲标识
            Map<Object, String> sourceBFStatus = new HashMap<>(16);
            // Ids are parsed from their string form, so Long and String inputs both work; a
            // non-numeric id throws NumberFormatException.
            List<Long> entryIds = entryIdList.stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toList());
            updateSourceBFStatus(sourceBFStatus, billInfo, bfStatus);
            // Rows that qualified for no pair are absent from sourceBFStatus and end up as "F" by
            // id.
            updateSourceBFStatusById(entryIds, sourceBFStatus, entityName, getEntryIdName());
        }


    }

    /**
     * 内部调用，更新入库单的倒冲标识
     *
     * @param entryIds       入库单分录id
     * @param sourceBFStatus 入库单分录的倒冲状态（Map<入库单分录id, 倒冲标识>）
     * @param entityName     入库单单据实体名
     * @param entryIdName    入库单分录id字段名
     */
    private static void updateSourceBFStatusById(List<Long> entryIds,
                                                 Map<Object, String> sourceBFStatus,
                                                 String entityName,
                                                 String entryIdName) {
        // Loads whole bills whose entries match the ids, so a bill can bring entries outside this
        // batch.
        DynamicObject[] loads = BusinessDataServiceHelper.load(entityName, "billno,billentry,billentry.backflushstatus", new QFilter[]{new QFilter(entryIdName, "in", entryIds)});
        for (DynamicObject load : loads) {
            DynamicObjectCollection billentrys = load.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentrys) {
                // A computed letter wins. Otherwise a requested entry falls back to "F", and any
                // other entry keeps its loaded status.
                String bfstatus = sourceBFStatus.get(billentry.getPkValue());
                if (bfstatus != null) {
                    billentry.set("backflushstatus", bfstatus);
                } else if (entryIds.contains((Long) billentry.getPkValue())) {
                    // 没有计算出倒冲标识但需要更新的分录，赋值F，不倒冲
                    billentry.set("backflushstatus", "F");
                }
                logger.info("------OMStockBackFlushUtils------" + "单据[" + load.getString("billno") + "]最终设置倒冲标识为：" + billentry.getString("backflushstatus"));
            }
        }
        // Saves all loaded bills in one call after every entry is set.
        SaveServiceHelper.update(loads);
    }

    /**
     * 计算入库单行的倒冲标识
     *
     * @param sourceBFStatus 返回的入库单行倒冲标识
     * @param billInfo       <入库单行id，<唯一标识>>
     * @param bfStatus       组件的倒冲标识
     */
    private static void updateSourceBFStatus(Map<Object, String> sourceBFStatus,
                                             Map<Object, Set<String>> billInfo,
                                             Map<String, String> bfStatus) {
        // Folds the letters of one row's pairs into one row letter: pairs graded "F" are set
        // aside, and the rest must share one outcome.
        for (Map.Entry<Object, Set<String>> bill : billInfo.entrySet()) {
            Object key = bill.getKey();
            Set<String> values = bill.getValue();
            // "B" is kept when the remaining letters mix outcomes, such as A with C, or when they
            // include "B" or "D", which no counter tracks.
            String sourceStatus = "B";
            int aCount = 0;
            int cCount = 0;
            int fCount = 0;
            int eCount = 0;
            for (String value : values) {
                String bfstatus = bfStatus.get(value);
                if ("A".equals(bfstatus)) {
                    aCount++;
                } else if ("C".equals(bfstatus)) {
                    cCount++;
                } else if ("F".equals(bfstatus)) {
                    fCount++;
                } else if ("E".equals(bfstatus)) {
                    eCount++;
                }
            }
            // Example: letters A, A, F give 3 - 1 = 2 = aCount, so "A". Letters C, E give 2 =
            // cCount + eCount, so "E". A row whose letters are all F gets "F".
            if (values.size() - fCount == 0) {
                sourceStatus = "F";
            } else if (values.size() - fCount == aCount) {
                sourceStatus = "A";
            } else if (values.size() - fCount == cCount) {
                sourceStatus = "C";
            } else if (values.size() - fCount == cCount + eCount) {
                sourceStatus = "E";
            }
            sourceBFStatus.put(key, sourceStatus);
            logger.info("------OMStockBackFlushUtils------" + "倒冲标识统计：未倒冲A." + aCount + " 全部倒冲C." + cCount + " 不倒冲F." + fCount + " 超额倒冲E." + eCount);
        }
    }

    /**
     * 根据已出库数量和可倒冲数量，计算每个唯一标识对应的倒冲标识
     *
     * @param unExistRes   出库数量
     * @param bfQty        应倒冲数量
     * @param bfStockEntry 组件清单分录
     * @param bfStatus     组件的倒冲标识
     */
    private static void updateStockBFStatus(Map<String, List<Object>> unExistRes,
                                            Map<String, BigDecimal> bfQty,
                                            Map<String, DynamicObject> bfStockEntry,
                                            Map<String, String> bfStatus) {
        // Grades each pair by comparing the issued quantity with its can-backflush quantity.
        // bfStockEntry and bfQty must hold every key of unExistRes, or the lookups return null.
        for (Map.Entry<String, List<Object>> resInfo : unExistRes.entrySet()) {
            String key = resInfo.getKey();
            List<Object> list = resInfo.getValue();
            // Index 0 is the summed remaining returnable quantity from fillInfo, or zero when no
            // outbound entry matched.
            BigDecimal actissuebfqty = (BigDecimal) list.get(0);
            DynamicObject stockEntry = bfStockEntry.get(key);
            // 数量类型为B时：出库数量取实发数量
            if ("B".equals(stockEntry.getString("qtytype"))) {
                actissuebfqty = stockEntry.getBigDecimal("actissueqty");
            }
            // 可倒冲
            BigDecimal canbfqty = bfQty.get(key);
            // Example with canbfqty 5: issued 0 gives "A", 3 gives "B", 5 gives "C" and 7 gives
            // "E". canbfqty 0 with issued 0 gives "D". getBFQty clamps negatives to zero, so
            // canbfqty is never below zero here.
            if (canbfqty.compareTo(BigDecimal.ZERO) == 0 && actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {
                bfStatus.put(key, "D");
            } else if (actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {
                bfStatus.put(key, "A");
            } else if (actissuebfqty.compareTo(canbfqty) < 0) {
                bfStatus.put(key, "B");
            } else if (actissuebfqty.compareTo(canbfqty) == 0) {
                bfStatus.put(key, "C");
            } else if (actissuebfqty.compareTo(canbfqty) > 0) {
                bfStatus.put(key, "E");
            }
        }
    }


    /**
     * 获取出库单分录已有的出库基本数量（除去红冲的）
     *
     * @param unExistEntryIds 唯一标识 = 源单别 + 入库单分录标识 + 组件分录标识
     * @return <分录标识, <出库数量, 是否关闭>>
     */
    private static Map<String, List<Object>> getUnExistBFInfo(List<String> unExistEntryIds) {
        // Every key starts at [0, false], so a pair with no matching outbound entry is still
        // graded, as "A" or "D".
        Map<String, List<Object>> res = Maps.newHashMapWithExpectedSize(unExistEntryIds.size());
        Set<Long> sourceBillEntryidSet = new HashSet<>(16); // 入库单分录id
        Set<Long> stockEntryIdSet = new HashSet<>(16);
        // 获取出库单，根据入库单的信息定位到出库单
        for (int i = 0; i < unExistEntryIds.size(); i++) {
            String unExistEntryId = unExistEntryIds.get(i);
            // A key splits into source tag, inbound entry id and component entry id; parts 1 and 2
            // must be numeric.
            String[] split = unExistEntryId.split(",");
            sourceBillEntryidSet.add(Long.parseLong(split[1]));
            stockEntryIdSet.add(Long.parseLong(split[2]));
            List<Object> info = new ArrayList<>(2);
            info.add(BigDecimal.ZERO);
            info.add(false);
            res.put(unExistEntryId, info);
        }
        // The two id sets are matched independently. Charge-off and charged-off outbound bills are
        // excluded, so reversed quantities are not counted.
        QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet);
        filter.and(new QFilter(getOrderEntryIdName(), "in", stockEntryIdSet));
        filter.and(new QFilter("ischargeoff", "=", false));
        filter.and(new QFilter("ischargeoffed", "=", false));
        // 出库单分录上，取出源单实体、源单分录、主单据分录和剩余可退基本数量
        DynamicObjectCollection bills = QueryServiceHelper.query(getOutBillName(), "billentry.srcbillentity,billentry.srcbillentryid,billentry.mainbillentryid,billentry.remainreturnbaseqty", new QFilter[]{filter});
        fillInfo(bills, res);
        return res;
    }

    /**
     * 按唯一标识汇总出库单分录的剩余可退基本数量
     *
     * @param bills 出库单分录信息
     * @param res   返回信息，<分录标识, <出库数量, 是否关闭>>
     */
    private static void fillInfo(DynamicObjectCollection bills, Map<String, List<Object>> res) {
        // Groups outbound rows by a key rebuilt from source entry id and main bill entry id, then
        // sums absolute remaining returnable quantities; e.g. rows with -2 and 3 under one key sum
        // to 5.
        Map<String, List<BigDecimal>> qtyRes = new HashMap<>();
        for (DynamicObject bill : bills) {
            // The key prefix here is the literal "A", not getSourcebill().
            String sourcebillentry = "A";
            String sourcebillentryid = bill.getString("billentry.srcbillentryid");
            String stockentryid = bill.getString(getOrderEntryIdName());
            BigDecimal baseqty = bill.getBigDecimal("billentry.remainreturnbaseqty").abs();
            String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
            List<BigDecimal> info;
            if (qtyRes.get(idStr) == null) {
                info = new ArrayList<>();
            } else {
                info = qtyRes.get(idStr);
            }
            info.add(baseqty);
            qtyRes.put(idStr, info);
        }
        for (Map.Entry<String, List<BigDecimal>> result : qtyRes.entrySet()) {
            String key = result.getKey();
            List<BigDecimal> value = result.getValue();
            BigDecimal qty = BigDecimal.ZERO;
            for (int i = 0; i < value.size(); i++) {
                qty = qty.add(value.get(i));
            }
            List<Object> info = new ArrayList<>(2);
            // The second slot is always false.
            Object bfclose = false;
            info.add(qty);
            info.add(bfclose);
            // Replaces the zero seed from getUnExistBFInfo for keys that have outbound rows.
            res.put(key, info);
        }
    }

    /**
     * @param billInfo      <入库单行id，<唯一标识>>
     * @param bfQty         <唯一标识，可倒冲数量>
     * @param bfStockEntry  <唯一标识，组件清单分录>
     * @param existEntryIds 唯一标识 = 源单别 + 入库单分录标识 + 组件分录标识
     * @param bills         入库单
     */
    private static void getBFQty(Map<Object, Set<String>> billInfo,
                                 Map<String, BigDecimal> bfQty,
                                 Map<String, DynamicObject> bfStockEntry,
                                 List<String> existEntryIds,
                                 DynamicObjectCollection bills) {
        // Each element is a triple of inbound row, component entry and component list, built by
        // getBFBillInfo.
        List<List<Object>> bfBillInfo = getBFBillInfo(bills);
        logger.info("------OMStockBackFlushUtils.getBFQty------" + "bfBillInfo大小为：" + bfBillInfo.size());
        for (List<Object> grid : bfBillInfo) {
            // bill 入库单行
            DynamicObject bill = (DynamicObject) grid.get(0);
            // stockEntry 组件清单分录
            DynamicObject stockEntry = (DynamicObject) grid.get(1);
            // stockDym 组件清单
            DynamicObject stockDym = (DynamicObject) grid.get(2);
            BigDecimal canbfqty = getCanBFQty(stockEntry, stockDym, bill);
            // 可倒冲数量不为正时按零处理
            if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
                canbfqty = BigDecimal.ZERO;
            }
            // One inbound row can pair with several component entries, so its key set grows across
            // iterations.
            Object entryId = bill.get(getEntryIdName()); //分录id
            Set<String> set = billInfo.get(entryId);
            if (set == null) {
                set = new HashSet<>(10);
            }
            Object stockentryid = stockEntry.getPkValue();
            // Pair key, e.g. "A,1001,2002" for inbound entry 1001 and component entry 2002; the
            // same key feeds bfQty, bfStockEntry and existEntryIds.
            String idStr = getSourcebill() + "," + entryId.toString() + "," + stockentryid.toString();
            set.add(idStr);
            existEntryIds.add(idStr);
            bfQty.put(idStr, canbfqty);
            logger.info("------OMStockBackFlushUtils------" + "应倒冲数量为：" + getSourcebill() + "+" + idStr + "+" + canbfqty);
            billInfo.put(entryId, set);
            bfStockEntry.put(idStr, stockEntry);
        }
    }

    /**
     * 计算组件的可倒冲数量
     *
     * @param stockEntry  组件清单分录
     * @param stockDym    组件清单
     * @param bill        入库单行
     * @return BigDecimal
     **/
    private static BigDecimal getCanBFQty(DynamicObject stockEntry,
                                          DynamicObject stockDym,
                                          DynamicObject bill) {
        // The inbound quantity is read as a string and made absolute, so a negative row quantity
        // counts the same as a positive one.
        BigDecimal billQty = new BigDecimal(bill.getString(getBaseqtyName())).abs();
        DynamicObject mftstockEntryObj = stockEntry;
        BigDecimal baseQty = (BigDecimal) stockDym.get("baseqty");

        // A zero list base quantity returns zero before the type check. It therefore overrides the
        // type "B" branch and avoids dividing by zero.
        if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        DynamicObject materialunitid = mftstockEntryObj.getDynamicObject("materialunitid");
        // The unit and its precision are read before the type check, so the entry needs a unit
        // even for type "B".
        int precision = materialunitid.getInt("precision");
        String qtyType = mftstockEntryObj.getString("qtytype");
        if ("B".equals(qtyType)) {
            // Type "B" returns the entry's demand quantity as it is, without scaling by the
            // inbound quantity.
            return mftstockEntryObj.getBigDecimal("demandqty");
        }

        // Scales demand by the inbound share of the list base quantity, rounded to unit precision;
        // e.g. inbound 10, demand 25, base 100, precision 0, half-up: 250 / 100 = 2.5, giving 3.
        return billQty.multiply(mftstockEntryObj.getBigDecimal("demandqty"))
                .divide(baseQty, precision, getRoundType(materialunitid));
    }

    /**
     * Maps the unit's precisionaccount code to a BigDecimal rounding constant. Any other code
     * leaves 0, which is the value of BigDecimal.ROUND_UP, and a null code throws
     * NullPointerException at the switch.
     */
    private static int getRoundType(DynamicObject unit) {
        String precisionAccount = unit.getString("precisionaccount");
        int roundType = 0;
        switch (precisionAccount) {
            case "1" :
                roundType = BigDecimal.ROUND_HALF_UP;
                break;
            case "2" :
                roundType = BigDecimal.ROUND_DOWN;
                break;
            case "3" :
                roundType = BigDecimal.ROUND_UP;
                break;
            default:
                break;
        }
        return roundType;
    }

    /**
     * 根据入库单行找到组件清单，构建List<入库单行, 组件清单分录，组件清单>
     *
     * @param bills 入库单
     * @return 需要倒冲的入库单行、组件分录、组件清单
     */
    private static List<List<Object>> getBFBillInfo(DynamicObjectCollection bills) {
        List<List<Object>> gridList = new ArrayList<>(16);

        // Collects the order entry ids of all rows, so component lists load in one query rather
        // than per row.
        Set<Long> orderEntryId = bills.stream().map(t -> t.getLong(getOrderEntryIdName())).collect(Collectors.toSet());

        Map<Object, DynamicObject> stocks = getStockDym(orderEntryId);
        for (int i = 0; i < bills.size(); i++) {
            // stockDym 组件清单
            DynamicObject stockDym = stocks.get(bills.get(i).getLong(getOrderEntryIdName()));
            // 组件清单不为空
            if (stockDym != null) {
                // stockEntry 组件清单分录
                DynamicObjectCollection stockEntry = stockDym.getDynamicObjectCollection("stockentry");
                // Each qualifying component entry becomes one triple. A row whose order entry has
                // no component list yields none.
                for (int j = 0; j < stockEntry.size(); j++) {
                    String backflushtime = stockEntry.get(j).getString("backflushtime");
                    String isbackflush = stockEntry.get(j).getString("isbackflush");
                    String issuemode = stockEntry.get(j).getString("issuemode"); //发料方式
                    // All five conditions must hold: matching backflush time, isbackflush "B", an
                    // issue mode other than "C", source tag "A", and a row business direction of
                    // "0".
                    if (getBackFlushTimeName().equals(backflushtime)
                            && "B".equals(isbackflush)
                            && !"C".equals(issuemode)
                            && "A".equals(getSourcebill())
                            && "0".equals(bills.get(i).getString("invscheme.bizdirection"))) {
                        List<Object> obj = new ArrayList<>(3);
                        obj.add(bills.get(i));
                        obj.add(stockEntry.get(j));
                        obj.add(stockDym);
                        gridList.add(obj);
                    }
                }
            }
        }
        return gridList;
    }

    /**
     * 获取组件清单信息
     *
     * @param orderEntryId 委外订单分录id
     * @return <委外订单分录id, 组件清单>
     */
    private static Map<Object, DynamicObject> getStockDym(Set<Long> orderEntryId) {
        // Filters on order entry and on stockentry.isbackflush being "B" or "C"; getBFBillInfo
        // then narrows each entry to "B".
        QFilter qf = new QFilter("orderentryid", "in", orderEntryId);
        qf.and(new QFilter("stockentry.isbackflush", "in", new String[]{"B", "C"}));
        DynamicObject[] stockArray = BusinessDataServiceHelper.load(getStockName(), getMftInBillSelects(getStockName()), qf.toArray());
        Map<Object, DynamicObject> stockMap = new HashMap<>(stockArray.length);
        for (int i = 0; i < stockArray.length; i++) {
            // Keyed by the order entry's primary key; if two lists share an order entry, the later
            // one in the array is kept.
            stockMap.put(stockArray[i].getDynamicObject("orderentryid").getPkValue(), stockArray[i]);
        }
        return stockMap;
    }

    /**
     * @param entryIdList 入库单分录id
     * @param entityName  入库单单据实体名
     * @return 入库单
     */
    private static DynamicObjectCollection getSourceBills(List<Object> entryIdList, String entityName) {
        // Returns one flat row per matching entry, with the columns from getMftInBillSelects.
        List<Long> entryIds = entryIdList.stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toList());
        QFilter q = new QFilter(getEntryIdName(), "in", entryIds);
        return QueryServiceHelper.query(entityName, getMftInBillSelects(entityName), new QFilter[]{q});
    }

    /**
     * 根据单据实体名，构建selects
     *
     * @param entityName 单据实体名
     * @return 不同单据实体的selects
     */
    private static String getMftInBillSelects(String entityName) {
        // Unknown entity names return an empty string.
        String res = "";
        switch (entityName) {
            case "im_mdc_ominbill":
                res = getOmCmplinSelect();
                break;
            case "om_componentlist":
                res = getOmCompomentSelect();
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Field list for loading component lists; the stockentry fields feed getCanBFQty and
     * updateStockBFStatus.
     */
    private static String getOmCompomentSelect() {
        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("id");
        stringJoiner.add("billno");
        stringJoiner.add("backflushtime");
        stringJoiner.add("isbackflush");
        stringJoiner.add("issuemode");
        stringJoiner.add("orderentryid");
        stringJoiner.add("baseqty");
        stringJoiner.add("stockentry.demandqty");
        stringJoiner.add("stockentry.materialunitid");
        stringJoiner.add("stockentry.qtytype");
        stringJoiner.add("stockentry.actissueqty");
        return stringJoiner.toString();
    }

    /**
     * Field list for the inbound query. It reads the current entry id and order entry id names, so
     * earlier setter calls change the selected columns.
     */
    private static String getOmCmplinSelect() {
        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("id");
        stringJoiner.add("billno");
        stringJoiner.add("invscheme.bizdirection");
        stringJoiner.add(getEntryIdName());
        stringJoiner.add(getOrderEntryIdName());
        stringJoiner.add("billentry.baseqty");
        return stringJoiner.toString();
    }

    public static String getStockName() {
        return stockName;
    }

    public static String getOrderEntryIdName() {
        return orderEntryIdName;
    }

    public static String getBackFlushTimeName() {
        return backFlushTimeName;
    }

    public static String getBaseqtyName() {
        return baseqtyName;
    }

    /**
     * These setters replace static fields shared by every caller in the process, so each change
     * affects all later keys, filters and selects.
     */
    public static void setBaseqtyName(String baseqtyName) {
        OMComponentBackFlushUtils.baseqtyName = baseqtyName;
    }

    public static String getSourcebill() {
        return sourcebill;
    }

    public static void setSourcebill(String sourcebill) {
        OMComponentBackFlushUtils.sourcebill = sourcebill;
    }

    /**
     * Changing this name alters the inbound filter, the selected column, and the key source in
     * getBFQty and updateBFStatusByEntryId.
     */
    public static void setEntryIdName(String entryIdName) {
        OMComponentBackFlushUtils.entryIdName = entryIdName;
    }

    public static void setOrderEntryIdName(String orderEntryIdName) {
        OMComponentBackFlushUtils.orderEntryIdName = orderEntryIdName;
    }

    public static void setBackFlushTimeName(String backFlushTimeName) {
        OMComponentBackFlushUtils.backFlushTimeName = backFlushTimeName;
    }

    public static void setStockName(String stockName) {
        OMComponentBackFlushUtils.stockName = stockName;
    }

    public static String getOutBillName() {
        return outBillName;
    }

    public static void setOutBillName(String outBillName) {
        OMComponentBackFlushUtils.outBillName = outBillName;
    }

    public static String getEntryIdName() {
        return entryIdName;
    }

    private OMComponentBackFlushUtils() {

    }
}
