/*
 * Rejects audit or unaudit of a bill when any of its billentry rows points to a 委外订单 row whose
 * close or terminate status is "B", the value the error messages report as closed or terminated.
 * The constructor names the two entry fields that hold the linked order id and order row id.
 * validate passes the operate key to opp, which loads each linked order from pm_om_purorderbill
 * and matches its rows by primary key.
 */
package kd.scmc.im.opplugin.mdc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OmReqBillValidatorUtil extends AbstractValidator {

    public static final String KEY_MANUENTRYID = "manuentryid";

    public static final String KEY_MANUBILLID = "manubillid";

    /**mainbillId、mainbillentryId
     * 主单号ID和主单号分录ID
     */
    public static final String KEY_MAINBILLID = "mainbillid";
    public static final String KEY_MAINBILLENTRYID = "mainbillentryid";
    
    /**
     * Name of the billentry field holding the linked order's id; a value of 0 means the row has no
     * linked order and is skipped.
     */
    private String entryPropertyName;
    
    /**
     * Name of the billentry field holding the linked order row id, compared with the primary key
     * of each loaded order row.
     */
    private String rowPropertyName;

    public OmReqBillValidatorUtil(String entryPropertyName,String rowPropertyName) {
    	this.entryPropertyName = entryPropertyName;
    	this.rowPropertyName = rowPropertyName;
    }

    /**
     * Only the "audit" and "unaudit" keys run opp; any other operation adds no errors here.
     */
    public void validate() {
        String operate = this.getOperateKey();
        switch (operate) {
        case "audit":
            // 审核
            opp(operate);
            break;
        case "unaudit":
            // 反审核
            opp(operate);
            break;
        default:
            break;
        }
    }

    // 校验关联的委外订单行是否已关闭或已终止
    public void opp(String operation) {
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                String selectFields = "billentry.rowclosestatus,billentry.rowterminatestatus";
                long aLong = entryObj.getLong(entryPropertyName);
                if(aLong==0){
                    continue;
                }
                // Only the two status fields are loaded, and one load happens per linked entry
                // row, so rows sharing an order load it again.
                DynamicObject manuObj = BusinessDataServiceHelper.loadSingle(aLong, "pm_om_purorderbill", selectFields);
                for (int k =0; k<manuObj.getDynamicObjectCollection("billentry").size();k++){
                    DynamicObject manuEntryObj = manuObj.getDynamicObjectCollection("billentry").get(k);
                    Long manuEntryId = entryObj.getLong(rowPropertyName);
                    // An error needs both a matching row id and either status equal to "B". The
                    // reported row number is j + 1, the 1-based position in billentry, not its seq
                    // field: the third entry row is reported as row 3.
                    if (manuEntryId.equals(manuEntryObj.getPkValue()) && ("B".equals(manuEntryObj.getString("rowclosestatus")) || "B".equals(manuEntryObj.getString("rowterminatestatus")))) {
                        if (operation.equals("audit")) {
                            this.addErrorMessage(this.dataEntities[i], String.format(
                                ResManager.loadKDString("第%s行分录委外订单行状态为“已关闭”或“已终止”，不允许审核。",
                                    "OmReqBillValidatorUtil_0",
                                    "scmc-mm-mdc"), (j + 1)));
                        } else if (operation.equals("unaudit")) {
                        }
                        // The unaudit message is added by this separate check, so each matching
                        // row gets exactly one message for its operation.
                        if (operation.equals("unaudit")) {
                            this.addErrorMessage(this.dataEntities[i], String.format(
                                ResManager.loadKDString("第%s行分录委外订单行状态为“已关闭”或“已终止”，不允许反审核。",
                                    "OmReqBillValidatorUtil_1",
                                    "scmc-mm-mdc"), (j + 1)));
                        }
                    }
                }
            }
        }
    }

}
