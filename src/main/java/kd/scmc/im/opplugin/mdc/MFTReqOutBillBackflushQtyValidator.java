/*
 * On save of four requisition or return bill entities, blocks any entry whose quantity would push
 * the total backflushed amount past the allowed amount. The allowed amounts come from an operation
 * variable holding a JSON map. The already-used amounts are summed from saved bills of the same
 * entity that are not virtual, not charge-off and not charged off. Only entries whose
 * mainbillentity is pom_mftstock or om_mftstock are checked. Each checked entry's quantity is then
 * added to its running total, so entries later in the batch are measured against earlier ones.
 * preparePropertys lists the fields that validate reads.
 */
package kd.scmc.im.opplugin.mdc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * @category 领料单数量超过倒冲可倒冲数量校验类
 */
public class MFTReqOutBillBackflushQtyValidator extends AbstractValidator {
	
	private static final Log logger = LogFactory.getLog(MFTReqOutBillBackflushQtyValidator.class);
	/**
	 * Entity keys this validator acts on; for any other entity validate returns at once.
	 */
	private static final Set<String> billNames = Sets.newHashSet("im_mdc_mftproorder", "im_mdc_mftreturnorder","im_mdc_omoutbill", "im_mdc_omreturnbill");
	//生产订单、委外订单
	private static final Set<String> mainBillType = Sets.newHashSet("pom_mftstock", "om_mftstock");

    @Override
    public void validate() {
    	// The trace span wraps the whole check; try-with-resources closes it on every return path.
    	try (TraceSpan span = Tracer.create("MFTReqOutBillBackflushQtyValidator", "validate")) {
    		//只校验保存动作
    		if((!"save".equals(this.getOperateKey())) || (!billNames.contains(this.entityKey))){
                return;
            }
    		//获取应倒冲数量
    		OperateOption option = this.getOption();
    		//获取操作变量
            if(!option.containsVariable("billCanbfqtyStr") || option.getVariableValue("billCanbfqtyStr") == null || "".equals(option.getVariableValue("billCanbfqtyStr"))) {
            	// A missing, null or empty variable skips the check entirely, so every quantity is
            	// accepted.
            	return; 
            }
            // The variable is a JSON object keyed "srcbillentryid@mainbillentryid", with the
            // allowed backflush quantity as the value.
            String billCanbfqtyStr = option.getVariableValue("billCanbfqtyStr");
            // Values may arrive as JSON numbers or strings; both are converted through
            // String.valueOf below.
            Map<String, Object> optionCanbfqty = JSON.parseObject(billCanbfqtyStr, new TypeReference<Map<String, Object>>() {});
            // An empty JSON object also skips the check.
            if(optionCanbfqty.isEmpty()) {
            	return; 
            }
            Map<String, BigDecimal> billCanbfqty = new HashMap<String, BigDecimal>(16);
            Map<String, BigDecimal> billAlreadyqty = new HashMap<String, BigDecimal>(16);
            for(Map.Entry<String, Object> billQty:optionCanbfqty.entrySet()) {
            	BigDecimal canbfqty = BigDecimal.ZERO;
            	if(!"".equals(billQty.getValue())) {
            		// Text that is not a number makes the BigDecimal constructor throw
            		// NumberFormatException, which fails the validation call.
            		canbfqty = new BigDecimal(String.valueOf(billQty.getValue()));
            	}
                billCanbfqty.put(billQty.getKey(), canbfqty);
            }
            logger.info("------MFTReqOutBillBackflushQtyValidator------应倒冲数量Map："+billCanbfqty.toString());
            //只取关联生产订单、委外订单
            Set<Long> srcbillentryidList = new HashSet<Long>(16);
            Set<Long> mainbillentryidList = new HashSet<Long>(16);
            // Entries linked to any other main bill entity are ignored here and in the checking
            // pass below.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                DynamicObjectCollection billentryColl = obj.getDynamicObjectCollection("billentry");
                for(final DynamicObject billentry : billentryColl) {
                	 if(mainBillType.contains(billentry.getString("mainbillentity"))) {
                		 srcbillentryidList.add(billentry.getLong("srcbillentryid"));
                		 mainbillentryidList.add(billentry.getLong("mainbillentryid"));
                	 }
                }
            }
            QFilter qFilter = new QFilter("billentry.srcbillentryid", "in", srcbillentryidList);
            // The two IN conditions are independent, so a row matches when each of its ids appears
            // somewhere in the sets, not necessarily as the same pair. Rows are keyed by pair
            // below, and only pairs present in the batch are ever looked up.
            qFilter.and("billentry.mainbillentryid", "in", mainbillentryidList);
            //非虚拟单据
            qFilter.and("isvirtualbill", "=", Boolean.FALSE);
            //非冲销单据
            qFilter.and("ischargeoff", "=", Boolean.FALSE);
            //未被冲销
            qFilter.and("ischargeoffed", "=", Boolean.FALSE);
            String fields = "billentry.srcbillentryid, billentry.mainbillentryid, billentry.qty";
            
            //查询已倒冲数量
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityKey, fields,
                    new QFilter[] {qFilter}, null)) {
                for(Row row : dataSet) {
                	// The key joins both ids with "@", the same format the variable's keys use.
                	String billKey = row.getString("billentry.srcbillentryid") + "@" + row.getString("billentry.mainbillentryid");
                	logger.info("------MFTReqOutBillBackflushQtyValidator------单据映射billKey："+billKey+"；本单倒冲数量alreadyQty："+row.getBigDecimal("billentry.qty").toString());
                	// Several rows with one key are summed. Example: rows of 3 and 4 for one key
                	// give 7.
                	if(billAlreadyqty.get(billKey) != null) {
                		billAlreadyqty.put(billKey, billAlreadyqty.get(billKey).add(row.getBigDecimal("billentry.qty")));
                	} else {
                		billAlreadyqty.put(billKey, row.getBigDecimal("billentry.qty"));
                	}
                }
            }
            logger.info("------MFTReqOutBillBackflushQtyValidator------已倒冲数量Map："+billAlreadyqty.toString());
            //校验领料数量是否超过“剩余倒冲数量”（应倒冲数量-已倒冲数量）
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                DynamicObjectCollection billentryColl = obj.getDynamicObjectCollection("billentry");
                for(final DynamicObject billentry : billentryColl) {
                	if(mainBillType.contains(billentry.getString("mainbillentity"))) {
						String billKey = billentry.getString("srcbillentryid") + "@" + billentry.getString("mainbillentryid");
                		// A key missing from either map counts as zero, so an entry with no
                		// allowed amount fails for any positive qty.
                		BigDecimal alreadyqty = (billAlreadyqty.get(billKey) == null?BigDecimal.ZERO:billAlreadyqty.get(billKey));
                		BigDecimal canbfqty = (billCanbfqty.get(billKey) == null?BigDecimal.ZERO:billCanbfqty.get(billKey));
                		// Example: allowed 10, already 6. A qty of 5 gives 11 > 10 and fails, and
                		// the message shows a remaining amount of 4. A qty of 4 gives exactly 10
                		// and passes.
                		if(alreadyqty.add(billentry.getBigDecimal("qty")).compareTo(canbfqty) > 0) {
                			logger.info("------MFTReqOutBillBackflushQtyValidator------领料单["+obj.getString("billno")+"]单据映射billKey["+billKey+"]数量:"+
                					billentry.getBigDecimal("qty")+" 已倒冲数量:"+alreadyqty+" 应倒冲数量:"+canbfqty);
		                	String format = String.format(ResManager.loadKDString("领料单[%1$s]数量%2$s已大于剩余应倒冲数量%3$s，保存失败。",
		                			"MFTReqOutBillBackflushQtyValidator_1", "scmc-mm-mdc", new Object[0]),
		                			obj.getString("billno"),billentry.getBigDecimal("qty"),canbfqty.subtract(alreadyqty));
		                	// The error is recorded against this bill rather than thrown, so the
		                	// remaining entries and bills are still checked.
		                	this.addErrorMessage(dataEntity, format);
                		}
                		// The total grows even when the check failed, so entries in the batch
                		// sharing a key accumulate. Example: allowed 10, already 0, two entries of
                		// 6: the first passes and the second sees 12 > 10.
                		billAlreadyqty.put(billKey, alreadyqty.add(billentry.getBigDecimal("qty")));
                	}
                }
            }
    	}
    }
    
    /**
     * Adds the header flags and entry fields that validate reads to the base field set.
     */
    @Override
    public Set<String> preparePropertys() {
    	Set<String> fields = super.preparePropertys();
        fields.add("billno");
        fields.add("isvirtualbill");
        fields.add("ischargeoff");
        fields.add("ischargeoffed");
        fields.add("billentry");
        fields.add("billentry.srcbillentryid");
        fields.add("billentry.mainbillentryid");
        fields.add("billentry.mainbillentity");
        fields.add("billentry.qty");
        return fields;
    }
}
