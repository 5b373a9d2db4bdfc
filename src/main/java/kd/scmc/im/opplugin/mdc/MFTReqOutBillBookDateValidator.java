/*
 * Blocks audit and unaudit of requisition-out bills when a linked production or maintenance
 * work-order entry has a close booking date that falls in a closed accounting period. validate
 * collects work-order entry ids from qualifying bill entries, split by main bill entity.
 * getMftOrder turns each id set into one map keyed by work-order entry id, and the two maps are
 * merged. For the audit and unaudit operation keys only, checkBookDate compares each matched
 * entry's close booking date with the later of the organisation close dates and adds one error
 * message per failing bill entry.
 */
package kd.scmc.im.opplugin.mdc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.utils.OrderBookDateService;

public class MFTReqOutBillBookDateValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The try-with-resources ends the trace span whenever validate returns or throws.
        try (TraceSpan ts = Tracer.create(MFTReqOutBillBookDateValidator.class.getSimpleName(), "validate")) {
            String operate = this.getOperateKey();

            Set<Long> manuEntryId = new HashSet<>(16);
            Set<Long> mroManuEntryId = new HashSet<>(16);


            for (int i = 0; i < this.dataEntities.length; i++) {
                DynamicObject obj = this.dataEntities[i].getDataEntity();
                for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                    DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                    // Only entries linked to a main bill entry or flagged as added are gathered,
                    // so other entries never cause a work-order lookup of their own.
                    if (entryObj.getLong("mainbillentryid") > 0 || entryObj.getBoolean("isadd")) {
                        // 主表来源单据类型是生产订单需要校验
                        if ("pom_mftstock".equals(entryObj.getString("mainbillentity"))) {
                            manuEntryId.add(entryObj.getLong("manuentryid"));
                            // 主表来源单据类型是保养工单需要校验
                        } else if ("pom_mrostock".equals(entryObj.getString("mainbillentity"))) {
                            mroManuEntryId.add(entryObj.getLong("manuentryid"));
                        }
                    }
                }
            }

            // 查询工单相关数据
            Map<String, Map<String, String>> mftOrder = getMftOrder(manuEntryId, "pom_mftorder");
            // Merging the two results lets checkBookDate look up any entry without knowing its
            // order type; if a key were in both, putAll keeps the maintenance-order row.
            mftOrder.putAll(getMftOrder(mroManuEntryId, "pom_mroorder"));

            // 根据操作判断是否执行对应校验
            switch (operate) {
                case "audit":
                case "unaudit":
                    // 校验工单关闭记账日期与核算组织关账日期
                    checkBookDate(mftOrder, operate);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 校验工单关闭记账日期与核算组织关账日期
     */
    private void checkBookDate(Map<String, Map<String, String>> mftOrder, String operate) {
        // The inward departments of every loaded work order are gathered, so that one remote call
        // covers the whole batch.
        Set<Long> invOrgs = new HashSet<>(16);
        mftOrder.values().forEach(order -> invOrgs.add(Long.parseLong(order.get("inwardept"))));
        // The remote call returns close dates keyed by organisation id; this map is handed
        // unchanged to queryMaxBookDate for every entry below.
        Map<Long, Date> acctOrgCloseDateMap = (Map) DispatchServiceHelper.invokeBizService(
                "fi", "cal", "CalCloseService", "getAcctOrgCloseDate",
                new Object[]{invOrgs});

        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                // The lookup uses the entry's manuentryid as a string, matching the key written in
                // getMftOrder; entries whose work order was not loaded are skipped.
                Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                if (manuObj == null) {
                    continue;
                }
                // 业务状态不为A时才校验
                if (!StringUtils.equals("A", manuObj.get("bizstatus"))) {
                    // 工单关闭记账日期
                    String closeBookDate = StringUtils.isNotEmpty(manuObj.get("closebookdate")) ?
                            manuObj.get("closebookdate") : manuObj.get("closetime");
                    // The closebookdate field is used when present and closetime otherwise; an
                    // error is raised only when both are empty.
                    if (StringUtils.isEmpty(closeBookDate)) {
                        String format = String.format(
                                ResManager.loadKDString("生产工单（%1$s）第%2$s行分录“工单关闭记账日期”及“关闭日期”"
                                                + "均为空，跨期校验失败。",
                                        "MFTReqOutBillBookDateValidator_1", "scmc-mm-mdc", new Object[0]),
                                manuObj.get("billno"), manuObj.get("seq"));
                        addErrorMessage(this.dataEntities[i], format);
                    } else {
                        // 获取核算组织关账日期与组织的关账日期取最大值
                        Date maxBookDate = OrderBookDateService.queryMaxBookDate(Long.parseLong(manuObj.get("org")),
                                Long.parseLong(manuObj.get("inwardept")), new HashMap<>(), acctOrgCloseDateMap);
                        try {
                            // The stored date string must match this pattern exactly; text such as
                            // "2023-05-01" without a time fails to parse and goes to the
                            // ParseException branch.
                            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // 工单关闭记账日期
                            Date compareBookDate = sf.parse(closeBookDate);
                            // 比较工单关闭记账日期与核算组织关账日期是否执行跨期校验
                            if (OrderBookDateService.isIntertemporal(compareBookDate, maxBookDate)) {
                                // The messages show both dates as days only, dropping the time
                                // part.
                                SimpleDateFormat sfDay = new SimpleDateFormat("yyyy-MM-dd");
                                // On audit, virtual bills are not checked, while unaudit checks
                                // every bill regardless of that flag.
                                if ("audit".equals(operate) && !obj.getBoolean("isvirtualbill")) {
                                    // 提示：工单关闭记账日期小于等于核算组织关账日期，不允许审核
                                    String format = String.format(
                                            ResManager.loadKDString("生产工单（%1$s）第%2$s行分录的工单关闭记账"
                                                            + "日期（%3$s）小于等于核算组织关账日期（%4$s），不允许审核。",
                                                    "MFTReqOutBillBookDateValidator_2", "scmc-mm-mdc", new Object[0]),
                                            manuObj.get("billno"), manuObj.get("seq"),
                                            sfDay.format(compareBookDate), sfDay.format(maxBookDate));
                                    addErrorMessage(this.dataEntities[i], format);
                                } else if ("unaudit".equals(operate)) {
                                    // 提示：工单关闭记账日期小于等于核算组织关账日期，不允许反审核
                                    String format = String.format(
                                            ResManager.loadKDString("生产工单（%1$s）第%2$s行分录的工单关"
                                                            + "闭记账日期（%3$s）小于等于核算组织关账日期（%4$s），不允许反审核。",
                                                    "MFTReqOutBillBookDateValidator_3", "scmc-mm-mdc", new Object[0]),
                                            manuObj.get("billno"), manuObj.get("seq"),
                                            sfDay.format(compareBookDate), sfDay.format(maxBookDate));
                                    addErrorMessage(this.dataEntities[i], format);
                                }
                            }
                        } catch (ParseException e) {
                            String format = String.format(
                                    ResManager.loadKDString("生产工单（%1$s）第%2$s行分录“工单关闭记账日期”格式转换异常：%3$s。",
                                            "MFTReqOutBillBookDateValidator_4", "scmc-mm-mdc", new Object[0]),
                                    manuObj.get("billno"), manuObj.get("seq"), e.getMessage());
                            addErrorMessage(this.dataEntities[i], format);
                        }

                    }
                }
            }
        }
    }

    /**
     * 获取工单与日期相关信息
     */
    private Map<String, Map<String, String>> getMftOrder(Set<Long> manuEntryId, String entity) {
        String algoKey = "queryMftOrder";
        // Each row is one work-order tree entry joined with its header fields, so billno and org
        // repeat across entries of the same order.
        String selectFields = "id,billno,org,treeentryentity.id,treeentryentity.bizstatus,treeentryentity.seq,treeentryentity.inwardept,"
                + "treeentryentity.closebookdate,treeentryentity.closetime";
        Map<String, Map<String, String>> map = new HashMap<>(256);
        // The filter matches tree entry ids, not header ids, because the bill entries store the
        // work-order entry id.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[]{qFilter},
                "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> orderInfo = new HashMap<>(16);
                orderInfo.put("id", row.getString("id"));
                orderInfo.put("billno", row.getString("billno"));
                orderInfo.put("org", row.getString("org"));
                orderInfo.put("treeentryentity.id", row.getString("treeentryentity.id"));
                orderInfo.put("bizstatus", row.getString("treeentryentity.bizstatus"));
                orderInfo.put("seq", row.getString("treeentryentity.seq"));
                orderInfo.put("inwardept", row.getString("treeentryentity.inwardept"));
                orderInfo.put("closebookdate", row.getString("treeentryentity.closebookdate"));
                orderInfo.put("closetime", row.getString("treeentryentity.closetime"));
                // Values are stored as strings, and checkBookDate later parses org and inwardept
                // back to long and the close dates to Date.
                map.put(row.getString("treeentryentity.id"), orderInfo);
            }
        }
        return map;

    }

}
