/*
 * Applies to every bill in the operation, whatever the key. Rows found by
 * OmInBillAuditOrUnauditOpValidator.backFlushedRows and downstream bills found by
 * BFTrackerServiceHelper are each reported as their own error, so one bill can get both.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.im.opplugin.mdc.OmInBillAuditOrUnauditOpValidator;

/**
 * 制造入库单&制造入库红字单删除校验：已倒冲的分录须先反倒冲；已生成下游单据的单据不能删除
 */
public class MftInBillDeleteOpValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			List<Integer> rows = OmInBillAuditOrUnauditOpValidator.backFlushedRows(bill);
			if (!rows.isEmpty()) {
				// The row list is inserted with List.toString, so rows 2 and 5 appear as [2, 5].
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("删除失败，第%s行分录已倒冲，请先反倒冲。",
						"MftInBillDeleteOpValidator_0", "scmc-mm-mdc"), rows.toString()));
			}
			Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(getEntityKey(),
					new Long[] { bill.getLong("id") });
			if (!targets.isEmpty()) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("删除失败，单据已生成下游单据：%s。",
						"MftInBillDeleteOpValidator_1", "scmc-mm-mdc"), targets.keySet().toString()));
			}
		}
	}
}
