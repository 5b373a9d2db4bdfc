/*
 * On unaudit only, checks each outsourcing requisition bill before it is reversed. A backflushed
 * bill that is being unaudited by hand gets an error. For each entry, the source component list is
 * loaded by its id and the stock row with the matching entry id is found. The entry's quantity is
 * then taken out of that row's in-process quantity. A negative result on a return transaction type
 * adds a warning or an error, depending on its return control.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;

/**
 * Each entry triggers its own load of the component list, so a bill with n entries causes n loads.
 */
public class OMReqProBillValidator extends AbstractValidator {

	public void validate() {
		String operate = this.getOperateKey();
		switch(operate) {
		case "unaudit":
			for(int i = 0;i<this.dataEntities.length;i++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				// The backflush check runs once per bill, before its entries, and does not stop
				// the entry checks.
				validateinvsheme(dataEntities[i]);
				for(int j = 0;j<obj.getDynamicObjectCollection("billentry").size();j++) {
					DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
					BigDecimal qty = entryObj.getBigDecimal("baseqty").abs();
					Long mainbillentryid = entryObj.getLong("mainbillentryid");
					QFilter qf = new QFilter("id", "=", entryObj.getLong("mainbillid"));
					DynamicObject[] manuObj = BusinessDataServiceHelper.load("om_componentlist",
							"id,billno,transactiontypeid,wipqty,actissueqty,rejectedqty,feedingqty,useqty",
							new QFilter[] { qf });
					// An entry whose component list is not found is skipped without any message.
					if(manuObj == null || manuObj.length == 0) continue;
					
					DynamicObjectCollection stockEntry = manuObj[0].getDynamicObjectCollection("stockentry");
					for(int k=0;k<stockEntry.size();k++) {
						// Rows are matched by primary key. The message uses the row's position k +
						// 1, not a stored seq.
						if(mainbillentryid.equals(stockEntry.get(k).getPkValue())) {
							BigDecimal actissueQty = stockEntry.get(k).getBigDecimal("actissueqty");
							BigDecimal rejectedQty = stockEntry.get(k).getBigDecimal("rejectedqty");
							BigDecimal feedingQty = stockEntry.get(k).getBigDecimal("feedingqty");
							BigDecimal useQty = stockEntry.get(k).getBigDecimal("useqty");
							// Unaudit removes the requisitioned quantity: actissue - rejected -
							// use + feeding - qty. With 10, 2, 5, 0 and qty 4, this gives 10 - 2 -
							// 5 + 0 - 4 = -1, so the check fires.
							BigDecimal wipQty = actissueQty.subtract(rejectedQty).subtract(useQty).add(feedingQty).subtract(qty);
							if (wipQty.compareTo(BigDecimal.ZERO) < 0) {
								DynamicObject transactionType = manuObj[0].getDynamicObject("transactiontypeid");
								if (transactionType.getBoolean("isreturn")) {
									// "A" warns, "B" blocks, and other return control values add
									// no message.
									if ("A".equals(transactionType.get("returncontrol"))) {
										String warn = String
												.format(ResManager.loadKDString(
														"第%1$d行分录对应委外组件清单“%2$s”第%3$d行分录在制数量为负，是否继续“%4$s”？",
														"OMReqProBillValidator_8", "scmc-mm-mdc", new Object[] {}),
														j + 1, manuObj[0].getString("billno"), k + 1,
														OperateEnum.getValue(operate));
										addWarningMessage(dataEntities[i], warn);
									} else if ("B".equals(transactionType.get("returncontrol"))) {
										String error = String
												.format(ResManager.loadKDString(
														"第%1$d行分录对应委外组件清单%2$s第%3$d行分录“在制数量”为负，不允许%4$s。",
														"OMReqProBillValidator_9", "scmc-mm-mdc", new Object[] {}),
														j + 1, manuObj[0].getString("billno"), k + 1,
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
	/**
	 * The error needs both the ismanual option variable and the bill's isbackflush flag. The
	 * option's value is never read, only whether it is present.
	 */
	private void validateinvsheme(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		if (getOption().containsVariable("ismanual")&& dataEntity.getBoolean("isbackflush")) {
			this.addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("倒冲委外领料单，不允许手工反审核。", "OMReqProBillValidator_7", "scmc-mm-mdc", new Object[0]));
		}
	}
}
