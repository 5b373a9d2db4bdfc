/*
 * Runs when inbound bills are saved. It stamps the current user and time as last modifier on every
 * bill. Only for bills whose creation type is "1" or "3", it then recalculates the amount fields
 * and rejects the operation if any entry amount exceeds the system maximum. onPreparePropertys
 * makes sure the fields read later, such as billcretype and entry seq, are loaded before
 * beginOperationTransaction runs.
 */
package kd.scmc.im.opplugin.mdc.old.ominbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.algorithm.TaxAlgorithmForBotp;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.InvBillConst;

public class OmInBillSaveOp extends AbstractOperationServicePlugIn  {

	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Starts from the shared accounting field list and adds the header and entry fields this
		// plugin reads.
		InvBillConst.getSelectorListForAcc().forEach(field->{
        	e.getFieldKeys().add(field);
        });
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("stockindate");
        e.getFieldKeys().add("billcretype");
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("materialmasterid");
	}
	
	@Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> importData = new ArrayList<>(16);
        DynamicObject[] dataEntities=e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
        	//进行最后修改人和最后修改时间赋值
        	dataEntity.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));
        	// The stamp is applied to every bill, including those that are not recalculated below.
        	dataEntity.set("lastupdatetime", new Date());
        	
        	String billCreType = dataEntity.getString("billcretype");
        	// Creation types other than "1" and "3" skip both the recalculation and the amount
        	// check.
        	if("1".equals(billCreType) || "3".equals(billCreType) ) {
				importData.add(dataEntity);
			}
		}
        if(importData.isEmpty()) {//没有导入数据
        	return;
        }
		//导入后重新计算金额字段
		for (DynamicObject bill : importData) {
			// Amounts are recalculated first so the check below sees the new values.
			TaxAlgorithmForBotp algo = new TaxAlgorithmForBotp(bill);
			algo.reCalFields();
			// 最大值校验
			DynamicObjectCollection enrtyList = bill.getDynamicObjectCollection("billentry");
    		for (DynamicObject entry : enrtyList) {
	            BigDecimal amount = entry.getBigDecimal("amount");
	            boolean flag = checkBigDecimal(amount);
	            if(!flag){
	                // Throwing aborts the operation for the whole batch, not only for the bill
	                // holding the large amount.
	                throw new KDBizException(ResManager.loadKDString("金额超过系统预制最大值“9999999999999”，请检查录入相关数据。",
	                        "OmInBillSaveOp_0", "scmc-mm-mdc", new Object[0]));
	            }
			}
		}
	}
	
	/**
	 * 校验金额大小，防止超过系统预制最大值
     */
    private boolean checkBigDecimal(BigDecimal amount){
        // compareTo ignores scale, so an amount equal to MAX_BIGDECIMAL_VALUE passes whatever its
        // scale; only a strictly greater value fails.
        if (amount.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0){
            return false;
        }
        return true;
    }
}
