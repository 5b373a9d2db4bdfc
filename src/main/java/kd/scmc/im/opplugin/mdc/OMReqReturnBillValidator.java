/*
 * On audit only, checks each outsourcing return bill entry against the stock row it returns to.
 * The source component list is loaded by the entry's mainbillid, and the stock row whose primary
 * key equals mainbillentryid is found. The return quantity is added to the rejected quantity to
 * give the in-process quantity after audit. When that is negative and the transaction type is a
 * return type, control "A" adds a warning and "B" adds an error. Other operations are not checked.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;

/**
*
* 委外退料单审核在制数量校验器
*
*/
public class OMReqReturnBillValidator extends AbstractValidator {
	
	public void validate() {
		String operate = this.getOperateKey();
		switch(operate) {
		case "audit":
			for(int i = 0;i<this.dataEntities.length;i++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				for(int j = 0;j<obj.getDynamicObjectCollection("billentry").size();j++) {
					DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
					// The absolute base quantity is used, so the sign of the entry's quantity does
					// not change the result.
					BigDecimal qty = entryObj.getBigDecimal("baseqty").abs();
					Long mainbillentryid = entryObj.getLong("mainbillentryid");
					DynamicObject manuObj = BusinessDataServiceHelper.loadSingle(entryObj.getLong("mainbillid"),"om_componentlist",
							"id,billno,transactiontypeid,wipqty,actissueqty,rejectedqty,feedingqty,useqty");
					// A missing component list means no check for this entry.
					if(manuObj == null) continue;
					
					DynamicObjectCollection stockEntry = manuObj.getDynamicObjectCollection("stockentry");
					for(int k=0;k<stockEntry.size();k++) {
						if(mainbillentryid.equals(stockEntry.get(k).getPkValue())) {
							BigDecimal actissueQty = stockEntry.get(k).getBigDecimal("actissueqty");
							BigDecimal rejectedQty = stockEntry.get(k).getBigDecimal("rejectedqty");
							BigDecimal feedingQty = stockEntry.get(k).getBigDecimal("feedingqty");
							BigDecimal useQty = stockEntry.get(k).getBigDecimal("useqty");
							// The return raises rejected: actissue - (rejected + qty) + feeding -
							// use. With actissue 10, rejected 2, feeding 0, use 5 and qty 4, this
							// gives -1, which is negative.
							BigDecimal wipQty = actissueQty.subtract(rejectedQty.add(qty)).add(feedingQty).subtract(useQty);
							if (wipQty.compareTo(BigDecimal.ZERO) < 0) {
								DynamicObject transactionType = manuObj.getDynamicObject("transactiontypeid");
								// Only return-type transactions are controlled. Other types pass
								// even when the quantity is negative.
								if (transactionType.getBoolean("isreturn")) {
									if ("A".equals(transactionType.get("returncontrol"))) {
										String warn = String
												.format(ResManager.loadKDString(
														"第%1$d行分录对应委外组件清单“%2$s”第%3$d行分录在制数量为负，是否继续“%4$s”？",
														"OMReqReturnBillValidator_3", "scmc-mm-mdc", new Object[] {}),
														j + 1, manuObj.getString("billno"), k + 1,
														OperateEnum.getValue(operate));
										addWarningMessage(dataEntities[i], warn);
									} else if ("B".equals(transactionType.get("returncontrol"))) {
										String error = String
												.format(ResManager.loadKDString(
														"第%1$d行分录对应委外组件清单%2$s第%3$d行分录在制数量为负，不允许%4$s。",
														"OMReqReturnBillValidator_4", "scmc-mm-mdc", new Object[] {}),
														j + 1, manuObj.getString("billno"), k + 1,
														OperateEnum.getValue(operate));
										addErrorMessage(dataEntities[i], error);
									}
								}
							}
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}
}
