/*
 * Runs one backflush or un-backflush job in the background for the rows a user selected on the
 * production backflush platform, and reports progress through a page cache. run() restores the
 * caller's request context and calls doTask. doTask groups the rows and skips rows whose source
 * bill is virtual. Backflush then goes through autoBackFlush, batchBackFlush, autoBackFlushStock
 * and delPushRes, which push the rows into target issue bills and save, submit and audit them;
 * un-backflush goes through unBackFlushByTarget and delBackFlush, which unaudit and delete the
 * existing target bills. Every step writes its outcome into a shared map from row to message,
 * where an empty string means not yet handled, and reads or writes the page-cache keys for counts,
 * percentage and the stop flag. At the end doTask writes the backflush log and run() clears each
 * row's key in the distributed cache.
 */
package kd.scmc.im.opplugin.mdc.backflush;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

/**
 * 生产倒冲平台：后台执行倒冲/反倒冲任务
 */
public class MyTaskBackFlush implements Runnable {
    private static Log logger = LogFactory.getLog(MyTaskBackFlush.class);
    /**
     * Target entity for rows whose source type is not "G"; batchBackFlush passes this field to
     * autoBackFlushStock, whose own targetName parameter shadows it there.
     */
    private static String targetName = "im_mdc_mftproorder";
    private RequestContext rc;
    private String pageId;
    private String operateKey;
    private List<DynamicObject> selectDym;
    /**
     * Read from the page cache at the start of autoBackFlush and handed unchanged to the
     * StockBackFlushUtils quantity handlers in delPushRes; the un-backflush path never sets it.
     */
    private String pagecachebfinvqty;
    private DynamicObject backFlushLog;
    /**
     * Counter owned by the caller and used when batchbfqty is 1, so finished rows add up across
     * tasks; its value is written to backflushfinishnum and, divided by backflushnum, gives the
     * percentage.
     */
    private AtomicInteger finishActomicInteger;
    /**
     * Maps "sourcebillentryid@stockentryid" to the row's canbfqty. doTask fills it, and delPushRes
     * serializes the whole map to JSON into the save option, so every save in this task receives
     * all selected rows' quantities, not only those of the current chunk.
     */
    private Map<String, BigDecimal> billCanbfqty = new HashMap<>(16);

    /**
     * Only stores the caller's objects; no work happens until run() is called on the worker
     * thread.
     */
    public MyTaskBackFlush(RequestContext rc, String pageId, List<DynamicObject> selectDym, String operateKey, DynamicObject backFlushLog, AtomicInteger finishActomicInteger) {
        this.rc = rc;
        this.pageId = pageId;
        this.selectDym = selectDym;
        this.operateKey = operateKey;
        this.backFlushLog = backFlushLog;
        this.finishActomicInteger = finishActomicInteger;
    }

    @Override
    public void run() {
        // Copies the submitting request's context onto this thread, so the service helper calls
        // below run under that context.
        RequestContext.copyAndSet(rc);
        try {
            doTask();
        } catch (Exception e) {
            // Any exception ends the task. Its text is left under bfexception in the page cache
            // for the page to read, and the rest of doTask, including the log save, is skipped.
            PageCache pageCache = new PageCache(pageId);
            pageCache.put("bfexception", e.toString());
            logger.error(e);
        } finally {
            // The finally block runs on success and on failure. It removes each selected row's key
            // "backflush_sourcebillid_sourcebillentryid_stockentryid" from the shared "backflush"
            // cache, and skips the removal when the cache or the key is absent.
            DistributeSessionlessCache backflush = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("backflush");
            for (DynamicObject sdym : selectDym) {
                Object sourcebillid = sdym.get("sourcebillid");
                Object sourcebillentryid = sdym.get("sourcebillentryid");
                Object stockentryid = sdym.get("stockentryid");
                String key = "backflush_" + sourcebillid + "_" + sourcebillentryid + "_" + stockentryid;
                // 清除缓存中选中的行
                if (backflush != null && backflush.contains(key)) {
                    backflush.remove(key);
                }
            }
        }
    }

    /**
     * 执行后台任务
     */
    private void doTask() {
        // 3. 节点-生产倒冲平台
        List<DynamicObject> selectDyms = selectDym;
        // res maps each selected row to its outcome message. An empty string means not yet
        // processed, and getResSize and getResUn count and collect rows by that rule.
        Map<DynamicObject, String> res = new HashMap<>(selectDyms.size());
        List<DynamicObject> billEntryList = new ArrayList<>(selectDyms.size());
        // The bill type comes from the first selected row only, so every row is treated as having
        // that row's source type: "A" gives the manu-in bill entity, "G" the return bill entity,
        // and anything else or an empty list gives an empty string.
        String billType = getBizBillType(selectDyms);
        Set<Object> sourceBillIds = new HashSet<>(selectDyms.size());
        for (DynamicObject select : selectDyms) {

            billEntryList.add(select);
            res.put(select, "");
            sourceBillIds.add(select.get("sourcebillid"));
        }
        // 是否虚拟领料单
        Map<String, Boolean> resMap = getSourceBillDataMap(billType, sourceBillIds);

        // inBill groups stock entry ids under "sourcebillid,sourcebillentryid". billEntryId keys
        // each row by that key plus ",stockentryid", so autoBackFlush can rebuild the same key
        // from inBill and find the row again.
        Map<String, List<Long>> inBill = new HashMap<>(billEntryList.size());
        Map<String, DynamicObject> billEntryId = new HashMap<>(billEntryList.size());
        for (DynamicObject billEntry : billEntryList) {

            // 跳过虚拟领料单
            String sourceBillId = billEntry.getString("sourcebillid");
            // Rows whose source bill has isvirtualbill true are left out of inBill, billEntryId
            // and billCanbfqty, but they stay in billEntryList and keep an empty entry in res.
            if (!resMap.isEmpty()) {
                if (Boolean.TRUE.equals(resMap.get(sourceBillId))) {
                    continue;
                }
            }

            String sourceBillIdEntryId = billEntry.getString("sourcebillentryid");
            String key = sourceBillId + "," + sourceBillIdEntryId;
            List<Long> stockEntry;
            if (inBill.get(key) == null) {
                stockEntry = new ArrayList<>();
            } else {
                stockEntry = inBill.get(key);
            }
            // The cast requires stockentryid to be held as a Long.
            stockEntry.add((Long) billEntry.get("stockentryid"));
            inBill.put(key, stockEntry);
            String qtyKey = key + "," + billEntry.getString("stockentryid");
            billEntryId.put(qtyKey, billEntry);
            String billKey = billEntry.getString("sourcebillentryid") + "@" + billEntry.getString("stockentryid");
            billCanbfqty.put(billKey, billEntry.getBigDecimal("canbfqty"));
        }
        long start;
        long start1;
        // Any operateKey other than these two does no bill work, but the result log below is still
        // written.
        if ("backflush".equals(operateKey)) {
            start = System.currentTimeMillis();
            logger.info("生产倒冲平台批量生成领料单开始：");
            autoBackFlush(inBill, billEntryId, res, pageId);
            logger.info("生产倒冲平台批量生成领料单结束，耗时：" + (System.currentTimeMillis() - start));
        } else if ("unbackflush".equals(operateKey)) {
            unBackFlushByBillType(billEntryList, res, pageId, billType);
        }
        // 写结果日志
        PageCache pageCache = new PageCache(pageId);
        start1 = System.currentTimeMillis();
        logger.info("生产倒冲平台批量生成日志开始：");
        StockBackFlushUtils.delResLog(res, operateKey, backFlushLog);
        // These page-cache counters must already be present as numeric strings. Integer.parseInt
        // throws on a missing or non-numeric value, and run() catches the exception.
        int indexNum = Integer.parseInt(pageCache.get("backflushfinishnum"));
        int numInt = Integer.parseInt(pageCache.get("backflushnum"));
        int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
        // 一笔一推 最后一笔数据才保存已完成日志
        if (pushNum == 1 && indexNum == numInt || pushNum != 1) {
            pageCache.put("backflushlog", backFlushLog.getPkValue().toString());
            SaveServiceHelper.save(new DynamicObject[]{backFlushLog});
            // 批量推送时直接将进度置为完成
            if (pushNum != 1) {
                pageCache.put("opProgressPro", "100");
            }
        }
        logger.info("生产倒冲平台批量生成日志结束，耗时：" + (System.currentTimeMillis() - start1));
    }

    /**
     * 是否虚拟领料单
     *
     * @param billType
     * @param sourceBillIds
     * @return key 领料单id, true 是虚拟领料单，不能执行倒冲
     */
    private Map<String, Boolean> getSourceBillDataMap(String billType, Set<Object> sourceBillIds) {
        // Returns an empty map when billType is empty, which doTask reads as no virtual bills.
        // Otherwise the map holds one id-string to isvirtualbill pair for each bill found.
        Map<String, Boolean> resMap = Maps.newHashMap();
        // 初始化单据类型
        if (!StringUtils.equals("", billType)) {
            // 判断是否是虚拟领料单
            QFilter qFilter = new QFilter("id", "in", sourceBillIds);
            // The DataSet has to be closed after iteration, which is why the loop sits inside
            // try/finally.
            DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType,
                    "id,isvirtualbill", new QFilter[]{qFilter}, null);
            try {
                for (Row row : rows) {
                    resMap.put(row.getString("id"), row.getBoolean("isvirtualbill"));
                }
            } finally {
                rows.close();
            }
        }
        return resMap;
    }

    /**
     * Maps the first row's sourcebillentry code to the entity queried for the virtual-bill flag;
     * an empty list or an unknown code yields an empty string, which makes getSourceBillDataMap
     * skip its query.
     */
    private String getBizBillType(List<DynamicObject> selectDyms) {
        if (!selectDyms.isEmpty()) {
            DynamicObject obj = selectDyms.get(0);
            String sourceBill = obj.getString("sourcebillentry");
            if (StringUtils.equals("A", sourceBill)) {
                return "im_mdc_mftmanuinbill";
            }
            if (StringUtils.equals("G", sourceBill)) {
                return "im_mdc_mftreturnbill";
            }
        }
        return "";
    }

    /**
     * A return bill maps to the return order entity. Every other type, including the empty string,
     * falls back to the production order entity.
     */
    private void unBackFlushByBillType(List<DynamicObject> billEntryList, Map<DynamicObject, String> res, String pageCacheOption, String billType) {
        if ("im_mdc_mftreturnbill".equalsIgnoreCase(billType)) {
            unBackFlushByTarget(billEntryList, res, pageCacheOption, "im_mdc_mftreturnorder");
        } else {
            unBackFlushByTarget(billEntryList, res, pageCacheOption, "im_mdc_mftproorder");
        }
    }

    /**
     * 根据目标单据删除
     *
     * @param billEntryList
     * @param res
     * @param pageCacheOption
     */
    private void unBackFlushByTarget(List<DynamicObject> billEntryList, Map<DynamicObject, String> res, String pageCacheOption,
                                     String targetName) {
        // 6. 根据单据查询生产领料单分录获取其数据
        Set<Long> sourceBillEntryidSet = new HashSet<>(16);
        Set<Long> stockEntryIdSet = new HashSet<>(16);
        for (DynamicObject billEntry : billEntryList) {

            sourceBillEntryidSet.add(billEntry.getLong("sourcebillentryid"));
            stockEntryIdSet.add(billEntry.getLong("stockentryid"));
        }

        // The filter tests the source entry ids and the stock entry ids as two separate sets
        // within the given bill form, so a bill can match without holding the exact pair. The
        // exact pairs are checked afterwards through getIdSet.
        QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet);
        filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIdSet));
        filter.and("billtype.billformid", "=", targetName);
        DynamicObject[] bills = BusinessDataServiceHelper.load(targetName, "id,billno,billentry.srcbillid,billentry.srcbillentryid,billentry.mainbillentryid", new QFilter[]{filter});
        // When no bill is found, every row gets the no-issue-bill message. Progress is rewritten
        // on each pass and ends at 100, because every entry in res is then non-empty.
        if (bills == null || bills.length == 0) {
            for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
                DynamicObject key = entry.getKey();
                res.put(key, ResManager.loadKDString("没有倒冲领料单。", "MyTaskBackFlush_12", "scmc-mm-mdc"));
                int numInt = res.size();
                int dealSize = getResSize(res);
                PageCache pageCache = new PageCache(pageCacheOption);
                pageCache.put("opProgressPro", String.valueOf((dealSize) * 100 / numInt));
                pageCache.put("backflushfinishnum", Integer.toString(dealSize));
            }
        } else {//7. 分别（先生产领料单号再分录号）将获取到的单据与选中处理中的数据比较
            Set<String> idSet = getIdSet(bills);
            Map<String, Set<String>> billIdMap = getIdMap(bills);
            for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
                DynamicObject key = entry.getKey();
                String sourceBillIdEntryId = key.getString("sourcebillentryid");
                String stockEntryId = key.getString("stockentryid");
                // Rows whose "sourcebillentryid,stockentryid" pair appears in no loaded entry get
                // the no-bill message. Matched rows stay empty until delBackFlush fills them.
                if (!idSet.contains(sourceBillIdEntryId + "," + stockEntryId)) {
                    res.put(key, ResManager.loadKDString("没有倒冲领料单。", "MyTaskBackFlush_12", "scmc-mm-mdc"));
                }
            }
            int numInt = res.size();
            int dealSize = getResSize(res);
            PageCache pageCache = new PageCache(pageCacheOption);
            // Integer percentage of rows that already have a result; for example, 10 rows with 3
            // unmatched gives 30.
            pageCache.put("opProgressPro", String.valueOf(dealSize * 100 / numInt));
            pageCache.put("backflushfinishnum", Integer.toString(dealSize));

            // A user stop at this point leaves the matched rows empty and deletes nothing.
            if (isStop(pageCacheOption)) {
                return;
            }
            delBackFlush(bills, res, billIdMap, pageCacheOption, targetName);
        }
    }


    /**
     * 自动倒冲
     *
     * @param inBill
     * @param billEntryId
     * @param res
     */
    private void autoBackFlush(Map<String, List<Long>> inBill, Map<String, DynamicObject> billEntryId, Map<DynamicObject, String> res, String pageCacheOption) {
        // Both branches check each row with backFlushVal, push the rows that pass, and then call
        // batchBackFlush 50 more times on rows whose result is still empty. They differ only in
        // where the finished count is kept: the shared counter when batchbfqty is 1, the page
        // cache otherwise.
        PageCache pageCache = new PageCache(pageCacheOption);
        int numInt = Integer.parseInt(pageCache.get("backflushnum"));
        int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
        if (pushNum == 1) {
            pagecachebfinvqty = pageCache.get("pagecachebfinvqty");
            List<DynamicObject> needPushList = new ArrayList<>();
            // inBill is a HashMap, so rows are checked and collected in no fixed order.
            for (Map.Entry<String, List<Long>> enrty : inBill.entrySet()) {
                List<Long> stockEntry = enrty.getValue();
                for (Long stockEntryId : stockEntry) {
                    String qtyKey = enrty.getKey() + "," + stockEntryId.toString();
                    DynamicObject billEntryDym = billEntryId.get(qtyKey);
                    if (backFlushVal(billEntryDym, res)) {
                        needPushList.add(billEntryDym);
                    } else {
                        // 校验未通过的计入已处理
                        finishActomicInteger.getAndAdd(1);
                        int indexInt = finishActomicInteger.get();
                        pageCache.put("backflushfinishnum", Integer.toString(indexInt));
                        pageCache.put("opProgressPro", String.valueOf((indexInt) * 100 / numInt));
                        if (isStop(pageCacheOption)) {
                            return;
                        }
                    }
                }
            }

            // 先用处理好的需要推送的单据
            batchBackFlush(needPushList, res, pageCache, pageCacheOption, numInt);
            // getResUn also clears isuselog on each row it returns, so delTarget fills a target
            // entry from that row again on the next push. Once every row has a result, the list is
            // empty and batchBackFlush returns at once.
            for (int i = 0; i < 50; i++) {
                List<DynamicObject> resUn = getResUn(res);
                batchBackFlush(resUn, res, pageCache, pageCacheOption, numInt);
            }
        } else {
            pagecachebfinvqty = pageCache.get("pagecachebfinvqty");
            List<DynamicObject> needPushList = new ArrayList<>();
            for (Map.Entry<String, List<Long>> enrty : inBill.entrySet()) {
                List<Long> stockEntry = enrty.getValue();
                for (Long stockEntryId : stockEntry) {
                    String qtyKey = enrty.getKey() + "," + stockEntryId.toString();
                    DynamicObject billEntryDym = billEntryId.get(qtyKey);
                    if (backFlushVal(billEntryDym, res)) {
                        needPushList.add(billEntryDym);
                    } else {
                        // 校验未通过的计入已处理
                        int indexInt = Integer.parseInt(pageCache.get("backflushfinishnum"));
                        indexInt++;
                        pageCache.put("backflushfinishnum", Integer.toString(indexInt));
                        pageCache.put("opProgressPro", String.valueOf(((indexInt - 1)) * 100 / numInt));
                        if (isStop(pageCacheOption)) {
                            return;
                        }
                    }
                }
            }

            // 先用处理好的需要推送的单据
            batchBackFlush(needPushList, res, pageCache, pageCacheOption, numInt);
            for (int i = 0; i < 50; i++) {
                List<DynamicObject> resUn = getResUn(res);
                batchBackFlush(resUn, res, pageCache, pageCacheOption, numInt);
            }
        }
    }

    /**
     * Splits the rows into chunks of batchbfqty, pushes each chunk split by source kind, updates
     * the finished count by the number of rows each chunk settled, and checks the stop flag after
     * each chunk.
     */
    private void batchBackFlush(List<DynamicObject> needPushList, Map<DynamicObject, String> res, PageCache pageCache,
                                String pageCacheOption, int numInt) {
        if (!needPushList.isEmpty()) {
            // 生成单据数目
            int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
            List<List<DynamicObject>> batchNeedPushList = StockBackFlushUtils.subList(needPushList, pushNum);
            int size = batchNeedPushList.size();
            List<DynamicObject> needPushTkList = new ArrayList<>(16);
            List<DynamicObject> needPushRKList = new ArrayList<>(16);
            String mftstockentity = pageCache.get("mftstockentity");
            // Conversion rule ids for the production and return targets. A stock entity of
            // prop_mftstock swaps in a different pair.
            String proorderrule = "932404158450050048";
            String returnorderrule = "1847731519599195136";
            if ("prop_mftstock".equals(mftstockentity)) {
                proorderrule = "1999940382770658304";
                returnorderrule = "1999940076393528320";
            }
            for (int i = 0; i < size; i++) {
                List<DynamicObject> needPush = batchNeedPushList.get(i);
                // The two lists are reused for every chunk, so they are cleared before each one is
                // sorted.
                needPushTkList.clear();
                needPushRKList.clear();
                // 区分单据类型
                for (DynamicObject needPushDyn : needPush) {
                    String sourcebillType = needPushDyn.getString("sourcebillentry");
                    // "G" rows go to the return order target, and all other rows go to the entity
                    // held in targetName.
                    if (StringUtils.equals("G", sourcebillType)) {
                        needPushTkList.add(needPushDyn);
                    } else {
                        needPushRKList.add(needPushDyn);
                    }
                }

                long start = System.currentTimeMillis();
                // Counting results before and after the pushes gives the number of rows this chunk
                // settled; for example, 7 settled before and 12 after adds 5 to the finished
                // count.
                int currentSize = getResSize(res);
                if (!needPushRKList.isEmpty()) {
                    autoBackFlushStock(needPushRKList, res, proorderrule, targetName, pageCache);
                }
                if (!needPushTkList.isEmpty()) {
                    autoBackFlushStock(needPushTkList, res, returnorderrule, "im_mdc_mftreturnorder", pageCache);
                }
                if (pushNum == 1) {
                    int dealSize = getResSize(res);
                    finishActomicInteger.getAndAdd(dealSize - currentSize);
                    int indexInt = finishActomicInteger.get();
                    pageCache.put("backflushfinishnum", Integer.toString(indexInt));
                    pageCache.put("opProgressPro", String.valueOf((indexInt) * 100 / numInt));
                } else {
                    int indexInt = Integer.parseInt(pageCache.get("backflushfinishnum"));
                    int dealSize = getResSize(res);
                    indexInt += (dealSize - currentSize);
                    pageCache.put("backflushfinishnum", Integer.toString(indexInt));
                    pageCache.put("opProgressPro", String.valueOf((indexInt) * 100 / numInt));
                }

                // 需要校验人为点击的停止
                if (isStop(pageCacheOption)) {
                    return;
                }

                String format = String.format(ResManager.loadKDString("生产倒冲平台生成倒冲领料单，共%1$s批，第%2$s批，耗时%3$s。", "MyTaskBackFlush_14", "scmc-mm-mdc"), size, i + 1, (System.currentTimeMillis() - start));
                logger.info(format);
            }
        }
    }

    /**
     * Counts rows whose result is not the empty string. A map where every value is "" gives 0.
     */
    private int getResSize(Map<DynamicObject, String> res) {
        int i = 0;
        for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
            if (!"".equals(entry.getValue())) {
                i++;
            }
        }
        return i;
    }

    /**
     * 获取未生成的单据处理结果
     *
     * @param res
     * @return
     */
    private List<DynamicObject> getResUn(Map<DynamicObject, String> res) {
        // Collects the rows whose result is still the empty string and resets their isuselog mark,
        // so the next push treats them as unused.
        List<DynamicObject> unRes = new ArrayList<>(16);
        for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
            if ("".equals(entry.getValue())) {
                DynamicObject key = entry.getKey();
                // 清理需要处理的
                key.set("isuselog", "");
                unRes.add(key);
            }
        }
        return unRes;
    }

    /**
     * 判断是否需要停止
     *
     * @param pageCacheOption
     * @return
     */
    private boolean isStop(String pageCacheOption) {
        // The stop flag is read from the page cache under opProgressStop. Only the exact value "1"
        // stops the task, and a missing value means continue.
        PageCache pageCache = new PageCache(pageCacheOption);
        String startProgress = pageCache.get("opProgressStop");
        return "1".equals(startProgress);
    }

    /**
     * Pushes one list of rows to targetName through the conversion service, records push failures
     * in res, and passes the result to delPushRes to build and post the target bills.
     */
    private void autoBackFlushStock(List<DynamicObject> needPushList, Map<DynamicObject, String> res, String ruleId, String targetName, PageCache pageCache) {

        // Maps a stock entry id to every selected row that shares it. The push selects each stock
        // entry only once, and each resulting target entry has to be traced back to all of those
        // rows.
        Map<Object, List<DynamicObject>> stockBFMap = new HashMap<>(16);

        String mftstockentity = pageCache.get("mftstockentity");
        logger.info("倒冲平台下推源单标识---mftstockentity--" + mftstockentity + "---ruleId---" + ruleId);
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(mftstockentity);
        pushArgs.setTargetEntityNumber(targetName);
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleId);
        // The conversion report is built so that row-level failures can be read from
        // getBillReports below.
        pushArgs.setBuildConvReport(true);
        // 按分录下推，同一分录只选一次
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);
        for (DynamicObject needPush : needPushList) {
            Object stockEntryId = needPush.get("stockentryid");
            List<DynamicObject> stockBFList;
            if (stockBFMap.get(stockEntryId) == null) {
                stockBFList = new ArrayList<>(1);
                // Each new stock entry adds one selected row to the push: the stockid value as the
                // bill key and the stockentry entry with this entry id.
                ListSelectedRow srcBill = new ListSelectedRow(needPush.get("stockid"));
                srcBill.setEntryEntityKey("stockentry"); // 分录标识
                srcBill.setEntryPrimaryKeyValue(stockEntryId);
                needPushRows.add(srcBill);
            } else {
                stockBFList = stockBFMap.get(stockEntryId);
            }
            stockBFList.add(needPush);
            stockBFMap.put(stockEntryId, stockBFList);
        }
        pushArgs.setSelectedRows(needPushRows);
        long start1 = System.currentTimeMillis();
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        logger.info("生产倒冲平台调用下推引擎,耗时：" + (System.currentTimeMillis() - start1));
        // On a failed push, every row in this list gets the engine's message. The loop below can
        // then overwrite rows with their row-level failure text.
        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder().append(ResManager.loadKDString("下推领料单失败：", "MyTaskBackFlush_0", "scmc-mm-mdc"));
            errMessage.append(pushResult.getMessage());
            for (DynamicObject needPush : needPushList) {
                res.put(needPush, errMessage.toString());
            }
        }

        // Each link-entity row report carries a source stock entry id, and its failure message is
        // written to every selected row that shares that id.
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            List<SourceRowReport> linkEntityRowReports = billReport.getLinkEntityRowReports();
            for (SourceRowReport sr : linkEntityRowReports) {
                Object entryId = sr.getEntryId();
                String resStr = String.format(ResManager.loadKDString("下推领料单失败：%1$s", "MyTaskBackFlush_15", "scmc-mm-mdc"), sr.getFailMessage());
                List<DynamicObject> list = stockBFMap.get(entryId);
                for (DynamicObject entry : list) {
                    res.put(entry, resStr);
                }
            }
        }
        delPushRes(pushResult, stockBFMap, res, targetName);
    }

    /**
     * Loads the pushed target bills, fills their entries from the selected rows, applies batch
     * matching and stock-quantity handling, and then saves, submits and audits them. Each stage
     * writes errors or success into res through stockBFMap.
     */
    private void delPushRes(ConvertOperationResult pushResult, Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res, String targetName) {
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetName);
        // 装载目标数据
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        if (targetBillObjs.isEmpty()) {
            return;
        }
        handleTarget(targetBillObjs, stockBFMap);
        // 匹配批次规则倒冲
        long start1 = System.currentTimeMillis();
        int size = targetBillObjs.size();
        // 分开批号倒冲和其他倒冲调用不同的执行方式
        List<DynamicObject> needBackFlushTargetBills = new ArrayList<>(16);
        for (DynamicObject targetBillObj : targetBillObjs) {
            // Bills flagged isautomatch go through handleMatchingRule separately before the
            // quantity handling that all bills receive.
            boolean isAutoMatch = targetBillObj.getBoolean("isautomatch");
            // 自动匹配批次的单据单独处理，其他的还是在下面的流程一起处理
            if (isAutoMatch) {
                needBackFlushTargetBills.add(targetBillObj);
            }
        }
        if (needBackFlushTargetBills != null && needBackFlushTargetBills.size() > 0) {
            logger.info("生产倒冲平台批次倒冲,共" + needBackFlushTargetBills.size() + "条，");
            // The auto-match bills are removed and added back after handleMatchingRule, so they
            // end at the tail of the list, and handleInvQty then receives every bill.
            targetBillObjs.removeAll(needBackFlushTargetBills);
            StockBackFlushUtils.handleMatchingRule(needBackFlushTargetBills, pagecachebfinvqty, stockBFMap, res);
            logger.info("生产倒冲平台批次倒冲,共成功" + needBackFlushTargetBills.size() + "条，耗时：" + (System.currentTimeMillis() - start1));
            targetBillObjs.addAll(needBackFlushTargetBills);
        }
        if (targetBillObjs.isEmpty()) {
            return;
        }
        // 按照库存数量处理
        long start2 = System.currentTimeMillis();
        int size2 = targetBillObjs.size();
        StockBackFlushUtils.handleInvQty(targetBillObjs, pagecachebfinvqty, stockBFMap, res);
        logger.info("生产倒冲平台按照库存数量,共" + size2 + "条，,耗时：" + (System.currentTimeMillis() - start2));
        for (int j = 0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);
            for (DynamicObject mftorderEntryObj : targetBillObj.getDynamicObjectCollection("billentry")) {
                Object parent = mftorderEntryObj.getParent();
                // Entries without a parent get their bill set as parent before the save
                // operations.
                if (parent == null) {
                    logger.info("error 父实体赋值");
                    mftorderEntryObj.setParent(targetBillObj);
                }
            }
        }
        long start3 = System.currentTimeMillis();
        // 数组用于保存保存成功
        List<Object> saveSuccessList = new ArrayList<>(targetBillObjs.size());
        StockBackFlushUtils.dealInvRealbalance2(targetBillObjs, stockBFMap, res);
        start1 = System.currentTimeMillis();
        size = targetBillObjs.size();
        if (size == 0) {
            return;
        }
        // 保存可倒冲数量
        String billCanbfqtyStr = JSON.toJSONString(billCanbfqty);
        OperateOption saveOption = StockBackFlushUtils.getOperateOption();
        saveOption.setVariableValue("billCanbfqtyStr", billCanbfqtyStr);
        // All bills are saved in one call first.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetName, targetBillObjs.toArray(new DynamicObject[0]), saveOption);

        logger.info("生产倒冲平台保存领料单,共" + size + "条，,耗时：" + (System.currentTimeMillis() - start1));
        StockBackFlushUtils.setErrlog(saveResult, targetBillObjs, stockBFMap, res, "save");

        // 数组用于保存保存成功
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        List<DynamicObject> failList = new ArrayList<>(targetBillObjs.size());
        // Fewer success ids than bills means some saves failed. Each bill is then saved alone with
        // the same option, failures are recorded and removed from targetBillObjs, and only the
        // successful pk ids move on to submit.
        if (successPkIds.size() < targetBillObjs.size()) {
            // 如果保存失败，从单个保存最终保存上
            Map<Object, String> mesMap = StockBackFlushUtils.getMesMap(saveResult);
            logger.info("生产倒冲平台保存领料单" + mesMap);
            // 保存失败需要单个保存，避免影响其他的数据
            start3 = System.currentTimeMillis();
            DynamicObject targetBillObj;
            for (int j = 0; j < targetBillObjs.size(); j++) {
                targetBillObj = targetBillObjs.get(j);
                OperationResult singleResult = OperationServiceHelper.executeOperate("save", targetName, new DynamicObject[]{targetBillObj}, saveOption);
                if (singleResult.isSuccess()) {
                    saveSuccessList.addAll(singleResult.getSuccessPkIds());
                } else {
                    // 单张保存失败记录错误信息
                    StockBackFlushUtils.setSaveErrlog(singleResult, targetBillObj, stockBFMap, res, "save");
                    failList.add(targetBillObj);
                }
            }
            logger.info("保存预留失败的条数:" + failList.size());
            logger.info("生产倒冲平台保存领料单33,共" + size + "条，,耗时：" + (System.currentTimeMillis() - start3));
            targetBillObjs.removeAll(failList);
        } else {
            saveSuccessList.addAll(successPkIds);
        }
        // Nothing is submitted when no save succeeded.
        if (saveSuccessList.size() <= 0) {
            return;
        }
        if (targetBillObjs.isEmpty()) {
            return;
        }
        start3 = System.currentTimeMillis();
        size = targetBillObjs.size();
        OperateOption submitOption = StockBackFlushUtils.getOperateOption();
        // Submit runs on the saved pk ids, not on the in-memory bills.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetName, saveSuccessList.toArray(), submitOption);
        logger.info("生产倒冲平台提交领料单,共" + size + "条，,耗时：" + (System.currentTimeMillis() - start3));
        StockBackFlushUtils.setErrlog(submitResult, targetBillObjs, stockBFMap, res, "submit");
        // 根据提交结果清理已保存的单据
        StockBackFlushUtils.deleteRes(saveSuccessList, submitResult, targetName);

        if (targetBillObjs.isEmpty()) {
            return;
        }
        start3 = System.currentTimeMillis();
        size = targetBillObjs.size();
        // Audit runs only on the bills that submit reported as successful.
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetName, submitResult.getSuccessPkIds().toArray(), submitOption);
        logger.info("生产倒冲平台审核领料单,共" + size + "条，,耗时：" + (System.currentTimeMillis() - start3));
        StockBackFlushUtils.setErrlog(auditResult, targetBillObjs, stockBFMap, res, "audit");
        // 根据审核结果清理已提交的单据
        StockBackFlushUtils.deleteRes(submitResult.getSuccessPkIds(), auditResult, targetName);
        // 剩余单据记录成功结果
        for (DynamicObject targetBillObj : targetBillObjs) {
            DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : tbillEntrys) {
                StockBackFlushUtils.setErr(entry, res, stockBFMap, "success");
            }
        }
    }

    /**
     * Fills each target entry from its selected rows through delTarget and sets the bill's biztime
     * from the value returned for each entry, so the last entry processed decides it. initBookDate
     * then runs over all bills.
     */
    private void handleTarget(List<DynamicObject> targetBillObjs, Map<Object, List<DynamicObject>> stockBFMap) {
        // 初始化单据的信息 单据日期等
        for (int j = 0; j < targetBillObjs.size(); j++) {
            DynamicObject targetBillObj = targetBillObjs.get(j);
            for (DynamicObject mftorderEntryObj : targetBillObj.getDynamicObjectCollection("billentry")) {
                targetBillObj.set("biztime", delTarget(mftorderEntryObj, stockBFMap));
            }
        }
        // 初始化倒冲领料单的记账日期
        StockBackFlushUtils.initBookDate(targetBillObjs);
    }

    /**
     * 数据处理
     *
     * @param mftorderEntryObj
     * @param stockBFMap
     * @return
     */
    private Object delTarget(DynamicObject mftorderEntryObj, Map<Object, List<DynamicObject>> stockBFMap) {
        // Finds the selected rows by the entry's mainbillentryid. Each row not yet marked
        // "handleTarget" writes quantity, units and source links into the entry and is then
        // marked, so with two unused rows the second one's values remain. The result is the last
        // visited row's backflushtime if that row was unused, otherwise null.
        Object bizName = null;
        // material and its masterid must both be set on the target entry.
        DynamicObject masterid = mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
        DynamicObject unit = mftorderEntryObj.getDynamicObject("unit");
        DynamicObject baseunit = mftorderEntryObj.getDynamicObject("baseunit");

        Object stockEntryId = mftorderEntryObj.get("mainbillentryid");
        List<DynamicObject> list = stockBFMap.get(stockEntryId);
        for (DynamicObject stockBFDym : list) {
            // 每条倒冲数据只赋值一次
            if (!"handleTarget".equals(stockBFDym.getString("isuselog"))) {
                // 基本数量换算成计量单位数量
                BigDecimal qtyByUnit = getQtyByUnit(masterid, baseunit, unit, stockBFDym.getBigDecimal("nowbfqty"));
                logger.info("delTarget---qtyByUnit---" + qtyByUnit);

                mftorderEntryObj.set("qty", qtyByUnit);
                // 基本单位
                mftorderEntryObj.set("baseqty", processPrecision(stockBFDym.getBigDecimal("nowbfqty"), baseunit));
                mftorderEntryObj.set("qtyunit2nd", stockBFDym.getBigDecimal("qtyunit2nd"));
                mftorderEntryObj.set("srcbillnumber", stockBFDym.get("sourcebillno"));
                mftorderEntryObj.set("srcbillid", stockBFDym.get("sourcebillid"));
                mftorderEntryObj.set("srcbillentryid", stockBFDym.get("sourcebillentryid"));
                // The source entity is derived from the row's sourcebillentry code.
                mftorderEntryObj.set("srcbillentity", StockBackFlushUtils.getEntity(stockBFDym.getString("sourcebillentry")));
                mftorderEntryObj.set("lotnumber", stockBFDym.get("batchno"));
                bizName = stockBFDym.get("backflushtime");
                stockBFDym.set("isuselog", "handleTarget");
            } else {
                bizName = null;
            }
        }
        return bizName;
    }

    /**
     * 校验倒冲值
     *
     * @param billEntryDym
     * @param res
     * @return
     */
    private boolean backFlushVal(DynamicObject billEntryDym, Map<DynamicObject, String> res) {
        // Checks run in order: a closed row or bfflag "C" fails, a zero quantity fails, and then
        // the over-issue limit applies. Each failure writes its message into res and returns
        // false. For example, nowbfqty 12 against cansendqty 10 on a non-return row without
        // backflushmore fails.
        boolean isReturnBill = false;
        String sourcebillentry = billEntryDym.getString("sourcebillentry");
        if ("G".equals(sourcebillentry)) {
            isReturnBill = true;
        }
        // transactiontypeid must not be null, because its backflushmore flag is read directly.
        DynamicObject transactionType = billEntryDym.getDynamicObject("transactiontypeid");
        boolean backflushmore = transactionType.getBoolean("backflushmore");
        // 8. 校验是否满足生成领料单条件
        BigDecimal nowbfQty = billEntryDym.getBigDecimal("nowbfqty");
        BigDecimal cansendqty = billEntryDym.getBigDecimal("cansendqty");
        boolean bfclose = billEntryDym.getBoolean("bfclose");
        String bfflag = billEntryDym.getString("bfflag");
        if (bfclose || "C".equals(bfflag)) {
            res.put(billEntryDym, ResManager.loadKDString("已倒冲完成或倒冲关闭,倒冲失败。", "MyTaskBackFlush_5", "scmc-mm-mdc"));
            return false;
        }
        // compareTo ignores scale, so 0.00 also counts as zero.
        if (nowbfQty.compareTo(BigDecimal.ZERO) == 0) {
            res.put(billEntryDym, ResManager.loadKDString("本次倒冲数量为零,倒冲失败。", "MyTaskBackFlush_6", "scmc-mm-mdc"));
            return false;
        } else {
            if (!isReturnBill && !backflushmore) {// 不允许超发控制
                if (nowbfQty.compareTo(cansendqty) > 0) {
                    res.put(billEntryDym, ResManager.loadKDString("生产事务类型：倒冲数量应小于需求数量，倒冲失败。", "MyTaskBackFlush_7", "scmc-mm-mdc"));
                    return false;
                }
            } else {// 验退或允许超发控制
                String overissuecontrl = billEntryDym.getString("overissuecontrl");
                // For return rows, or when backflushmore is set, only overissuecontrl "B" caps the
                // quantity at cansendqty; any other value lets it exceed cansendqty.
                if ("B".equals(overissuecontrl)) {
                    if (nowbfQty.compareTo(cansendqty) > 0) {
                        res.put(billEntryDym, ResManager.loadKDString("超发控制：不可超发，倒冲失败。", "MyTaskBackFlush_8", "scmc-mm-mdc"));
                        return false;
                    }
                }
            }
        }
        return true;

    }

    /**
     * Rounds to the unit's precision with the rounding mode chosen by getRoundType.
     */
    private BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
        int precision = unit.getInt("precision");//数量精度
        return qty.setScale(precision, getRoundType(unit));
    }

    /**
     * Converts a base-unit quantity into the entry's unit. A null unit or a missing conversion
     * record gives zero.
     */
    private BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit, BigDecimal baseqty) {
        if (unit == null) {
            return BigDecimal.ZERO;
        }
        // The material, base unit and unit pk values must be Longs for these casts.
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) masterid.getPkValue(), (Long) baseunit.getPkValue(), (Long) unit.getPkValue());
        if (muConv == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal numerator = muConv.getBigDecimal("numerator");
        BigDecimal denominator = muConv.getBigDecimal("denominator");
        int precision = unit.getInt("precision");//数量精度
        // Multiplying before dividing keeps precision; the division is rounded to the unit's
        // precision, for example 2500 × 1 / 1000 at precision 2 gives 2.50.
        return baseqty.multiply(numerator).divide(denominator, precision, getRoundType(unit));
    }

    /**
     * precisionaccount "1" rounds half up, "2" rounds down, and "3" or any other value rounds up.
     * A null value throws NullPointerException from the string switch.
     */
    private int getRoundType(DynamicObject unit) {
        String precisionAccount = unit.getString("precisionaccount");
        int roundType = BigDecimal.ROUND_UP;
        switch (precisionAccount) {
            case "1":
                roundType = BigDecimal.ROUND_HALF_UP;
                break;
            case "2":
                roundType = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                roundType = BigDecimal.ROUND_UP;
                break;
            default:
                break;
        }
        return roundType;
    }

    /**
     * Gathers the "srcbillentryid,mainbillentryid" pairs of every entry of every loaded bill into
     * one set, using the same format that unBackFlushByTarget builds from the selected rows.
     */
    private Set<String> getIdSet(DynamicObject[] bills) {
        Set<String> idSet = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntrys) {
                String srcbillentryid = billEntry.getString("srcbillentryid");
                String mainbillentryid = billEntry.getString("mainbillentryid");
                idSet.add(srcbillentryid + "," + mainbillentryid);
            }
        }
        return idSet;
    }

    /**
     * Same pairs as getIdSet, but grouped under each bill's pk string, so results for one bill can
     * be routed to the rows it covers.
     */
    private Map<String, Set<String>> getIdMap(DynamicObject[] bills) {
        Map<String, Set<String>> billIdMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            Set<String> idSet = new HashSet<>(bills.length);
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntrys) {
                String srcbillentryid = billEntry.getString("srcbillentryid");
                String mainbillentryid = billEntry.getString("mainbillentryid");
                idSet.add(srcbillentryid + "," + mainbillentryid);
            }
            billIdMap.put(bill.getPkValue().toString(), idSet);
        }
        return billIdMap;
    }

    /**
     * 删除倒冲领料单
     * 7.1 执行并处理返回的结果（选中的分录在非被删除数据中则提示没有倒冲领料单，类似返回“无可倒冲数量”）
     *
     * @param bills
     * @param res
     * @param billIdMap
     * @param pageCacheOption
     * @param targetName
     */
    private void delBackFlush(DynamicObject[] bills, Map<DynamicObject, String> res, Map<String, Set<String>> billIdMap, String pageCacheOption, String targetName) {
        // 7.1
        int numInt = res.size();
        // The row count read above is the denominator for progress in each batch.
        PageCache pageCache = new PageCache(pageCacheOption);
        // 分批处理，每批至少100张，避免单批处理超时
        List<Long> mftProOrderPKList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            mftProOrderPKList.add((Long) (bill.getPkValue()));
        }
        // The batch size is batchbfqty but never less than 100; for example, 250 bills with
        // batchbfqty 20 give chunks of 100, 100 and 50.
        int pushNum = Integer.parseInt(pageCache.get("batchbfqty"));
        if (pushNum < 100) {
            pushNum = 100;
        }
        List<List<Long>> batchNeedPushList = StockBackFlushUtils.subList(mftProOrderPKList, pushNum);
        int size = batchNeedPushList.size();
        for (int i = 0; i < size; i++) {
            List<Long> needPush = batchNeedPushList.get(i);
            // 7.2 删除倒冲领料单
            long start = System.currentTimeMillis();
            OperateOption option = StockBackFlushUtils.getOperateOption();
            // Bills are unaudited first, and only bills that unaudit succeeded on are deleted
            // below.
            OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", targetName, needPush.toArray(), option);
            if (unAuditResult != null) {
                List<IOperateInfo> errorInfos = unAuditResult.getAllErrorOrValidateInfo();
                List<Object> successPkIds = unAuditResult.getSuccessPkIds();
                // Each bill missing from the success list has the overall error detail written to
                // all rows that billIdMap ties to it.
                if (successPkIds.size() < needPush.size()) {
                    for (Long needPushId : needPush) {
                        if (!successPkIds.contains(needPushId)) {
                            Set<String> set = billIdMap.get(needPushId.toString());
                            if (set != null) {
                                delErrMes(StockBackFlushUtils.getErrDetail(unAuditResult), set, res);
                            }
                        }
                    }
                }
                // 处理返回结果
                fillErrMes(res, errorInfos, billIdMap);
                // Delete errors are written per bill, and then the rows of every bill in the
                // unaudit success list are set to "success".
                if (!successPkIds.isEmpty()) {
                    OperationResult delResult = OperationServiceHelper.executeOperate("delete", targetName, successPkIds.toArray(), option);
                    List<IOperateInfo> delErrorInfos = delResult.getAllErrorOrValidateInfo();
                    fillErrMes(res, delErrorInfos, billIdMap);
                    for (Object successPkId : successPkIds) {
                        Set<String> set = billIdMap.get(successPkId.toString());
                        if (set != null) {
                            delErrMes("success", set, res);
                        }
                    }
                }
            }
            // 处理进度
            int dealSize = getResSize(res);
            pageCache.put("opProgressPro", String.valueOf((dealSize) * 100 / numInt));
            pageCache.put("backflushfinishnum", Integer.toString(dealSize));
            if (isStop(pageCacheOption)) {
                return;
            }
            String format = String.format(ResManager.loadKDString("生产倒冲平台生成倒冲领料单，共%1$s批，第%2$s批，耗时%3$s。", "MyTaskBackFlush_14", "scmc-mm-mdc"), size, i + 1, (System.currentTimeMillis() - start));
            logger.info(format);
        }
    }

    /**
     * Routes each operation message to its bill's rows by pk string, with the text as
     * "title,message". A null pk becomes "0" and reaches rows only if billIdMap holds that key.
     */
    private void fillErrMes(Map<DynamicObject, String> res, List<IOperateInfo> errorInfos, Map<String, Set<String>> billIdMap) {
        for (IOperateInfo errorInfo : errorInfos) {
            String pkValue = errorInfo.getPkValue() == null ? "0" : errorInfo.getPkValue().toString();
            Set<String> set = billIdMap.get(pkValue);
            if (set != null) {
                delErrMes(errorInfo.getTitle() + "," + errorInfo.getMessage(), set, res);
            }
        }
    }

    /**
     * Overwrites the result of every selected row whose "sourcebillentryid,stockentryid" pair is
     * in the set, whatever it held before. Each call scans all rows.
     */
    private void delErrMes(String errorInfoStr, Set<String> set, Map<DynamicObject, String> res) {
        for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
            DynamicObject key = entry.getKey();
            String sourceBillIdEntryId = key.getString("sourcebillentryid");
            String stockEntryId = key.getString("stockentryid");
            if (set.contains(sourceBillIdEntryId + "," + stockEntryId)) {
                res.put(key, errorInfoStr);
            }
        }
    }
}
