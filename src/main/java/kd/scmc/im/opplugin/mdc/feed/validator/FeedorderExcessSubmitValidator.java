/*
 * Blocks submission of replenishment feed orders (reqtype "B", not virtual) when any of their
 * entries draws from a component-list entry that still has a positive unissued quantity. validate
 * sorts the mainbillentryid of every entry into two sets by the order's productiondomain. Domain
 * "E" goes to prop_mftstock. Other domains go to om_mftstock for im_mdc_omfeedbill, and to
 * pom_mftstock for any other entity key. excessValidator runs once per set. It fills lookup maps
 * through queryStock, then walks the qualifying orders again and adds one error per offending
 * entry.
 */
package kd.scmc.im.opplugin.mdc.feed.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FeedorderExcessSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        String entityKey = getEntityKey();
        String stockEntityKey = "im_mdc_omfeedbill".equals(entityKey) ? "om_mftstock" : "pom_mftstock";
        Set<Long> stockEntryIds = new HashSet<>(16);
        Set<Long> stockPropEntryIds = new HashSet<>(16);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject feedOrder = dataEntity.getDataEntity();
            // Normal requests and virtual bills are never checked; excessValidator repeats the
            // same filter when it reports.
            if (!"B".equals(feedOrder.getString("reqtype")) || feedOrder.getBoolean("isvirtualbill")) {
                continue;
            }
            DynamicObjectCollection billentrys = feedOrder.getDynamicObjectCollection("billentry");
            // Entities without a productiondomain property send all their entries to the regular
            // stock set.
            boolean isProductionDomain = feedOrder.containsProperty("productiondomain");
            if (isProductionDomain && "E".equals(feedOrder.getString("productiondomain"))) {
                for (DynamicObject billentry : billentrys) {
                    stockPropEntryIds.add(billentry.getLong("mainbillentryid"));
                }
            } else {
                for (DynamicObject billentry : billentrys) {
                    stockEntryIds.add(billentry.getLong("mainbillentryid"));
                }
            }

        }
        // Each call queries only its own ids, yet scans every order. An entry whose id belongs to
        // the other set finds no row in this call's maps and is skipped.
        excessValidator(stockEntityKey, stockEntryIds, dataEntities);
        excessValidator("prop_mftstock", stockPropEntryIds, dataEntities);
    }

    private void excessValidator(String stockEntityKey, Set<Long> stockEntryIds, ExtendedDataEntity[] dataEntities) {
        // An empty set means no query runs and no errors are added.
        if (stockEntryIds.isEmpty()) {
            return;
        }
        Map<Long, BigDecimal> entryId2unissueqty = new HashMap<>(stockEntryIds.size());
        Map<Long, String> entryId2billno = new HashMap<>(stockEntryIds.size());
        Map<Long, Integer> entryId2seq = new HashMap<>(stockEntryIds.size());
        queryStock(stockEntryIds, stockEntityKey, entryId2unissueqty, entryId2billno, entryId2seq);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject feedOrder = dataEntity.getDataEntity();
            if (!"B".equals(feedOrder.getString("reqtype")) || feedOrder.getBoolean("isvirtualbill")) {
                continue;
            }
            // i counts every entry from 1, including entries that are skipped, so it is the
            // entry's 1-based row number shown in the message.
            int i = 0;
            DynamicObjectCollection billentrys = feedOrder.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentrys) {
                i++;
                Long srcbillentryid = billentry.getLong("mainbillentryid");
                // Only a positive remaining quantity, such as 5, raises an error. A null value (no
                // matching stock row), 0 or a negative value lets the entry pass.
                if (null == entryId2unissueqty.get(srcbillentryid)
                        || entryId2unissueqty.get(srcbillentryid).compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                String entityKey = getEntityKey();
                // This is the production wording. The outsourcing check below overrides it, and
                // the prop_mftstock check runs last, so the prop_mftstock wording wins even for
                // outsourcing bills.
                String content = String.format(ResManager.loadKDString("[生产补料单%1$s，物料明细第%2$s行] 校验[生产组件清单%3$s，组件明细第%4$s行]：需求基本数量未完全领用，不允许超额领料。",
                        "FeedorderExcessSubmitValidator_0", "scmc-mm-mdc",
                        new Object[0]), feedOrder.getString("billno"), i, entryId2billno.get(srcbillentryid), entryId2seq.get(srcbillentryid));
                if ("im_mdc_omfeedbill".equals(entityKey)) {
                    content = String.format(ResManager.loadKDString("[委外补料单%1$s，物料明细第%2$s行] 校验[委外组件清单%3$s，用料明细第%4$s行]：需求基本数量未完全领用，不允许超额领料。",
                            "FeedorderExcessSubmitValidator_2", "scmc-mm-mdc",
                            new Object[0]), feedOrder.getString("billno"), i, entryId2billno.get(srcbillentryid), entryId2seq.get(srcbillentryid));
                }
                if ("prop_mftstock".equals(stockEntityKey)) {
                    content = String.format(ResManager.loadKDString("[生产补料单%1$s，物料明细第%2$s行] 校验[流程用料清单%3$s，用料明细第%4$s行]：需求基本数量未完全领用，不允许超额领料。",
                            "FeedorderExcessSubmitValidator_1", "scmc-mm-mdc",
                            new Object[0]), feedOrder.getString("billno"), i, entryId2billno.get(srcbillentryid), entryId2seq.get(srcbillentryid));
                }
                // Each offending entry adds its own message to the same bill.
                addErrorMessage(dataEntity, content);
            }
        }
    }

    /**
     * Fills the three caller-owned maps from one query on stockentry.id. If an id came back more
     * than once, the last row would overwrite the earlier ones. try-with-resources closes the
     * dataset.
     */
    private void queryStock(Set<Long> stockEntryIds, String stockEntityKey, Map<Long, BigDecimal> entryId2unissueqty, Map<Long, String> entryId2billno, Map<Long, Integer> entryId2seq) {
        String selectFields = "stockentry.id stockentryid,billno,stockentry.unissueqty unissueqty,stockentry.seq seq";
        try (DataSet dataset = QueryServiceHelper.queryDataSet("queryStock", stockEntityKey, selectFields
                , new QFilter("stockentry.id", "in", stockEntryIds).toArray(), null)) {
            for (Row row : dataset) {
                Long entryId = row.getLong("stockentryid");
                entryId2unissueqty.put(entryId, row.getBigDecimal("unissueqty"));
                entryId2billno.put(entryId, row.getString("billno"));
                entryId2seq.put(entryId, row.getInteger("seq"));
            }
        }
    }

}
