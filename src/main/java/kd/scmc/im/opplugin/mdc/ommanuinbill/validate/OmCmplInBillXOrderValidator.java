/*
 * Stops actions on outsourced completion inbound bills when an entry points to a
 * manufacturing-order entry that still has an `om_xmftorder` change bill in a status other than
 * "C". `validate` first turns the operate key into a localized action name for the message. It
 * then gathers every entry's `manuentryid` across the batch and hands both to
 * `checkUnAuditXmftorderInfo`. That method runs one query for change-bill tree entries whose
 * `srcbillentryid` is among those ids. It then walks the bills again and adds one error per
 * matching entry, but only when the bill org's `ismftorderctrlbusexe` parameter is true.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.opplugin.mdc.utils.MPDMMftGenStocksUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 完工入库单校验器
 *
 */
public class OmCmplInBillXOrderValidator extends AbstractValidator {
    /**
     * 源单分录id标识
     */
    private final static String KEY_SRCBILLENTRYID = "srcbillentryid";
    /**
     * 委外工单变更单标识
     */
    private final static String ENTITYID_XMFTORDER = "om_xmftorder";
    /**
     * 委外工单变更单分录标识
     */
    private final static String ENTITYID_ENTRY = "treeentryentity";

    @Override
    public void validate() {
        String operate = getOperateKey();
        // The audit label is the default, so any operate key the switch does not list still
        // produces a message that names audit.
        String operateName = String.format(ResManager.loadKDString("审核", "OmCmplInBillXOrderValidator_0", "scmc-mm-mdc"));
        switch (operate) {
            case "delete":
                operateName = String.format(ResManager.loadKDString("删除", "OmCmplInBillXOrderValidator_1", "scmc-mm-mdc"));
                break;
            case "save":
                operateName = String.format(ResManager.loadKDString("保存", "OmCmplInBillXOrderValidator_2", "scmc-mm-mdc"));
                break;
            case "submit":
                operateName = String.format(ResManager.loadKDString("提交", "OmCmplInBillXOrderValidator_3", "scmc-mm-mdc"));
                break;
            case "submitandnew":
                operateName = String.format(ResManager.loadKDString("提交新增", "OmCmplInBillXOrderValidator_4", "scmc-mm-mdc"));
                break;
            case "audit":
                operateName = String.format(ResManager.loadKDString("审核", "OmCmplInBillXOrderValidator_0", "scmc-mm-mdc"));
                break;
            case "unaudit":
                operateName = String.format(ResManager.loadKDString("反审核", "OmCmplInBillXOrderValidator_5", "scmc-mm-mdc"));
                break;
            default:
                break;
        }

        // The ids are kept as strings because the check compares them with strings read from query
        // rows. The set removes entries shared by several bills, so each id is queried once.
        Set<String> manuEntryIds = new HashSet<>(10);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            for (int j = 0; j < dataEntity.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = dataEntity.getDynamicObjectCollection("billentry").get(j);
                Long mainbillentryid = entryObj.getLong("manuentryid");
                manuEntryIds.add(mainbillentryid.toString());
            }
        }
        checkUnAuditXmftorderInfo(dataEntities, manuEntryIds, operateName);
    }

    /**
     * 是否存在未审核的委外工单变更单
     *
     * @param operateName 执行操作名称（用于错误消息提示）
     */
    private void checkUnAuditXmftorderInfo(ExtendedDataEntity[] dataEntities, Set<String> manuEntryIds,
                                           String operateName) {
        String algoKey = "queryXOmOrderById";
        Collection<String> xOmftOrders = new ArrayList<>(128);
        // An empty batch or a batch with no entries returns here, so no query runs and no error is
        // raised.
        if (CollectionUtils.isEmpty(manuEntryIds)) {
            return;
        }
        String selectFields = ENTITYID_ENTRY + ".srcbillentryid";
        QFilter filter = new QFilter(ENTITYID_ENTRY + ".srcbillentryid", "in", manuEntryIds);
        // Any change bill whose status is not "C" counts as pending. This includes every earlier
        // state.
        filter.and(new QFilter("billstatus", "!=", "C"));
        DataSet dataSet =
                QueryServiceHelper.queryDataSet(algoKey, ENTITYID_XMFTORDER, selectFields, new QFilter[]{filter}, "");
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                xOmftOrders.add(row.getString(ENTITYID_ENTRY + ".srcbillentryid"));
            }
        } finally {
            // Closing the data set in `finally` frees the query cursor even when reading a row
            // throws.
            if (dataSet != null) {
                dataSet.close();
            }
        }

        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
            // The parameter is looked up once per bill because bills in one batch can belong to
            // different orgs.
            Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils
                    .getPmAppParameterMap((Long)dataEntity.getDynamicObject("org").getPkValue(), "im_mdc_omcmplinbill");
            Boolean isMftOrderCtrlBusExe = (Boolean)pmAppParameterMap.get("ismftorderctrlbusexe");
            for (int j = 0; j < dataEntity.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = dataEntity.getDynamicObjectCollection("billentry").get(j);
                String mainbillentryid = entryObj.get("manuentryid").toString();
                // The error gives the 1-based entry row. For example, a match on the entry at
                // index 2 reports row 3 together with the action name built in `validate`.
                if (isMftOrderCtrlBusExe && xOmftOrders.contains(mainbillentryid)) {
                    addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
                        "委外完工入库单第%1$s分录对应的委外工单分录存在未审核的工单变更单，%2$s失败。", "OmCmplInBillXOrderValidator_7", "scmc-mm-mdc"),
                        j + 1, operateName));
                }
            }
        }
    }

}
