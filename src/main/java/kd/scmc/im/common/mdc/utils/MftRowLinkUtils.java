/*
 * Rebuilds missing row links from a target bill to one source bill found by its bill number.
 * fixRowLink loads both bills, walks the target entries, and for each eligible row adds one link
 * record pointing at the source entry with the same sequence text, filling the row's source-bill
 * fields when they are blank. The target bill is saved only when at least one row gained a link.
 */
package kd.scmc.im.common.mdc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据行关联关系修复工具
 */
public class MftRowLinkUtils {

    /**
     * 为目标单中尚无关联记录、且未关联其他源单的分录行补建与源单分录行的关联：按目标行上记录的源单分录行号（srcRowSeqField）
     * 匹配编号为srcBillNo的源单分录行，写入关联子分录（源单分录表、源单内码、源单分录内码），
     * 来源单据字段为空时一并补齐，然后保存目标单。
     *
     * @param targetEntity   目标单据标识
     * @param targetEntryKey 目标单分录标识
     * @param srcEntity      源单标识
     * @param srcEntryKey    源单分录标识
     * @param srcRowSeqField 目标行上记录源单分录行号的字段
     * @param targetBillId   目标单内码
     * @param srcBillNo      源单编号
     */
    public static void fixRowLink(String targetEntity, String targetEntryKey, String srcEntity, String srcEntryKey,
            String srcRowSeqField, Object targetBillId, String srcBillNo) {
        // Nothing is loaded when the target id or the source bill number is missing.
        if (targetBillId == null || StringUtils.isEmpty(srcBillNo)) {
            return;
        }
        DynamicObject targetBill = BusinessDataServiceHelper.loadSingle(targetBillId, targetEntity);
        // Only id, bill number and entry sequences are selected from the source, which is all the
        // matching reads.
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcEntity, "id,billno," + srcEntryKey + ".seq",
                new QFilter[] { new QFilter("billno", "=", srcBillNo) });
        if (targetBill == null || srcBill == null) {
            return;
        }
        // The source entry's table id is written into every new link record as its source table
        // reference.
        Long sTableId = ConvertMetaServiceHelper.loadTableDefine(srcEntity, srcEntryKey).getTableId();
        // Link subentries and their fields share this prefix, e.g. billentry_lk with
        // billentry_lk_sid.
        String lk = targetEntryKey + "_lk";
        boolean changed = false;
        for (DynamicObject row : targetBill.getDynamicObjectCollection(targetEntryKey)) {
            DynamicObjectCollection linkRows = row.getDynamicObjectCollection(lk);
            String seq = row.getString(srcRowSeqField);
            String rowSrcEntity = row.getString("srcbillentity");
            // Rows that already have links, carry no source sequence, or name a different source
            // entity are left untouched.
            if (!linkRows.isEmpty() || StringUtils.isEmpty(seq)
                    || StringUtils.isNotEmpty(rowSrcEntity) && !srcEntity.equals(rowSrcEntity)) {
                continue;
            }
            for (DynamicObject srcRow : srcBill.getDynamicObjectCollection(srcEntryKey)) {
                // Sequences are compared as text; the first source entry with equal seq text is
                // linked and the search stops.
                if (seq.equals(srcRow.getString("seq"))) {
                    DynamicObject linkRow = linkRows.addNew();
                    linkRow.set(lk + "_stableid", sTableId);
                    linkRow.set(lk + "_sbillid", srcBill.getPkValue());
                    linkRow.set(lk + "_sid", srcRow.getPkValue());
                    // Source fields are filled only when the row names no source entity, so an
                    // existing source reference is never overwritten.
                    if (StringUtils.isEmpty(rowSrcEntity)) {
                        row.set("srcbillentity", srcEntity);
                        row.set("srcbillid", srcBill.getPkValue());
                        row.set("srcbillnumber", srcBillNo);
                    }
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            SaveServiceHelper.save(new DynamicObject[] { targetBill });
        }
    }
}
