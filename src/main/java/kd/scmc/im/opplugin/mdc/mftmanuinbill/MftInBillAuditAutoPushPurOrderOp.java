/*
 * After an audit, this collects the inbound bill entries whose manufacturing order has
 * transactiontype.isinnerprocess set to true and gathers their fields, plus any fields mapped by
 * an extension plugin. It groups the rows by order entry id and hands them to the sfc service
 * createOmPurOrderBill, then refreshes book dates on the orders. Entries of im_mdc_mftreturnbill
 * bills are skipped in both passes over the bills. The extension mapping both widens the select
 * list and is passed to the service with the rows.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;
import kd.scmc.im.common.mdc.helper.OmOrderBookDateHelper;
import kd.scmc.im.opplugin.mdc.ext.MftInBillAuditAutoPushPurOrderExt;
import kd.scmc.im.opplugin.mdc.pojo.PropertiesPrepareBeforeArgs;

public class MftInBillAuditAutoPushPurOrderOp extends AbstractOperationServicePlugIn {

    /**
     * Requests the header bookdate and the entry fields so they are loaded on the audited bills;
     * baseqty, manubillid and manuentryid are read in afterExecuteOperationTransaction.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("billentry.baseqty");
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.producttype");
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final String operationKey = e.getOperationKey();
        // Only the audit operation pushes; any other operation key does no work here.
        if ("audit".equals(operationKey)) {
            final DynamicObject[] dataEntities = e.getDataEntities();
            // The first pass collects distinct order ids from all entries so the order query below
            // runs once for every bill.
            final Set<Long> manubillids = new HashSet<>(16);
            for (final DynamicObject dataEntity : dataEntities) {
                final String name = dataEntity.getDynamicObjectType().getName();
                if (!"im_mdc_mftreturnbill".equals(name)) {
                    final DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("billentry");
                    for (final DynamicObject entry : entryColl) {
                        final long manubillid = entry.getLong("manubillid");
                        manubillids.add(manubillid);
                    }
                }
            }
            final Map<Long, Boolean> mftOrderId_isinnerprocessMap = new HashMap<>(16);
            // With no ids the query is skipped and the map stays empty, so the second pass keeps
            // no entries.
            if (!manubillids.isEmpty()) {
                final String algoKey = "query-pom_mftorder";
                final String selects = "id,transactiontype.isinnerprocess";
                final QFilter[] qfs = { new QFilter("id", "in", manubillids) };
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                    GetEntityNameHelper.getOrderEntityName(e.getDataEntities()), selects, qfs, null)) {
                    while (dataSet.hasNext()) {
                        final Row next = dataSet.next();
                        // An order whose id is not returned gets no map entry.
                        mftOrderId_isinnerprocessMap.put(next.getLong("id"), next.getBoolean("transactiontype.isinnerprocess"));
                    }
                }
            }
            final Map<Long, BigDecimal> manuentryid_baseQtyMap = new HashMap<>(16);
            Map<String, String> propertiesMapping = new HashMap<>();
            final PropertiesPrepareBeforeArgs prepareBeforeArgs = new PropertiesPrepareBeforeArgs(propertiesMapping);
            PluginProxy<MftInBillAuditAutoPushPurOrderExt> mftInBillAuditAutoPushPurOrderExtPluginProxy;
            // The proxy is built under a fixed extension key, and each extension may return a
            // mapping of property keys.
            mftInBillAuditAutoPushPurOrderExtPluginProxy = PluginProxy.create(null, MftInBillAuditAutoPushPurOrderExt.class,
                "POM_MFTMANUINBILL_ADDPROPERTIES_EXT", null);
            final List<Map<String, String>> maps = mftInBillAuditAutoPushPurOrderExtPluginProxy.callReplace(ext -> {
                // A null extension yields an empty map, so callReplace always gets a value.
                if (ext != null) {
                    return ext.addPropertiesMapping(prepareBeforeArgs);
                }
                return new HashMap<>();
            });
            // Only the first returned mapping is kept; when the list is empty, the initial empty
            // map stays.
            if (maps.size() > 0) {
                propertiesMapping = maps.get(0);
            }
            final List<Long> entryids = new ArrayList<>();
            for (final DynamicObject dataEntity : dataEntities) {
                final String name = dataEntity.getDynamicObjectType().getName();
                if (!"im_mdc_mftreturnbill".equals(name)) {
                    final DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("billentry");
                    for (final DynamicObject entry : entryColl) {
                        final long manubillid = entry.getLong("manubillid");
                        final Boolean isinnerprocess = mftOrderId_isinnerprocessMap.get(manubillid);
                        // Both a missing order (null) and false skip the entry.
                        if (Boolean.TRUE.equals(isinnerprocess)) {
                            final long manuentryid = entry.getLong("manuentryid");
                            final BigDecimal baseQty = entry.getBigDecimal("baseqty");
                            final BigDecimal baseSumQty = manuentryid_baseQtyMap.get(manuentryid);
                            // The entry id is recorded even when its quantity joins an existing
                            // sum, so the later query reads every such entry.
                            entryids.add((Long)entry.getPkValue());
                            // Sums base quantity per order entry; for example, two entries of 3
                            // and 5 with the same manuentryid give 8.
                            if (baseSumQty == null) {
                                manuentryid_baseQtyMap.put(manuentryid, baseQty);
                                continue;
                            }
                            manuentryid_baseQtyMap.put(manuentryid, baseSumQty.add(baseQty));
                        }
                    }
                }
            }
            // Only the keys are used below, to drop query rows whose order entry is not
            // in-process.
            final Set<Long> ids = manuentryid_baseQtyMap.keySet();
            final Map<Long, List<Map<String, Object>>> resMap = new HashMap<>();
            try (
                DataSet ds = QueryServiceHelper.queryDataSet("query_dataset", "im_mdc_mftmanuinbill", getSelectField(propertiesMapping),
                    new QFilter[] { new QFilter("billentry.id", "in", entryids) }, null);) {
                // Each row is copied into a map keyed by the selected field names, including any
                // extension fields.
                final String[] fieldNames = ds.getRowMeta().getFieldNames();
                while (ds.hasNext()) {
                    final Row next = ds.next();
                    final Map<String, Object> tempt = new HashMap<>(16);
                    for (final String fieldName : fieldNames) {
                        tempt.put(fieldName, next.get(fieldName));
                    }
                    // A null manuentryid becomes 0 so the set lookup never unboxes null.
                    final Long manuentryid = next.getLong("billentry.manuentryid") == null ? 0L : next.getLong("billentry.manuentryid");
                    if (!ids.contains(manuentryid)) {
                        continue;
                    }
                    // Rows are grouped into one list per order entry id, in query order.
                    if (resMap.get(manuentryid) == null) {
                        final List<Map<String, Object>> value = new ArrayList<>();
                        value.add(tempt);
                        resMap.put(manuentryid, value);
                    } else {
                        final List<Map<String, Object>> value = resMap.get(manuentryid);
                        value.add(tempt);
                        resMap.put(manuentryid, value);
                    }
                }
            }
            // The service is called only when at least one row was grouped.
            if (!resMap.isEmpty()) {
                DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService", "createOmPurOrderBill",
                    new Object[] { resMap, propertiesMapping });
            }
            // This runs for every audit, even when nothing was pushed; the helper is given the
            // bills and the entry and order id field names.
            final OmOrderBookDateHelper helper =
                new OmOrderBookDateHelper(dataEntities, GetEntityNameHelper.getOrderEntityName(e.getDataEntities()), "billentry", "manubillid", "manuentryid");
            helper.updateOrderBookDateByBizBill();
        }
    }

    /**
     * Builds the comma-separated select list with manuentryid and baseqty first, then each mapping
     * key; for example, a mapping with the single key f gives
     * billentry.manuentryid,billentry.baseqty,f.
     */
    private String getSelectField(final Map<String, String> propertiesMapping) {
        final StringJoiner joiner = new StringJoiner(",");
        final String s1 = "billentry.manuentryid";
        final String s2 = "billentry.baseqty";
        joiner.add(s1);
        joiner.add(s2);
        final Set<String> fieldKeys = propertiesMapping.keySet();
        for (final String field : fieldKeys) {
            joiner.add(field);
        }
        return joiner.toString();
    }
}
