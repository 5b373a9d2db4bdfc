/*
 * Carries out one operation on a difference-sharing bill on a worker thread and reports its
 * result, progress and any exception through the page cache. All four operations meet at one
 * detail header that getDetail finds through the bill id. share creates the header and inserts one
 * entry per matched component-list line, generate turns each open entry into a pushed and audited
 * bill, ungenerate removes those bills again, and unshare drops the header and entries. Generate
 * therefore needs a prior share, and both generate and ungenerate end in updateAssign, which
 * rebuilds the bill rows' assignment fields from the entries.
 */
package kd.scmc.im.opplugin.mdc.backdiffshare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.formplugin.mdc.mftouttpl.BackDiffShareUtil;
import kd.scmc.im.opplugin.mdc.utils.BackDiffShareAuxMatchUtil;

/**
 * 领料差异分摊：后台执行分摊（bfshare）、取消分摊（unbfshare）、分配（generate，按分摊明细下推生产领料单/退料单）
 * 与取消分配（ungenerate），进度写入页面缓存（opProgressPro、backflushlog、bfexception）。
 * 分摊明细表头为 im_mdc_diffsharedetail（t_im_mdc_difsharedetail），分录在 t_im_mdc_shdifsharedetail。
 */
public class MyTaskBackDiffShare implements Runnable {

    private static final Log logger = LogFactory.getLog(MyTaskBackDiffShare.class);

    private static final String BILL = "im_mdc_backdifshare";
    private static final String DETAIL = "im_mdc_diffsharedetail";
    private static final String PRO_ORDER = "im_mdc_mftproorder";
    private static final String RETURN_ORDER = "im_mdc_mftreturnorder";
    /**
     * Conversion rule ids that pushShare gives to PushArgs: PRO_RULE for requisition targets,
     * RETURN_RULE for return targets.
     */
    private static final String PRO_RULE = "932404158450050048";
    private static final String RETURN_RULE = "1847731519599195136";

    /**
     * Context of the submitting request, installed on this thread at the start of run.
     */
    private final RequestContext rc;
    /**
     * Page whose cache receives opProgressPro, backflushlog and bfexception.
     */
    private final String pageId;
    /**
     * Chooses the branch in run; a key other than the four known ones does no work and reports 0.
     */
    private final String operateKey;
    /**
     * Inventory rows of the bill to share, read only by share for id, difnum, unit, owner,
     * material master, aux property, warehouse, location and lot number.
     */
    private final List<DynamicObject> selectInv;
    /**
     * Selected order rows; share keys them by billentry1.orderentryid, with billentry1.inbasenum
     * as the inbound base quantity.
     */
    private final List<DynamicObject> selectMft;
    /**
     * Inventory organization that must supply each component-list line accepted in getStockLines.
     */
    private final Object invorgPk;
    /**
     * Id of the difference-sharing bill. It is loaded as BILL and is also the diffshareid that
     * links the detail header to it.
     */
    private final Object billPk;
    private final Object orgPk;

    /**
     * toObjects converts the raw lists, so each element must be a DynamicObject or construction
     * fails with ClassCastException; a null list becomes empty.
     */
    public MyTaskBackDiffShare(RequestContext rc, String pageId, String operateKey, List selectInv, List selectMft,
            Object invorgPk, Object billPk, Object orgPk) {
        this.rc = rc;
        this.pageId = pageId;
        this.operateKey = operateKey;
        this.selectInv = toObjects(selectInv);
        this.selectMft = toObjects(selectMft);
        this.invorgPk = invorgPk;
        this.billPk = billPk;
        this.orgPk = orgPk;
    }

    private static List<DynamicObject> toObjects(List<?> rows) {
        List<DynamicObject> list = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (Object row : rows) {
                list.add((DynamicObject) row);
            }
        }
        return list;
    }

    @Override
    public void run() {
        // copyAndSet installs a copy of the caller's context on this thread, so the data and
        // operation services below run under that request's context.
        RequestContext.copyAndSet(rc);
        PageCache pageCache = new PageCache(pageId);
        // On an exception only bfexception is written, and this run does not set opProgressPro to
        // 100.
        try {
            int success;
            if ("bfshare".equals(operateKey)) {
                success = share(pageCache);
            } else if ("unbfshare".equals(operateKey)) {
                success = unShare();
            } else if ("generate".equals(operateKey)) {
                success = generate(pageCache);
            } else if ("ungenerate".equals(operateKey)) {
                success = unGenerate(pageCache);
                // Ungenerate also publishes its count in the distributed sessionless cache region
                // "ungenerate" under backflushlog, besides the page cache.
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ungenerate")
                        .put("backflushlog", String.valueOf(success));
            } else {
                success = 0;
            }
            // backflushlog carries the operation's count (rows shared, rows reset, bills created
            // or bills deleted) and is written before the final 100.
            pageCache.put("backflushlog", String.valueOf(success));
            pageCache.put("opProgressPro", "100");
        } catch (Exception e) {
            pageCache.put("bfexception", e.toString());
            logger.error(e);
        }
    }

    private void progress(PageCache pageCache, int done, int total) {
        // 100 closes the progress form, so it is written only when the task has ended
        int pro = total <= 0 ? 99 : Math.min(99, done * 100 / total);
        pageCache.put("opProgressPro", String.valueOf(pro));
    }

    // ---------------------------------------------------------------- bfshare

    /**
     * 按工单组件清单子项的应耗用数量（用量类型A、C按入库数量折算，其他取需求数量；按实际消耗分摊时取已领数量）
     * 分摊库存行的差异数量，尾差计入最后一行
     */
    private int share(PageCache pageCache) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPk, BILL);
        // Maps order entry id to inbound base quantity; when two selected rows share an order
        // entry, the later one wins. Its keys also bound which component lists getStockLines
        // queries.
        Map<Long, BigDecimal> orderInNum = new HashMap<>(selectMft.size());
        for (DynamicObject mft : selectMft) {
            orderInNum.put(mft.getLong("billentry1.orderentryid"), mft.getBigDecimal("billentry1.inbasenum"));
        }
        // User options read once per run: byReceived weighs lines by issued quantity, and auxMatch
        // filters lines by aux property.
        boolean byReceived = BackDiffShareAuxMatchUtil.checkUserReceived();
        boolean auxMatch = BackDiffShareAuxMatchUtil.checkUserAuxSet();
        // The header is created and saved before any entry is inserted, because every entry row
        // stores its id in fid. An existing header is reused, so a second share adds entries to
        // it.
        DynamicObject detail = getDetail();
        if (detail == null) {
            detail = BusinessDataServiceHelper.newDynamicObject(DETAIL);
            detail.set("id", ORM.create().genLongIds(DETAIL, 1)[0]);
            detail.set("diffshareid", billPk);
            detail.set("billno", bill.getString("billno"));
            SaveServiceHelper.save(new DynamicObject[] {detail});
        }
        // Maps inventory row id to share status: A when no line could take a share, C when entries
        // were written.
        Map<Long, String> rowStatus = new HashMap<>(selectInv.size());
        // seq runs across all inventory rows, so fseq gives one order over the whole header, and
        // generate later sorts by it.
        int seq = 0;
        int done = 0;
        for (DynamicObject inv : selectInv) {
            BigDecimal difnum = inv.getBigDecimal("difnum");
            List<Map<String, Object>> lines = getStockLines(inv, orderInNum, byReceived, auxMatch);
            BigDecimal total = BigDecimal.ZERO;
            for (Map<String, Object> line : lines) {
                total = total.add((BigDecimal) line.get("weight"));
            }
            // getStockLines drops weights of zero or below, so a zero total means no lines; the
            // row is left unshared and nothing is inserted.
            if (total.signum() == 0) {
                rowStatus.put(inv.getLong("id"), "A");
            } else {
                DynamicObject unit = inv.getDynamicObject("unit");
                // Shares are rounded to the unit's precision, or to 10 places when the row has no
                // unit.
                int precision = unit == null ? 10 : unit.getInt("precision");
                // One entry id per line, generated in a single call.
                long[] ids = ORM.create().genLongIds(DETAIL + ".entryentity", lines.size());
                BigDecimal rest = difnum;
                List<Object[]> params = new ArrayList<>(lines.size());
                for (int i = 0; i < lines.size(); i++) {
                    Map<String, Object> line = lines.get(i);
                    // Each line except the last gets difnum * weight / total rounded half-up, and
                    // the last takes what is left, so the shares sum to difnum exactly. Example:
                    // difnum 10 with three weights of 1 at precision 2 gives 3.33, 3.33, then 10 -
                    // 6.66 = 3.34. A negative difnum gives negative shares, which generate later
                    // routes to return orders.
                    BigDecimal num = i == lines.size() - 1 ? rest
                            : difnum.multiply((BigDecimal) line.get("weight")).divide(total, precision, RoundingMode.HALF_UP);
                    rest = rest.subtract(num);
                    // Planned and actual share both start at num, with share status C, assign
                    // status A and assigned quantity 0. An absent warehouse or location is stored
                    // as 0, which pushShare reads as not set.
                    params.add(new Object[] {detail.getPkValue(), ids[i], ++seq, inv.getLong("id"),
                            line.get("materialid"), line.get("stockid"), line.get("stockentryid"), line.get("orderentryid"),
                            getId(inv, "warehouse"), getId(inv, "location2"), inv.getString("lotnumber"), num, num, "C",
                            "A", BigDecimal.ZERO});
                }
                // Entries are written by direct SQL on the scm route rather than through the
                // detail entity, in one batch per inventory row.
                DB.executeBatch(DBRoute.of("scm"), "insert into t_im_mdc_shdifsharedetail (fid, fentryid, fseq,"
                        + " finventryid, fmaterialid, fstockid, fstockentryid, forderentryid, fwarehouseid, flocationid,"
                        + " flotnumber, fsharenum, factsharenum, fsharestatus, fassignstauts, fassignnum)"
                        + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", params);
                rowStatus.put(inv.getLong("id"), "C");
            }
            progress(pageCache, ++done, selectInv.size());
        }
        int shared = 0;
        // Only rows in rowStatus change: C clears the waiting quantity, and A sets it back to the
        // full difference.
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            String status = rowStatus.get(row.getLong("id"));
            if (status != null) {
                row.set("sharestatus", status);
                row.set("waitsharenum", "C".equals(status) ? BigDecimal.ZERO : row.getBigDecimal("difnum"));
                shared += "C".equals(status) ? 1 : 0;
            }
        }
        // The return value counts rows that got entries, not the entries themselves.
        bill.set("isshare", shared > 0);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return shared;
    }

    /** 库存行物料在所选工单中、由库存组织供应且不可负数的组件清单子项，及其分摊权重 */
    private List<Map<String, Object>> getStockLines(DynamicObject inv, Map<Long, BigDecimal> orderInNum,
            boolean byReceived, boolean auxMatch) {
        DynamicObject master = inv.getDynamicObject("materielmasterid");
        DynamicObject owner = inv.getDynamicObject("owner");
        // Lines are limited to the selected order entries, the row's material master (0 when
        // missing), supply by the inventory organization, and lines that do not allow negative
        // stock.
        QFilter filter = new QFilter("orderentryid", QCP.in, orderInNum.keySet());
        filter.and(new QFilter("stockentry.materielmasterid", QCP.equals, master == null ? 0L : master.getPkValue()));
        filter.and(new QFilter("stockentry.supplyorgid", QCP.equals, invorgPk));
        filter.and(new QFilter("stockentry.iscannegative", QCP.equals, Boolean.FALSE));
        String selects = "id,orderentryid,baseqty,stockentry.id,stockentry.qtytype,stockentry.demandqty,"
                + "stockentry.fixscrap,stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,"
                + "stockentry.materialid,stockentry.supplierid,stockentry.childauxpropertyid";
        List<Map<String, Object>> lines = new ArrayList<>(8);
        // Ordering by order number and order entry fixes which line comes last and so absorbs the
        // rounding remainder; try-with-resources closes the DataSet.
        try (DataSet stocks = QueryServiceHelper.queryDataSet("MyTaskBackDiffShare.share", "pom_mftstock", selects,
                new QFilter[] {filter}, "orderno,orderentryid")) {
            for (Row row : stocks) {
                String supplier = row.getString("stockentry.supplierid");
                // Without an owner, only lines with no supplier (null, empty or "0") qualify. With
                // an owner, the supplier must equal the owner's primary key as text; for example,
                // owner 1001 matches "1001".
                boolean noSupplier = supplier == null || "".equals(supplier) || "0".equals(supplier);
                if (owner == null ? !noSupplier : !owner.getPkValue().toString().equals(supplier)) {
                    continue;
                }
                // When aux matching is on, lines whose child aux property does not match the row's
                // aux property are skipped.
                if (auxMatch && !BackDiffShareAuxMatchUtil.matchAuxStockGreaterOrder(inv.getDynamicObject("auxpty"),
                        row.getString("stockentry.childauxpropertyid"))) {
                    continue;
                }
                BigDecimal weight;
                String qtytype = row.getString("stockentry.qtytype");
                BigDecimal baseqty = row.getBigDecimal("baseqty");
                // By received quantity: issued minus rejected plus fed, e.g. 50 - 5 + 2 = 47.
                if (byReceived) {
                    weight = row.getBigDecimal("stockentry.actissueqty").subtract(row.getBigDecimal("stockentry.rejectedqty"))
                            .add(row.getBigDecimal("stockentry.feedingqty"));
                } else if (("A".equals(qtytype) || "C".equals(qtytype)) && baseqty != null && baseqty.signum() != 0) {
                    BigDecimal fixscrap = row.get("stockentry.fixscrap") == null ? BigDecimal.ZERO
                            : row.getBigDecimal("stockentry.fixscrap");
                    weight = orderInNum.get(row.getLong("orderentryid"))
                            .multiply(row.getBigDecimal("stockentry.demandqty").subtract(fixscrap))
                            .divide(baseqty, 10, RoundingMode.HALF_UP);
                } else {
                    // Other quantity types are weighted by the plain demand quantity.
                    weight = row.getBigDecimal("stockentry.demandqty");
                }
                // Null, zero and negative weights are dropped, so total stays positive whenever
                // any line is kept.
                if (weight == null || weight.signum() <= 0) {
                    continue;
                }
                Map<String, Object> line = new HashMap<>(8);
                line.put("weight", weight);
                line.put("stockid", row.getLong("id"));
                line.put("stockentryid", row.getLong("stockentry.id"));
                line.put("orderentryid", row.getLong("orderentryid"));
                line.put("materialid", row.getLong("stockentry.materialid"));
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Returns 0L instead of null for an empty reference, matching the zero checks in pushShare.
     */
    private static Object getId(DynamicObject row, String field) {
        DynamicObject o = row.getDynamicObject(field);
        return o == null ? 0L : o.getPkValue();
    }

    // ---------------------------------------------------------------- unbfshare

    private int unShare() {
        // Entries are removed before their header, and the header is then also deleted through the
        // entity service. With no header, only the bill rows are reset.
        DynamicObject detail = getDetail();
        if (detail != null) {
            DB.execute(DBRoute.of("scm"), "delete from t_im_mdc_shdifsharedetail where fid = ?",
                    new Object[] {detail.getPkValue()});
            DB.execute(DBRoute.of("scm"), "delete from t_im_mdc_difsharedetail where fid = ?",
                    new Object[] {detail.getPkValue()});
            DeleteServiceHelper.delete(DETAIL, new QFilter[] {new QFilter("id", QCP.equals, detail.getPkValue())});
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPk, BILL);
        int count = 0;
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            // Counts rows that were not already unshared, while every row is reset to status A
            // with its full difference waiting.
            if (!"A".equals(row.getString("sharestatus"))) {
                count++;
            }
            row.set("sharestatus", "A");
            row.set("waitsharenum", row.getBigDecimal("difnum"));
        }
        bill.set("isshare", false);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return count;
    }

    // ---------------------------------------------------------------- generate

    /** 每条已分摊未分配的明细下推一张单据：差异为正下推生产领料单，为负下推生产退料单，保存、提交、审核 */
    private int generate(PageCache pageCache) {
        // Without a header there is nothing to push, and the bill's assignment fields are left as
        // they are.
        DynamicObject detail = getDetail();
        if (detail == null) {
            return 0;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPk, BILL);
        // Only entries with share status B or C that are not fully assigned are read, in fseq
        // order, so a rerun skips entries already assigned.
        List<Map<String, Object>> shares = DB.query(DBRoute.of("scm"),
                "select fentryid, finventryid, fstockid, fstockentryid, fwarehouseid, flocationid, flotnumber, factsharenum"
                        + " from t_im_mdc_shdifsharedetail where fid = ? and fsharestatus in ('B','C')"
                        + " and fassignstauts <> 'C' order by fseq",
                new Object[] {detail.getPkValue()}, rs -> {
                    List<Map<String, Object>> list = new ArrayList<>(16);
                    while (rs.next()) {
                        Map<String, Object> m = new HashMap<>(8);
                        for (String f : new String[] {"fentryid", "finventryid", "fstockid", "fstockentryid",
                                "fwarehouseid", "flocationid"}) {
                            m.put(f, rs.getLong(f));
                        }
                        m.put("flotnumber", rs.getString("flotnumber"));
                        m.put("factsharenum", rs.getBigDecimal("factsharenum"));
                        list.add(m);
                    }
                    return list;
                });
        int success = 0;
        int done = 0;
        for (Map<String, Object> share : shares) {
            BigDecimal num = (BigDecimal) share.get("factsharenum");
            // The sign decides the target: a negative share goes to a return order, a zero or
            // positive one to a requisition order.
            String dest = num.signum() < 0 ? RETURN_ORDER : PRO_ORDER;
            List<Long> entryIds = Collections.singletonList((Long) share.get("fentryid"));
            String error = pushShare(share, detail, bill, dest);
            if (error == null) {
                success++;
            } else {
                // A failed entry gets the error text recorded with the target and "B", and the
                // loop carries on with the next entry.
                BackDiffShareUtil.updateDiffShareDetailError(error, entryIds, dest, "B");
            }
            progress(pageCache, ++done, shares.size());
        }
        // Rebuilt from the entries even when every push failed.
        updateAssign(bill);
        return success;
    }

    /** 下推、保存、提交、审核一张单据；成功时更新明细为已分配并返回null，否则返回错误信息 */
    private String pushShare(Map<String, Object> share, DynamicObject detail, DynamicObject bill, String dest) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pom_mftstock");
        pushArgs.setTargetEntityNumber(dest);
        pushArgs.setRuleId(RETURN_ORDER.equals(dest) ? RETURN_RULE : PRO_RULE);
        pushArgs.setHasRight(false);
        // The push source is the single component-list entry the share was computed from.
        ListSelectedRow row = new ListSelectedRow(share.get("fstockid"));
        row.setEntryEntityKey("stockentry");
        row.setEntryPrimaryKeyValue(share.get("fstockentryid"));
        List<ListSelectedRow> rows = new ArrayList<>(1);
        rows.add(row);
        pushArgs.setSelectedRows(rows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            return pushResult.getMessage();
        }
        List<DynamicObject> targets = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                EntityMetadataCache.getDataEntityType(dest));
        // A successful push may still produce no target bills; that case is returned as a failure.
        if (targets.isEmpty()) {
            return ResManager.loadKDString("下推没有生成单据。", "MyTaskBackDiffShare_0", "scmc-mm-mdc");
        }
        // Both qty and baseqty take the share's absolute value, so a negative share becomes a
        // positive return quantity.
        BigDecimal qty = ((BigDecimal) share.get("factsharenum")).abs();
        for (DynamicObject target : targets) {
            // 规则与倒冲共用，分摊单据不是倒冲领料单（其手工反审核由MFTDiffshareValidator控制）
            target.set("isbackflush", false);
            for (DynamicObject entry : target.getDynamicObjectCollection("billentry")) {
                entry.set("qty", qty);
                entry.set("baseqty", qty);
                // These source fields point at the detail header and entry; ungenerate finds the
                // bills by srcbillid and maps rows back through srcbillentryid.
                entry.set("srcbillentity", BILL);
                entry.set("srcbillid", detail.getPkValue());
                entry.set("srcbillentryid", share.get("fentryid"));
                entry.set("srcbillnumber", bill.getString("billno"));
                // 0 means the inventory row had no warehouse, or below no location, so the value
                // set by the push is kept.
                if ((Long) share.get("fwarehouseid") != 0L) {
                    entry.set("warehouse", share.get("fwarehouseid"));
                }
                if ((Long) share.get("flocationid") != 0L) {
                    entry.set("location", share.get("flocationid"));
                }
                entry.set("lotnumber", share.get("flotnumber"));
            }
        }
        OperateOption option = OperateOption.create();
        // The same option, with ignorewarn, is passed to save, submit, audit and delete alike.
        option.setVariableValue("ignorewarn", String.valueOf(true));
        OperationResult save = OperationServiceHelper.executeOperate("save", dest, targets.toArray(new DynamicObject[0]),
                option);
        if (!save.isSuccess()) {
            return errors(save);
        }
        Object[] pks = save.getSuccessPkIds().toArray();
        // Submit runs only on the saved ids; a failed submit skips audit and stands as the failure
        // result.
        OperationResult submit = OperationServiceHelper.executeOperate("submit", dest, pks, option);
        OperationResult audit = submit.isSuccess() ? OperationServiceHelper.executeOperate("audit", dest, pks, option)
                : submit;
        if (!audit.isSuccess()) {
            // 未审核的单据删除，明细保持未分配
            OperationServiceHelper.executeOperate("delete", dest, pks, option);
            return errors(audit);
        }
        // Bill numbers are reloaded after audit, keyed by id, for the entry's success write-back.
        Map<Object, String> billNos = new HashMap<>(targets.size());
        for (DynamicObject target : BusinessDataServiceHelper.load(dest, "id,billno",
                new QFilter[] {new QFilter("id", QCP.in, pks)})) {
            billNos.put(target.getPkValue(), target.getString("billno"));
        }
        BackDiffShareUtil.updateSuccessDiffShareDetail(billNos, Collections.singletonList((Long) share.get("fentryid")),
                dest);
        return null;
    }

    private static String errors(OperationResult result) {
        // Starts from the result message (empty when null) and appends each error or validation
        // message followed by ';'. For example, message "Save failed" with infos "x" and "y" gives
        // "Save failedx;y;".
        StringBuilder sb = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(info.getMessage()).append(';');
        }
        return sb.toString();
    }

    /** 按明细的分配数量回写库存行的分配数量、分配状态及单据的已分配标识 */
    private void updateAssign(DynamicObject bill) {
        DynamicObject detail = getDetail();
        Map<Long, BigDecimal> assigned = new HashMap<>(16);
        Map<Long, Boolean> allAssigned = new HashMap<>(16);
        // For each inventory row, assigned quantities are summed (null counts as 0), and
        // allAssigned stays true only if every entry has assign status C.
        if (detail != null) {
            DB.query(DBRoute.of("scm"), "select finventryid, fassignnum, fassignstauts from t_im_mdc_shdifsharedetail"
                    + " where fid = ?", new Object[] {detail.getPkValue()}, rs -> {
                        while (rs.next()) {
                            long invEntryId = rs.getLong("finventryid");
                            BigDecimal num = rs.getBigDecimal("fassignnum");
                            assigned.merge(invEntryId, num == null ? BigDecimal.ZERO : num, BigDecimal::add);
                            allAssigned.merge(invEntryId, "C".equals(rs.getString("fassignstauts")), Boolean::logicalAnd);
                        }
                        return null;
                    });
        }
        boolean any = false;
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            Long id = row.getLong("id");
            BigDecimal num = assigned.getOrDefault(id, BigDecimal.ZERO);
            row.set("assignnum", num);
            // A when the row has no entries or its sum is zero, C when all its entries are
            // assigned, otherwise B. Example: entries with statuses C and A and quantities 3 and 0
            // give assignnum 3 and status B.
            String status = !allAssigned.containsKey(id) || num.signum() == 0 ? "A"
                    : (allAssigned.get(id) ? "C" : "B");
            row.set("assignstauts", status);
            any |= !"A".equals(status);
        }
        // The bill flag is set when any row ends in B or C.
        bill.set("isassagin", any);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    // ---------------------------------------------------------------- ungenerate

    /** 反审核并删除由分摊明细生成的领料单、退料单，明细恢复为未分配；返回删除的单据数 */
    private int unGenerate(PageCache pageCache) {
        DynamicObject detail = getDetail();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPk, BILL);
        // With no header, updateAssign finds no entries and resets every row to A with quantity 0.
        if (detail == null) {
            updateAssign(bill);
            return 0;
        }
        List<Object[]> targets = new ArrayList<>(16);
        // requisition and return bills share one table: each bill is loaded through both, handled once
        Set<Object> seen = new HashSet<>(16);
        // Maps entry id to actual share, used to tell each found bill's form by its sign.
        Map<Long, BigDecimal> shareNums = DB.query(DBRoute.of("scm"),
                "select fentryid, factsharenum from t_im_mdc_shdifsharedetail where fid = ?",
                new Object[] {detail.getPkValue()}, rs -> {
                    Map<Long, BigDecimal> m = new HashMap<>(16);
                    while (rs.next()) {
                        m.put(rs.getLong("fentryid"), rs.getBigDecimal("factsharenum"));
                    }
                    return m;
                });
        // Return orders are loaded first, so a bill found in both passes is kept from the first;
        // its form still comes from the share sign below.
        for (String dest : new String[] {RETURN_ORDER, PRO_ORDER}) {
            for (DynamicObject target : BusinessDataServiceHelper.load(dest, "id,billentry.srcbillentryid,billentry.qty",
                    new QFilter[] {new QFilter("billentry.srcbillid", QCP.equals, detail.getPkValue())})) {
                if (seen.add(target.getPkValue())) {
                    // pushShare gives every row of a bill the same share, so the first row decides its form
                    DynamicObjectCollection rows = target.getDynamicObjectCollection("billentry");
                    // No rows or an unknown source entry give null and so the requisition form; a
                    // share of -2.5, for example, selects RETURN_ORDER.
                    BigDecimal n = rows.isEmpty() ? null : shareNums.get(rows.get(0).getLong("srcbillentryid"));
                    targets.add(new Object[] {n != null && n.signum() < 0 ? RETURN_ORDER : PRO_ORDER, target});
                }
            }
        }
        int success = 0;
        int done = 0;
        OperateOption option = OperateOption.create();
        for (Object[] t : targets) {
            String dest = (String) t[0];
            DynamicObject target = (DynamicObject) t[1];
            // Maps source entry id to the bill's quantity, passed to the write-back after a
            // delete.
            Map<Long, BigDecimal> updateMap = new HashMap<>(4);
            for (DynamicObject entry : target.getDynamicObjectCollection("billentry")) {
                updateMap.put(entry.getLong("srcbillentryid"), entry.getBigDecimal("qty"));
            }
            Object[] pks = new Object[] {target.getPkValue()};
            // Delete runs only after a successful unaudit; a failed unaudit stands as the result.
            OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", dest, pks, option);
            OperationResult delete = unaudit.isSuccess() ? OperationServiceHelper.executeOperate("delete", dest, pks, option)
                    : unaudit;
            Set<Long> pkSet = new HashSet<>(1);
            pkSet.add((Long) target.getPkValue());
            if (delete.isSuccess()) {
                success++;
                // A deleted bill's entries are written back with "A", their quantities and the
                // bill id.
                BackDiffShareUtil.updateDetailMsg("A", updateMap, pkSet, null);
            } else {
                // A failure records the message against the bill's source entries with "C", and
                // the next bill is still processed.
                BackDiffShareUtil.updateDiffShareDetailError(errors(delete), new ArrayList<>(updateMap.keySet()), dest,
                        "C");
            }
            progress(pageCache, ++done, targets.size());
        }
        // Assignment fields are rebuilt from the entries after all bills are handled.
        updateAssign(bill);
        return success;
    }

    private DynamicObject getDetail() {
        // Looks up the header by diffshareid; returns null when share has not created one for this
        // bill.
        return BusinessDataServiceHelper.loadSingle(DETAIL, "id,diffshareid",
                new QFilter[] {new QFilter("diffshareid", QCP.equals, billPk)});
    }
}
