/*
 * Blocks unaudit of a bill when any entry is already backflushed, raising one error per bill that
 * lists the entry positions; any other operation key passes unchecked.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 入库单审核/反审核校验：反审核时，已倒冲（倒冲状态C）的分录须先反倒冲
 */
public class OmInBillAuditOrUnauditOpValidator extends AbstractValidator {

	@Override
	public void validate() {
		if (!"unaudit".equals(getOperateKey())) {
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			List<Integer> rows = backFlushedRows(dataEntity.getDataEntity());
			if (!rows.isEmpty()) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，第%s行分录已倒冲，请先反倒冲。",
						"OmInBillAuditOrUnauditOpValidator_0", "scmc-mm-mdc"), rows.toString()));
			}
		}
	}

	/**
	 * 已倒冲（倒冲状态C）的分录行号，从1起
	 */
	public static List<Integer> backFlushedRows(DynamicObject bill) {
		List<Integer> rows = new ArrayList<>(8);
		// seq advances for every entry, so the list holds positions in the collection: statuses A,
		// C, C give [2, 3], shown in the message as "[2, 3]".
		int seq = 1;
		for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
			if ("C".equals(entry.getString("backflushstatus"))) {
				rows.add(seq);
			}
			seq++;
		}
		return rows;
	}
}
