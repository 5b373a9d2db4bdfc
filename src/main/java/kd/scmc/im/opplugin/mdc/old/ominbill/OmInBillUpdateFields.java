/*
 * Recalculates tax and amount fields on every bill in the operation, checks each entry amount
 * against the system maximum, and then saves the bills itself. onPreparePropertys loads the
 * currency, tax, price, discount and amount fields for the header and entries. This puts them on
 * the bill objects that beginOperationTransaction hands to the recalculation and the check.
 */
package kd.scmc.im.opplugin.mdc.old.ominbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.algorithm.TaxAlgorithmForBotp;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.InvBillConst;

/**
 * @desc   委外入库单重新计算金额字段并保存
 */
public class OmInBillUpdateFields extends AbstractOperationServicePlugIn {

	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Beyond the shared accounting list, the header currency and rate fields and the entry
		// price, tax, discount and local-currency amount fields are added so they are present on
		// the loaded bills.
		InvBillConst.getSelectorListForAcc().forEach(field->{
        	e.getFieldKeys().add(field);
        });
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("stockindate");
        e.getFieldKeys().add("billcretype");
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("materialmasterid");
        e.getFieldKeys().add("settlecurrency");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("istax");//是否含税
        e.getFieldKeys().add("exchangerate");
        e.getFieldKeys().add("quotation");

        e.getFieldKeys().add("billentry.taxrate");
        e.getFieldKeys().add("billentry.price");//单价
        e.getFieldKeys().add("billentry.priceandtax");//含税单价
        e.getFieldKeys().add("billentry.discountrate");//折扣率%
        e.getFieldKeys().add("billentry.discounttype");//折扣类型
        e.getFieldKeys().add("billentry.discountamount");//折扣额
        e.getFieldKeys().add("billentry.amountandtax");//价税合计
        e.getFieldKeys().add("billentry.taxamount");//税额
        e.getFieldKeys().add("billentry.amount");//金额
        
        e.getFieldKeys().add("billentry.curamountandtax");//本位币含税金额
        e.getFieldKeys().add("billentry.curtaxamount");//本位币税额
        e.getFieldKeys().add("billentry.curamount");//本位币金额
        
        e.getFieldKeys().add("billentry.actualprice");//实际单价，取未税
        e.getFieldKeys().add("billentry.actualtaxprice");//实际单价，取含税
	}
	
	@Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> importData = new ArrayList<>(16);
        DynamicObject[] dataEntities=e.getDataEntities();
        // Every bill is copied without filtering, so all of them are recalculated, checked and
        // saved.
        for (DynamicObject dataEntity : dataEntities) {
			importData.add(dataEntity);
		}
		//重新计算金额字段
		for (DynamicObject bill : importData) {
			TaxAlgorithmForBotp algo = new TaxAlgorithmForBotp(bill);
			// Recalculation runs before the check so the check sees the updated amounts.
			algo.reCalFields();
			// 最大值校验
			DynamicObjectCollection enrtyList = bill.getDynamicObjectCollection("billentry");
    		for (DynamicObject entry : enrtyList) {
	            BigDecimal amount = entry.getBigDecimal("amount");
	            boolean flag = checkBigDecimal(amount);
	            if(!flag){
	                // The throw comes before the save call, so if any entry of any bill is over
	                // the maximum, none of the bills is saved here.
	                throw new KDBizException(ResManager.loadKDString("金额超过系统预制最大值“9999999999999”，请检查录入相关数据。",
	                        "OmInBillUpdateFields_0", "scmc-mm-mdc", new Object[0]));
	            }
			}
		}
		//执行保存
		SaveServiceHelper.save(importData.toArray(new DynamicObject[0]));
	}
	
	/**
	 * 校验金额大小，防止超过系统预制最大值
     */
    private boolean checkBigDecimal(BigDecimal amount){
        // Only a value strictly greater than MAX_BIGDECIMAL_VALUE fails; an equal value passes
        // regardless of scale.
        if (amount.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0){
            return false;
        }
        return true;
    }
}
