/*
 * Validates 退料申请 bills in two passes over the bills being processed. The first pass collects every
 * entry row's mainbillid, grouped by the entity named in mainbillentity, and getMftStockByIds
 * looks up billno and billstatus for each group. The second pass handles submit and audit. For
 * each row it checks that the material has production info for the bill's org, and that the linked
 * list exists and has billstatus "C". Every operation then checks that qty and auditqty are
 * positive. A failed list or production check ends that row's checks, so each row reports at most
 * one error.
 */
package kd.scmc.im.opplugin.mdc.val;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;

import org.apache.commons.collections4.CollectionUtils;

public class MdcReturnApplyBillValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operate = this.getOperateKey();
		this.doValidate(operate);
	}
	/**
	 * 执行校验
	 * @param operate
	 */
	private void doValidate(String operate) {
		
		Set<Long> mainBillIds =  new HashSet<Long>(16);
		// Grouping by entity name lets each entity be queried once with all its ids instead of
		// once per row.
		Map<String, Set<Long>> entityBillIds = new HashMap<>(16);
		
		for (int i = 0; i < this.dataEntities.length; i++) {
			 DynamicObject obj = this.dataEntities[i].getDataEntity();
			 for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
		            DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
		            Long mainBillId = entryObj.getLong("mainbillid");
		            entityBillIds.computeIfAbsent(entryObj.getString("mainbillentity"), k -> new HashSet<>(16)).add(mainBillId);
		            mainBillIds.add(mainBillId);
			 }
		}
		
		
		//主单id为0，不进行用料清单校验
		boolean noMainBill = 1 == mainBillIds.size() && mainBillIds.contains(0L);
		// Each list is looked up in its own entity; a row with no entity finds none.
		Map<String, Map<Object, Map<String, Object>>> mftStock = new HashMap<>(16);
		// A row whose mainbillid is not returned by its entity's query gets a null map below and
		// is reported as missing its list.
		entityBillIds.forEach((entity, ids) -> mftStock.put(entity, entity == null || entity.isEmpty() ? new HashMap<>() : getMftStockByIds(ids, entity)));
		
		// The list checks are skipped only when the collected ids are exactly {0}. With ids {0,
		// 7}, checks stay on and the row with 0 is looked up like any other.
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			//物料类型是否为流程用料
			boolean isProp = false;
			// The material type only chooses the list name used in messages: "E" gives 流程用料清单,
			// anything else gives 组件清单.
			if(obj.containsProperty("materialtype")&&"E".equalsIgnoreCase(obj.getString("materialtype"))) {
				isProp= true;
			}
			for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
				DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
				Long mainBillId = entryObj.getLong("mainbillid");
				
				DynamicObject bdmaterial = entryObj.getDynamicObject("materielmasterid");
				// 校验用料清单、生产物料是否有效
				if (!noMainBill && ("submit".equals(operate) || "audit".equals(operate))) {

					//判断生产物料
					if (null != bdmaterial) {
						
						//物料生产信息
						DynamicObject org = obj.getDynamicObject("org");
						// The filter starts from the base-data control scope of the bill's org,
						// then narrows to this material's master id with enabled and audited
						// status.
						QFilter mftmaterialFilter = BaseDataServiceHelper.getBaseDataFilter(
								"bd_materialmftinfo", Long.parseLong(org.getPkValue().toString()));
						mftmaterialFilter.and(new QFilter("masterid", "=", bdmaterial.get("id")));
						mftmaterialFilter.and(new QFilter("enable", "=", "1"));// 使用状态: 启用
						mftmaterialFilter.and(new QFilter("status", "=", "C"));// 数据状态: 已审核

						DynamicObject mftmaterial = BusinessDataServiceHelper
								.loadSingleFromCache("bd_materialmftinfo", new QFilter[] { mftmaterialFilter });
						if (null == mftmaterial) {
							//生产组织未创建第%1$s行物料明细%2$s的物料生产信息。
							String format = String.format(
									ResManager.loadKDString("生产组织未创建第%1$s行物料明细%2$s的物料生产信息。", "MdcReturnApplyBillValidator_0",
											"scmc-mm-mdc", new Object[0]),entryObj.getInt("seq"),entryObj.getString("materialname"));
		                    this.addErrorMessage(dataEntities[i], format);
							// Skipping here also skips the list and quantity checks for this row.
							continue;
						}
					}
				
					//校验用料清单
					Map<String, Object> map = mftStock.get(entryObj.getString("mainbillentity")).get(mainBillId);
					String mftstockName =isProp?String.format(
							ResManager.loadKDString("流程用料清单", "MdcReturnApplyBillValidator_6", "scmc-mm-mdc", new Object[0])):
								String.format(
									ResManager.loadKDString("组件清单", "MdcReturnApplyBillValidator_7", "scmc-mm-mdc", new Object[0]));
					// The map is null when the row's entity was null or empty, or when the query
					// returned no record for this id.
					if(map == null) {
						//未生成对应的{0}。
						String format = String.format(
								ResManager.loadKDString("未生成对应的%1$s。", "MdcReturnApplyBillValidator_5", "scmc-mm-mdc", new Object[0]),mftstockName);
	                    this.addErrorMessage(dataEntities[i], format);
						continue;
					}else {
						// Any billstatus other than "C" fails. The message takes the list's billno
						// and the display name that OperateEnum gives for the operate key.
						if (mainBillId.equals(map.get("id")) && !"C".equals(map.get("billstatus"))) {
							//%1$s：对应的{0}未审核，{1}失败。
							String format = String.format(
									ResManager.loadKDString("%1$s：对应的%2$s未审核，%3$s失败。", "MdcReturnApplyBillValidator_2",
											"scmc-mm-mdc", new Object[0]),map.get("billno"),mftstockName,OperateEnum.getValue(operate));
		                    this.addErrorMessage(dataEntities[i], format);
							continue;
						}
					}
				}
				
					
				//校验申请数量
				BigDecimal qty = entryObj.getBigDecimal("qty");
				// Quantity checks run for every operation, including ones where the list checks
				// were skipped.
				if (qty.compareTo(BigDecimal.ZERO)<=0) {
					//请填写“物料明细”第{1}行“申请数量”。
					String format = String.format(
							ResManager.loadKDString("%1$s：请填写“物料明细”第%2$s行“申请数量”。", "MdcReturnApplyBillValidator_3", 
									"scmc-mm-mdc", new Object[0]),obj.get("billno"),entryObj.get("seq"));
                    this.addErrorMessage(dataEntities[i], format);
				} else {
					//校验核准数量
					BigDecimal auditqty = entryObj.getBigDecimal("auditqty");
					// auditqty is checked only after qty passes, so a row never gets both quantity
					// errors.
					if (auditqty.compareTo(BigDecimal.ZERO)<=0) {
						//请填写“物料明细”第{1}行“核准数量”
						String format = String.format(
								ResManager.loadKDString("%1$s：请填写“物料明细”第%2$s行“核准数量”。", "MdcReturnApplyBillValidator_4", 
										"scmc-mm-mdc", new Object[0]),obj.get("billno"),entryObj.get("seq"));
	                    this.addErrorMessage(dataEntities[i], format);
					}
				}
			}
		}
	}
	
	//获取用料清单、流程用料清单单据状态
	public static Map<Object, Map<String, Object>> getMftStockByIds(Set<Long> mainBillIds,String mainbillentity) {
		// The result is keyed by bill id, and each value holds id, billno and billstatus; an empty
		// id set returns an empty map without querying.
		Map<Object, Map<String, Object>> map = new HashMap<Object, Map<String, Object>>(mainBillIds.size());
		if (CollectionUtils.isEmpty(mainBillIds)) {
			return map;
		}
		// 执行动态查询
		String algoKey = "queryPomMftStock";
		QFilter filter = new QFilter("id", "in", mainBillIds);
		// Five fields are selected, but only id, billno and billstatus are copied into the result.
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, mainbillentity,
				"id,billno,billstatus,transactiontypeid.producttype,transactiontypeid.isoffrequpdatestock", new QFilter[] {filter }, "");
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, Object> map1 = new HashMap<String, Object>(16);
				map1.put("id", row.getLong("id"));
				map1.put("billno", row.getString("billno"));
				map1.put("billstatus", row.getString("billstatus"));
				map.put(row.getLong("id"), map1);
			}
		} finally {
			// The finally block closes the DataSet even when reading a row throws.
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return map;	    
	}
}
