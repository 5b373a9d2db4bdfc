/*
 * Runs one batch backflush or unbackflush job as a Runnable, working from the rows captured at
 * construction and reporting through the page cache keyed by pageId. A LinkedHashMap from each
 * selected row to its result text is the shared state. Every row starts with an empty string, and
 * validation, push or delete steps replace it with "success" or an error; progress counts the
 * non-empty values. After the chosen operation, doTask writes a backflush log, refreshes the
 * backflush status of the source inbound entries and posts final counters. run releases each row's
 * key in the distributed "backflush" cache whether or not the job threw.
 */
package kd.scmc.im.opplugin.mdc.backflush;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

/**
 * 委外倒冲平台：后台执行倒冲/反倒冲任务。正向委外完工入库单的行由委外备料单（om_mftstock）下推委外领料出库单，
 * 负向入库单的行下推委外退料单；反倒冲删除这些单据。进度与倒冲日志写入页面缓存，与 MyTaskBackFlush 相同。
 */
public class OMTaskBackFlush implements Runnable {
    private static final Log logger = LogFactory.getLog(OMTaskBackFlush.class);

    private static final String STOCK_NAME = "om_mftstock";
    private static final String OUT_BILL = "im_mdc_omoutbill";
    private static final String RETURN_BILL = "im_mdc_omreturnbill";
    /**
     * OUT_RULE and RETURN_RULE are passed as push rule ids in pushRow, paired with OUT_BILL and
     * RETURN_BILL respectively.
     */
    private static final String OUT_RULE = "mdc_om_mftstock_omoutbill";
    private static final String RETURN_RULE = "1513122267733721088";

    private final RequestContext rc;
    private final String pageId;
    /**
     * Each row must carry sourcebillid, sourcebillentryid and stockentryid, which run uses for the
     * cache keys. For backflush a row also needs stockid, nowbfqty, cansendqty and the other
     * fields read in backFlushVal and pushRow.
     */
    private final List<DynamicObject> selectDym;
    /**
     * Only "backflush" and "unbackflush" do any work; any other value goes straight to writing the
     * log with every row still empty.
     */
    private final String operateKey;

    public OMTaskBackFlush(RequestContext rc, String pageId, List<DynamicObject> selectDym, String operateKey) {
        this.rc = rc;
        this.pageId = pageId;
        this.selectDym = selectDym;
        this.operateKey = operateKey;
    }

    @Override
    public void run() {
        // rc is handed to RequestContext.copyAndSet before doTask, so the service calls on the
        // executing thread use the caller's context.
        RequestContext.copyAndSet(rc);
        try {
            doTask();
        } catch (Exception e) {
            // A failure ends the job early: the exception text goes to "bfexception", and the log,
            // the status update and the 100 progress value in doTask are never written.
            new PageCache(pageId).put("bfexception", e.toString());
            logger.error(e);
        } finally {
            // Runs on success and failure alike, removing from the shared cache each row key of
            // the form backflush_<sourcebillid>_<sourcebillentryid>_<stockentryid> when it is
            // present.
            DistributeSessionlessCache backflush = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("backflush");
            for (DynamicObject sdym : selectDym) {
                String key = "backflush_" + sdym.get("sourcebillid") + "_" + sdym.get("sourcebillentryid") + "_"
                        + sdym.get("stockentryid");
                if (backflush != null && backflush.contains(key)) {
                    backflush.remove(key);
                }
            }
        }
    }

    private void doTask() {
        PageCache pageCache = new PageCache(pageId);
        // Insertion order follows selectDym, so results keep selection order; the empty string
        // marks a row not yet handled.
        Map<DynamicObject, String> res = new LinkedHashMap<>(selectDym.size());
        for (DynamicObject select : selectDym) {
            res.put(select, "");
        }
        if ("backflush".equals(operateKey)) {
            // A bill missing from the query gives null, which is not Boolean.FALSE, so its rows
            // count as positive and push outbound bills.
            Map<Long, Boolean> positive = getBizdirection();
            List<DynamicObject> outRows = new ArrayList<>(16);
            List<DynamicObject> returnRows = new ArrayList<>(16);
            // The first pass only validates and sorts rows; rejected rows get their message here,
            // so progress can move before any push.
            for (DynamicObject row : selectDym) {
                if (!backFlushVal(row, res)) {
                    continue;
                }
                if (Boolean.FALSE.equals(positive.get(row.getLong("sourcebillid")))) {
                    returnRows.add(row);
                } else {
                    outRows.add(row);
                }
                progress(pageCache, res);
            }
            // Outbound rows are pushed first and the stop flag is read after each push, so the
            // first outbound row is always pushed; a stop set here also makes the return loop exit
            // at its first check.
            for (DynamicObject row : outRows) {
                pushRow(row, res, OUT_RULE, OUT_BILL);
                progress(pageCache, res);
                if (isStop(pageCache)) {
                    break;
                }
            }
            // Here the flag is checked before each push, so a stop requested during the outbound
            // loop skips every return row.
            for (DynamicObject row : returnRows) {
                if (isStop(pageCache)) {
                    break;
                }
                pushRow(row, res, RETURN_RULE, RETURN_BILL);
                progress(pageCache, res);
            }
        } else if ("unbackflush".equals(operateKey)) {
            unBackFlush(res, pageCache);
        }
        // 倒冲日志与入库单分录的倒冲状态
        DynamicObject backFlushLog = ORM.create().newDynamicObject("im_mdc_backflushlog");
        // The id is generated before billno is built, because billno is "mo" followed by that id;
        // for example, id 42 gives mo42.
        backFlushLog.set("id", ORM.create().genLongIds("im_mdc_backflushlog", 1)[0]);
        backFlushLog.set("billstatus", "C");
        backFlushLog.set("billno", "mo" + backFlushLog.getPkValue());
        backFlushLog.set("createtime", TimeServiceHelper.now());
        backFlushLog.set("creator", UserServiceHelper.getCurrentUser("id"));
        // Rows skipped by a stop still hold an empty result when res is handed over here.
        StockBackFlushUtils.delResLog(res, operateKey, backFlushLog);
        // Status is refreshed for every selected row's source entry, including rejected, failed
        // and unprocessed rows.
        List<Object> entryIds = new ArrayList<>(res.size());
        for (DynamicObject row : res.keySet()) {
            entryIds.add(row.get("sourcebillentryid"));
        }
        OMStockBackFlushUtils.updateBFStatusByEntryId(entryIds, "im_mdc_omcmplinbill");
        SaveServiceHelper.save(new DynamicObject[] {backFlushLog});
        // The finish count here is the total number of selected rows, not the processed count that
        // progress wrote, and the progress value is forced to 100.
        pageCache.put("backflushfinishnum", String.valueOf(res.size()));
        pageCache.put("backflushlog", backFlushLog.getPkValue().toString());
        pageCache.put("opProgressPro", "100");
    }

    /** 入库单id -> 是否正向入库（库存事务方向不为1） */
    private Map<Long, Boolean> getBizdirection() {
        // Duplicates collapse in the set, so each inbound bill is queried once.
        Set<Object> ids = new HashSet<>(selectDym.size());
        for (DynamicObject row : selectDym) {
            ids.add(row.get("sourcebillid"));
        }
        Map<Long, Boolean> res = new HashMap<>(ids.size());
        for (DynamicObject bill : QueryServiceHelper.query("im_mdc_omcmplinbill", "id,invscheme.bizdirection",
                new QFilter[] {new QFilter("id", "in", ids)})) {
            // Direction "1" maps to false, which sends the rows to the return bill; any other
            // value, including null, maps to true.
            res.put(bill.getLong("id"), !"1".equals(bill.getString("invscheme.bizdirection")));
        }
        return res;
    }

    /**
     * The checks run in order and the first failure wins, writing its message and returning false.
     * For example, nowbfqty 12 against cansendqty 10 fails the third check unless the transaction
     * type has backflushmore set, in which case the row passes.
     */
    private boolean backFlushVal(DynamicObject row, Map<DynamicObject, String> res) {
        if (row.getBoolean("bfclose") || "C".equals(row.getString("bfflag"))) {
            res.put(row, ResManager.loadKDString("已倒冲完成或倒冲关闭,倒冲失败。", "MyTaskBackFlush_5", "scmc-mm-mdc"));
            return false;
        }
        BigDecimal nowbfQty = row.getBigDecimal("nowbfqty");
        // signum rejects zero at any scale, such as 0.00.
        if (nowbfQty.signum() == 0) {
            res.put(row, ResManager.loadKDString("本次倒冲数量为零,倒冲失败。", "MyTaskBackFlush_6", "scmc-mm-mdc"));
            return false;
        }
        DynamicObject trans = row.getDynamicObject("transactiontypeid");
        // A missing transaction type counts as not allowing a quantity above cansendqty.
        boolean backflushmore = trans != null && trans.getBoolean("backflushmore");
        if (!backflushmore && nowbfQty.compareTo(row.getBigDecimal("cansendqty")) > 0) {
            res.put(row, ResManager.loadKDString("生产事务类型：倒冲数量应小于需求数量，倒冲失败。", "MyTaskBackFlush_7", "scmc-mm-mdc"));
            return false;
        }
        return true;
    }

    /** 下推一行并保存、提交、审核；结果写入 res */
    private void pushRow(DynamicObject row, Map<DynamicObject, String> res, String ruleId, String targetName) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(STOCK_NAME);
        pushArgs.setTargetEntityNumber(targetName);
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleId);
        // Exactly one preparation entry is pushed: stockid names the bill, and stockentryid names
        // the entry in the stockentry collection.
        ListSelectedRow srcBill = new ListSelectedRow(row.get("stockid"));
        srcBill.setEntryEntityKey("stockentry");
        srcBill.setEntryPrimaryKeyValue(row.get("stockentryid"));
        List<ListSelectedRow> rows = new ArrayList<>(1);
        rows.add(srcBill);
        pushArgs.setSelectedRows(rows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            res.put(row, ResManager.loadKDString("下推领料单失败：", "MyTaskBackFlush_0", "scmc-mm-mdc") + pushResult.getMessage());
            return;
        }
        List<DynamicObject> targets = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                EntityMetadataCache.getDataEntityType(targetName));
        // Every entry of every generated bill gets nowbfqty in qty, baseqty and
        // remainreturnbaseqty and is linked back to the inbound entry, overwriting what the
        // conversion produced.
        BigDecimal qty = row.getBigDecimal("nowbfqty");
        for (DynamicObject target : targets) {
            target.set("biztime", row.get("backflushtime"));
            for (DynamicObject entry : target.getDynamicObjectCollection("billentry")) {
                entry.set("qty", qty);
                entry.set("baseqty", qty);
                entry.set("remainreturnbaseqty", qty);
                entry.set("qtyunit2nd", row.getBigDecimal("qtyunit2nd"));
                entry.set("srcbillentity", "im_mdc_omcmplinbill");
                entry.set("srcbillid", row.get("sourcebillid"));
                entry.set("srcbillentryid", row.get("sourcebillentryid"));
                entry.set("srcbillnumber", row.get("sourcebillno"));
                entry.set("lotnumber", row.get("batchno"));
            }
        }
        OperateOption option = StockBackFlushUtils.getOperateOption();
        OperationResult result = OperationServiceHelper.executeOperate("save", targetName,
                targets.toArray(new DynamicObject[0]), option);
        // pks holds only the ids that saved successfully; submit and audit act on those ids, and
        // each step runs only if the previous result succeeded.
        Object[] pks = result.getSuccessPkIds().toArray();
        if (result.isSuccess()) {
            result = OperationServiceHelper.executeOperate("submit", targetName, pks, option);
        }
        if (result.isSuccess()) {
            result = OperationServiceHelper.executeOperate("audit", targetName, pks, option);
        }
        if (result.isSuccess()) {
            res.put(row, "success");
        } else {
            // Any failing step triggers a delete of the saved bills. The delete result is not
            // checked, and the row message comes from the failing step's result.
            if (pks.length > 0) {
                OperationServiceHelper.executeOperate("delete", targetName, pks, option);
            }
            res.put(row, StockBackFlushUtils.getErrDetail(result));
        }
    }

    /** 删除选中行生成的委外领料出库单、委外退料单 */
    private void unBackFlush(Map<DynamicObject, String> res, PageCache pageCache) {
        OperateOption option = StockBackFlushUtils.getOperateOption();
        for (DynamicObject row : selectDym) {
            // The default text survives only when neither bill type has a matching bill. Otherwise
            // msg holds the result of the last type that had bills, and return bills are searched
            // second.
            String msg = ResManager.loadKDString("没有倒冲领料单。", "MyTaskBackFlush_12", "scmc-mm-mdc");
            for (String targetName : new String[] {OUT_BILL, RETURN_BILL}) {
                // A bill matches when one of its entries points to both this inbound entry and
                // this preparation entry.
                QFilter filter = new QFilter("billentry.srcbillentryid", "=", row.get("sourcebillentryid"));
                filter.and(new QFilter("billentry.mainbillentryid", "=", row.get("stockentryid")));
                DynamicObject[] bills = BusinessDataServiceHelper.load(targetName, "id", new QFilter[] {filter});
                if (bills.length == 0) {
                    continue;
                }
                Object[] pks = new Object[bills.length];
                for (int i = 0; i < bills.length; i++) {
                    pks[i] = bills[i].getPkValue();
                }
                // Bills are unaudited before deletion; if unaudit fails, delete is skipped and
                // that failure becomes the message.
                OperationResult result = OperationServiceHelper.executeOperate("unaudit", targetName, pks, option);
                if (result.isSuccess()) {
                    result = OperationServiceHelper.executeOperate("delete", targetName, pks, option);
                }
                msg = result.isSuccess() ? "success" : StockBackFlushUtils.getErrDetail(result);
            }
            res.put(row, msg);
            progress(pageCache, res);
            // A stop returns at once, so the remaining rows keep their empty result.
            if (isStop(pageCache)) {
                return;
            }
        }
    }

    /**
     * Counts rows with a non-empty result and converts the count to an integer percentage: 3 of 8
     * done gives 300 / 8 = 37. Math.max keeps an empty selection from dividing by zero.
     */
    private void progress(PageCache pageCache, Map<DynamicObject, String> res) {
        int done = 0;
        for (String value : res.values()) {
            if (!"".equals(value)) {
                done++;
            }
        }
        pageCache.put("backflushfinishnum", String.valueOf(done));
        pageCache.put("opProgressPro", String.valueOf(done * 100 / Math.max(1, res.size())));
    }

    private boolean isStop(PageCache pageCache) {
        // A stop is requested only when opProgressStop holds "1"; any other value, or no value,
        // means continue.
        return "1".equals(pageCache.get("opProgressStop"));
    }
}
