/*
 * This unaudit validator checks each bill whose first entry links a manufacturing order and
 * collects the entries' purinid values. It looks up the order's transaction type and the purchase
 * inbound bill that the purinid values point to. When the type matches a fixed id and that
 * purchase inbound bill came from a purchase order or another purchase inbound bill, it reports
 * the 1-based rows that carry a purinid. The message wording depends on the bill type, which is
 * read from the first bill only.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;

public class MftInBillUnAuditDeletePurApplyOnAddVal extends AbstractValidator {

    private static final String KEY_BILLENTRY = "billentry";
    /**
     * 制造入库单
     */
    private static final String KEY_MFTMANUINBILL = "im_mdc_mftmanuinbill";

    @Override
    public void validate() {

        // Row numbers of the offending entries; the list is cleared for each bill and reused
        // across the loop.
        List<Integer> purInList = new ArrayList<>();

        DynamicObject obj = null;

        // The bill type name comes from the first data entity and applies to every bill; with no
        // entities it stays the inbound bill key.
        if (dataEntities.length > 0) {
            obj = dataEntities[0].getDataEntity();
        }
        String billname = KEY_MFTMANUINBILL;
        if (obj != null) {
            billname = obj.getDataEntityType().getName();
        }
        for (int i = 0; i < dataEntities.length; i++) {
            purInList.clear();
            obj = dataEntities[i].getDataEntity();
            final DynamicObjectCollection billentry = obj.getDynamicObjectCollection(KEY_BILLENTRY);
            if (billentry != null) {
                // The first entry's manubillid alone decides which order is checked for the whole
                // bill; a null or 0 id skips the bill.
                final DynamicObject billentryDym = billentry.get(0);
                final Long manubillID = billentryDym.getLong("manubillid");
                if (manubillID == null || manubillID.equals(0L)) {
                    continue;
                }
                // This holds distinct non-zero purinid values, and a bill with none is skipped
                // before any query.
                final Set<Long> purinidSet = new HashSet<>(billentry.size());
                // 单据反审核校验
                for (int j = 0; j < billentry.size(); j++) {
                    // billentry.purinid
                    final Long purinid = billentry.get(j).getLong("purinid");
                    if (purinid == null || purinid.equals(0L)) {
                        continue;
                    }
                    purinidSet.add(purinid);
                }
                if (purinidSet.isEmpty()) {
                    continue;
                }
                // 是否外包工序工序委外
                final boolean isJob = this.checkIsWW(manubillID);
                // checkIsWW runs one query per bill that reaches this point.
                if (!isJob) {
                    // 非外包工序,不校验
                    continue;
                }
                // 判断入库单中的采购入库单是否是由采购订单生成
                final boolean existIn = this.existPurin(purinidSet);
                if (existIn) {
                    for (int j = 0; j < billentry.size(); j++) {
                        // billentry.purinid
                        final Long purinid = billentry.get(j).getLong("purinid");
                        if (purinid == null || purinid.equals(0L)) {
                            continue;
                        }
                        // Adding one turns the index into a row number; for example, purinid on
                        // entries 0 and 2 gives [1, 3] in the message.
                        purInList.add(j + 1);
                    }
                }

                // Bill types other than these two keys add no error even when rows were found.
                if (KEY_MFTMANUINBILL.equals(billname) && !purInList.isEmpty()) {
                    // 0，反审核失败，第%s行分录有关联的采购入库单。
                    this.addErrorMessage(dataEntities[i], String.format(
                        ResManager.loadKDString("反审核失败，第%s行分录有关联的采购入库单。", "MftInBillUnAuditDeletePurApplyOnAddVal_0", "scmc-mm-mdc", new Object[0]),
                        purInList.toString()));
                }
                if ("im_mdc_mftreturnbill".equals(billname) && !purInList.isEmpty()) {
                    this.addErrorMessage(dataEntities[i],
                        String.format(
                            ResManager.loadKDString("反审核失败，第%s行分录有关联的采购入库单(红字)。", "MftInBillUnAuditDeletePurApplyOnAddVal_1", "scmc-mm-mdc", new Object[0]),
                            purInList.toString()));
                }
            }
        }

    }

    /**
     * 判断采购入库单是否由采购订单或采购入库单生成
     * 
     * @param purinidSet
     */

    private boolean existPurin(final Set<Long> purinidSet) {
        // 查找采购入库单
        final DynamicObject[] load = BusinessDataServiceHelper.load("im_purinbill", "billentry.srcbillentity", new QFilter[] { new QFilter("id", "in", purinidSet) });
        // Only a load of exactly one bill is examined; null, zero or several bills give false.
        if (load == null || load.length != 1) {
            return false;
        }
        final DynamicObjectCollection billentryCol = load[0].getDynamicObjectCollection("billentry");
        if (billentryCol.isEmpty()) {
            return false;
        }
        // Only the first entry's srcbillentity is checked, and it must be pm_purorderbill or
        // im_purinbill.
        final DynamicObject billEntryDym = billentryCol.get(0);
        final String srcbillentity = billEntryDym.getString("srcbillentity");
        if ("pm_purorderbill".equals(srcbillentity) || "im_purinbill".equals(srcbillentity)) {
            return true;
        }
        return false;
    }

    /**
     * 
     * 检查是否外包工序订单
     */
    private boolean checkIsWW(final Long orderID) {
        // Reads the order's transaction type id under the alias bizTypeID and returns true as soon
        // as a row equals the fixed id; it returns false otherwise, including when no row is
        // found.
        final String algoKey = "queryOrderTransType";
        final QFilter qFilter = new QFilter("id", "in", orderID);
        final String selectFields = "transactiontype.transactiontype bizTypeID ";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, GetEntityNameHelper.getOrderEntityName(dataEntities), selectFields,
            new QFilter[] { qFilter }, "")) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                final Long ttID = row.getLong("bizTypeID");
                // 是否外包委外
                if (ttID.equals(1214545221187030016L)) {
                    return true;
                }
            }
        }
        return false;
    }

}
