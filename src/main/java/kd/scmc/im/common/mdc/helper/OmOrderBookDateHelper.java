/*
 * Writes the earliest business-bill booking date back onto the begin-booking-date of order tree
 * entries, then fills empty dates on the related split and change log records. Construction does
 * the preparation: it gathers order and order-entry ids from the bills' entries, takes a
 * distributed lock per order entry, and loads the orders only if at least one lock was won.
 * updateOrderBookDateByBizBill then changes and saves the locked entries and their child rows, and
 * releases the locks in its finally block. It must therefore be called after the argument
 * constructor, or the locks stay held. The orders cached in orderBills are shared state that every
 * later step reads.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Decription 根据业务单据回写订单分录的开始月结日期
 **/
public class OmOrderBookDateHelper {
    //业务单据
    private DynamicObject[] bizBills;
    //订单实体标识
    private String orderEntity;
    //业务单据分录标识
    private String bizEntryName;
    //业务单据分录上的订单字段
    private String orderFiledName;
    //业务单据分录上的订单分录字段
    private String orderEntryFiledName;
    /**
     * Ids of every order referenced by an accepted bill entry, gathered whether or not its order
     * entry was locked; used as the load filter for orderBills.
     */
    private Set<Long> orderids;
    //已加锁的订单分录id
    private Set<Long> orderEntryids;
    //订单id对应的订单
    private Map<Long, DynamicObject> orderBills;
    //分布式锁
    private Map<String, DLock> dLocks;


    /**
     * Leaves the sets and map null and loads nothing, so updateOrderBookDateByBizBill returns at
     * once unless the object comes from the other constructor.
     */
    public OmOrderBookDateHelper() {
    }

    public OmOrderBookDateHelper(DynamicObject[] bizBills, String orderEntity, String bizEntryName, String orderFiledName, String orderEntryFiledName) {
        this.bizBills = bizBills;
        this.orderEntity = orderEntity;
        this.bizEntryName = bizEntryName;
        this.orderFiledName = orderFiledName;
        this.orderEntryFiledName = orderEntryFiledName;
        // These collections must exist before querOrderBill fills them.
        orderids = new HashSet(16);
        orderEntryids = new HashSet(16);
        orderBills = new HashMap<>(16);
        // Runs the lookup and takes the locks here, so any lock obtained stays held until
        // updateOrderBookDateByBizBill is called.
        querOrderBill();
    }

    public void updateOrderBookDateByBizBill() {
        try {
            // These returns sit inside the try, so the finally block still releases locks taken by
            // the constructor; an empty orderBills means no lock was won or no order id was found.
            if (orderBills == null || orderBills.size() < 1) {
                return;
            }
            if (bizBills == null || bizBills.length < 1) {
                return;
            }
            Set<DynamicObject> updateData = new HashSet<>(bizBills.length);
            //关联日志实体id
            Set<Long> updateEntryids = new HashSet<>(bizBills.length);
            Set<Long> updateOrderids = new HashSet<>(bizBills.length);
            //拆分日志实体id
            Set<Long> updateSplitEntryids = new HashSet<>(bizBills.length);
            Set<Long> updateSplitOrderids = new HashSet<>(bizBills.length);
            //订单id对应的最小业务日期
            Map<Long, Date> minbookDateMap = getMinBeginBookDateMap();
            for (DynamicObject bizBill : bizBills) {
                DynamicObjectCollection bizEntrys = bizBill.getDynamicObjectCollection(bizEntryName);
                for (DynamicObject bizEntry : bizEntrys) {
                    Object orderValue = bizEntry.get(orderFiledName);
                    Long orderid = 0L;
                    // The order field may hold a loaded reference object or a bare id; any other
                    // value leaves the id at 0 and the entry is skipped.
                    if (orderValue instanceof DynamicObject) {
                        orderid = ((DynamicObject) orderValue).getLong("id");
                    } else if (orderValue instanceof Long) {
                        orderid = (Long) orderValue;
                    }
                    if (orderid == null || orderid.equals(0L)) {
                        continue;
                    }
                    DynamicObject orderBill = orderBills.get(orderid);
                    if (orderBill == null) {
                        continue;
                    }
                    //订单分录
                    DynamicObjectCollection treeentryentitys = orderBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject treeentryentity : treeentryentitys) {
                        Long entryid = treeentryentity.getLong("id");
                        Long pid = treeentryentity.getLong("pid");
                        // An entry qualifies if it was locked itself, or if its parent entry (pid)
                        // was locked, so child rows of a locked entry are updated too.
                        if (orderEntryids.contains(entryid) || orderEntryids.contains(pid)) {
                            Date beginbookdate = treeentryentity.getDate("beginbookdate");
                            Date bookdate = bizBill.getDate("bookdate");
                            // Example: two bills on one order dated the 10th and the 5th; an entry
                            // with no begin date gets the 5th from either bill, an entry at the
                            // 8th moves to the 5th only when checked against the bill dated the
                            // 5th, and an entry at the 3rd is left as is.
                            if (beginbookdate == null) {
                                //开始月结日期为空时取该订单的最小业务日期
                                Date bookdateMin = minbookDateMap.get(orderid);
                                if (bookdateMin != null) {
                                    bookdate = bookdateMin;
                                }
                            }
                            if (beginbookdate == null || beginbookdate.after(bookdate)) {
                                treeentryentity.set("beginbookdate", bookdate);
                                // The set keeps an order touched by many entries from being saved
                                // more than once.
                                updateData.add(orderBill);
                                updateEntryids.add(entryid);
                                updateOrderids.add(orderid);
                                //拆分行实体
                                if (!orderEntryids.contains(pid)) {
                                    updateSplitEntryids.add(entryid);
                                    updateSplitOrderids.add(orderid);
                                }
                            }

                        }
                    }
                }
            }
            if (updateData.size() > 0) {
                // Persists all changed orders in one call; the log updates below read the new
                // dates from these same in-memory orders in orderBills.
                SaveServiceHelper.update(updateData.toArray(new DynamicObject[updateData.size()]));
            }
            if (updateEntryids.size() > 0) {
                //更新拆分日志
                if (StringUtils.equals("pom_mftorder", getOrderEntity())) {
                    updateSplitLog(updateSplitEntryids, updateSplitOrderids);
                    //更新变更日志开始月结日期
                    updateChangeLog("pom_xmftorderlog", updateEntryids, updateOrderids);
                } else if (StringUtils.equals("om_mftorder", getOrderEntity())) {
                    //更新变更日志开始月结日期
                    updateChangeLog("om_xmftorderlog", updateEntryids, updateOrderids);
                }

            }
        } finally {
            // Releases every non-null lock in dLocks, whether the try block ended normally, by an
            // early return or by an exception.
            if (dLocks != null && !dLocks.isEmpty()) {
                List<DLock> unLocks = new ArrayList<>(dLocks.size());
                for (Map.Entry<String, DLock> stringDLockEntry : dLocks.entrySet()) {
                    if (stringDLockEntry.getValue() != null) {
                        unLocks.add(stringDLockEntry.getValue());
                    }
                }
                ImLockHelper.unDLocks(unLocks);
            }
        }
    }

    /**
     * 更新拆分日志
     */
    private void updateSplitLog(Set<Long> updateEntryids, Set<Long> updateOrderids) {
        if (updateEntryids == null || updateOrderids == null || updateEntryids.size() < 1 || updateOrderids.size() < 1) {
            return;
        }
        Set<DynamicObject> splitlogUpdateData = new HashSet<>(updateOrderids.size());
        // The two in-filters are independent, so a log row may pair an order id and an entry id
        // from different orders; the date is still resolved from that row's own order and entry.
        QFilter qf = new QFilter("orderid", "in", updateOrderids);
        qf.and(new QFilter("orderentryid", "in", updateEntryids));
        DynamicObject[] splitlogs = BusinessDataServiceHelper.load("pom_mftorder_splitlog", "orderid,orderentryid,billentry,billentry.beginbookdate", qf.toArray());
        for (DynamicObject splitlog : splitlogs) {
            long orderid = splitlog.getLong("orderid");
            DynamicObject orderBill = orderBills.get(orderid);
            if (orderBill == null) {
                continue;
            }
            Long odentryid = 0L;
            //订单分录
            DynamicObject orderentryid = splitlog.getDynamicObject("orderentryid");
            if (orderentryid != null) {
                // The order entry is a reference object whose primary key is parsed as a long; a
                // missing reference leaves 0.
                odentryid = Long.parseLong(orderentryid.getPkValue().toString());
            }
            // Reads the date just written to the in-memory order, so the log takes the same value
            // as the order entry.
            Date beginbookdate = getOrderBeginBookDate(orderBill, odentryid);
            if (beginbookdate == null) {
                continue;
            }
            DynamicObjectCollection billentrys = splitlog.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentrys) {
                Object beginbookdateObj = billentry.get("beginbookdate");
                // Only empty dates are filled; a split log line that already has a begin date
                // keeps it even if the order entry's date moved earlier.
                if (beginbookdateObj == null) {
                    billentry.set("beginbookdate", beginbookdate);
                    // Set membership keeps a log with several filled lines from being saved more
                    // than once.
                    splitlogUpdateData.add(splitlog);
                }
            }
        }

        if (splitlogUpdateData.size() > 0) {
            SaveServiceHelper.update(splitlogUpdateData.toArray(new DynamicObject[splitlogUpdateData.size()]));
        }
    }

    /**
     * 更新变更日志
     */
    private void updateChangeLog(String changeLongEntity, Set<Long> updateEntryids, Set<Long> updateOrderids) {
        if (updateEntryids == null || updateOrderids == null || updateEntryids.size() < 1 || updateOrderids.size() < 1) {
            return;
        }
        Set<DynamicObject> changelogUpdateData = new HashSet<>(updateOrderids.size());
        QFilter qf = new QFilter("srcbillid", "in", updateOrderids);
        qf.and(new QFilter("srcbillentryid", "in", updateEntryids));
        DynamicObject[] changelogs = BusinessDataServiceHelper.load(changeLongEntity, "srcbillid,srcbillentryid,beginbookdate", qf.toArray());
        for (DynamicObject changelog : changelogs) {
            long orderid = changelog.getLong("srcbillid");
            DynamicObject orderBill = orderBills.get(orderid);
            if (orderBill == null) {
                continue;
            }
            //订单分录
            Long odentryid = changelog.getLong("srcbillentryid");

            Date beginbookdate = getOrderBeginBookDate(orderBill, odentryid);
            if (beginbookdate == null) {
                continue;
            }

            // As with the split log, only an empty begin date is filled; a change log row that
            // already has one keeps it.
            Object beginbookdateObj = changelog.get("beginbookdate");
            if (beginbookdateObj == null) {
                changelog.set("beginbookdate", beginbookdate);
                changelogUpdateData.add(changelog);
            }

        }

        if (changelogUpdateData.size() > 0) {
            SaveServiceHelper.update(changelogUpdateData.toArray(new DynamicObject[changelogUpdateData.size()]));
        }
    }

    /**
     * 获取订单分录的开始月结日期
     */
    private Date getOrderBeginBookDate(DynamicObject orderBill, Long odentryid) {
        // Returns null for a missing order or entry id, or when no tree entry has that id; the
        // loop does not stop at a match, so with repeated ids the last one wins.
        if (orderBill == null || odentryid == null) {
            return null;
        }
        Date beginbookdate = null;
        //订单分录
        DynamicObjectCollection treeentryentitys = orderBill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject treeentryentity : treeentryentitys) {
            Long entryid = treeentryentity.getLong("id");
            if (!odentryid.equals(entryid)) {
                continue;
            }
            beginbookdate = treeentryentity.getDate("beginbookdate");

        }
        return beginbookdate;
    }

    /**
     * 根据订单id对应的业务日期最小值
     */
    private Map<Long, Date> getMinBeginBookDateMap() {
        // Maps each order id to the earliest bookdate among all bills whose entries point at it;
        // e.g. bills dated the 10th and the 5th on order 7 give 7 → the 5th. Entries count here
        // whatever their producttype, unlike in querOrderBill.
        Map<Long, Date> orderBeginDateMap = new HashMap<>(16);
        for (DynamicObject bizBill : bizBills) {
            Date bookdate = bizBill.getDate("bookdate");
            DynamicObjectCollection bizEntrys = bizBill.getDynamicObjectCollection(bizEntryName);
            for (DynamicObject bizEntry : bizEntrys) {
                Long orderid = 0L;
                Object orderValue = bizEntry.get(orderFiledName);
                if (orderValue instanceof DynamicObject) {
                    orderid = ((DynamicObject) orderValue).getLong("id");
                } else if (orderValue instanceof Long) {
                    orderid = (Long) orderValue;
                }
                if (orderid == null || orderid.equals(0L)) {
                    continue;
                }
                Date bookdateOld = orderBeginDateMap.get(orderid);
                // The first sighting stores the date; later ones replace it only when earlier.
                if (bookdateOld == null || bookdateOld.after(bookdate)) {
                    orderBeginDateMap.put(orderid, bookdate);
                }
            }
        }
        return orderBeginDateMap;
    }

    private void querOrderBill() {
        String orderFiledName = getOrderFiledName();
        String orderEntryFiledName = getOrderEntryFiledName();
        // Without bills or either field name there is nothing to look up, orderBills stays empty,
        // and the update becomes a no-op.
        if (bizBills == null || bizBills.length < 1
                || StringUtils.isEmpty(orderFiledName)
                || StringUtils.isEmpty(orderEntryFiledName)) {
            return;
        }
        String orderEntityName = getOrderEntity();
        if (StringUtils.isEmpty(orderEntityName)) {
            return;
        }
        Set<Long> queryorderEntryids = new HashSet<>(10);
        for (DynamicObject bizBill : bizBills) {
            //取单据体更新
            DynamicObjectCollection bizEntrys = bizBill.getDynamicObjectCollection(bizEntryName);
            for (DynamicObject bizEntry : bizEntrys) {
                // Entities carrying producttype contribute only entries whose value is "C";
                // entities without that property contribute every entry.
                if (bizEntry.containsProperty("producttype")) {
                    String producttype = bizEntry.getString("producttype");
                    if (!StringUtils.equals("C", producttype)) {
                        continue;
                    }
                }
                Object orderValue = bizEntry.get(orderFiledName);
                Long orderid = 0L;
                if (orderValue instanceof DynamicObject) {
                    orderid = ((DynamicObject) orderValue).getLong("id");
                } else if (orderValue instanceof Long) {
                    orderid = (Long) orderValue;
                }
                if (orderid == null || orderid.equals(0L)) {
                    continue;
                }
                // The order id is kept even when the entry has no order entry id, but such an
                // entry adds no lock key, so no row is selected through it.
                orderids.add(orderid);
                Object orderEntry = bizEntry.get(orderEntryFiledName);
                Long orderEntryid = 0L;
                if (orderEntry instanceof DynamicObject) {
                    orderEntryid = ((DynamicObject) orderEntry).getLong("id");
                } else if (orderEntry instanceof Long) {
                    orderEntryid = (Long) orderEntry;
                }
                if (orderEntryid == null || orderEntryid.equals(0L)) {
                    continue;
                }
                queryorderEntryids.add(orderEntryid);
            }
        }

        if (orderids == null || orderids.isEmpty()) {
            return;
        }
        // One key per distinct order entry id; the key format must stay in step with the split on
        // "/" below, which reads the id back out of it.
        Set<String> lockKeys = new HashSet<>(bizBills.length);
        for (Long orderentryid : queryorderEntryids) {
            lockKeys.add("updateorderdbookdate/" + orderentryid.toString());
        }
        Map<String, DLock> createdLocks = ImLockHelper.createDLocks(lockKeys, false);
        try {
            // Entries whose lock is not obtained here never reach orderEntryids, so this instance
            // leaves them unchanged.
            dLocks = ImLockHelper.tryDLocks(createdLocks, 100L);
            if (dLocks != null && dLocks.size() > 0) {
                for (String successdLock : dLocks.keySet()) {
                    String[] split = successdLock.split("/");
                    orderEntryids.add(Long.valueOf(split[1]));
                }
                QFilter filters = new QFilter("id", "in", orderids);
                // Orders are loaded only when at least one lock was won; otherwise orderBills
                // stays empty and the update does nothing.
                DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntityName, getOrderSelecors(), filters.toArray());
                for (DynamicObject order : orders) {
                    orderBills.put(order.getLong("id"), order);
                }
            }

        } catch (Exception e) {
            // On failure all created locks are released before rethrowing, since no object is
            // returned on which updateOrderBookDateByBizBill could release them.
            if (createdLocks != null && createdLocks.size() > 0) {
                ImLockHelper.unDLocks(new ArrayList<>(createdLocks.values()));
            }
            throw e;
        }

    }

    private String getOrderSelecors() {
        // Only these properties are loaded for each order; the update reads treeentryentity id,
        // pid and beginbookdate, so any further entry field the code reads or writes has to be
        // added here.
        StringBuilder fileds = new StringBuilder(200);
        fileds.append("billno");
        fileds.append(",treeentryentity");
        fileds.append(",treeentryentity.pid");
        fileds.append(",treeentryentity.beginbookdate");
        fileds.append(",treeentryentity.closebookdate");
        return fileds.toString();
    }

    public DynamicObject[] getBizBill() {
        return bizBills;
    }

    public void setBizBill(DynamicObject[] bizBills) {
        this.bizBills = bizBills;
    }

    public String getOrderEntity() {
        return orderEntity;
    }

    public void setOrderEntity(String orderEntity) {
        this.orderEntity = orderEntity;
    }

    public String getBizEntryName() {
        return bizEntryName;
    }

    public void setBizEntryName(String bizEntryName) {
        this.bizEntryName = bizEntryName;
    }

    public String getOrderFiledName() {
        return orderFiledName;
    }

    public void setOrderFiledName(String orderFiledName) {
        this.orderFiledName = orderFiledName;
    }

    public String getOrderEntryFiledName() {
        return orderEntryFiledName;
    }

    public void setOrderEntryFiledName(String orderEntryFiledName) {
        this.orderEntryFiledName = orderEntryFiledName;
    }
}
