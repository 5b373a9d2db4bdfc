/*
 * Rejects an inbound bill whose entries point, through mainbillid, to transaction records that
 * disagree on the backflusherr flag. validate gathers the data entity of every bill and builds one
 * map from main bill id to transaction record with StockBackFlushUtils.getTransMap. It then calls
 * checkTran for each bill, but only for im_mdc_ominbill and im_mdc_mftmanuinbill. An
 * im_mdc_ominbill whose invscheme has business direction "1" is skipped.
 */
package kd.scmc.im.opplugin.mdc.backflush.validate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

public class AutoBackFlushOpTranValidator extends AbstractValidator {

	private static final String KEY_BILLENTRY = "billentry";

	@Override
	public void validate() {

		try (TraceSpan span = Tracer.create("AutoBackFlushOpTranValidator", "validate")){
			DynamicObject[] objs = new DynamicObject[dataEntities.length];
			for (int i = 0; i < dataEntities.length; i++) {
				objs[i] = dataEntities[i].getDataEntity();
			}
			// The map is built once for the whole batch and shared by every checkTran call, so
			// each check is only a map lookup.
			Map<Long, DynamicObject> transMap = StockBackFlushUtils.getTransMap(objs, "backflusherr");
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				boolean isOminbill = false;
				// Only im_mdc_ominbill can be exempted this way; an im_mdc_mftmanuinbill is
				// checked whatever its direction.
				if ("im_mdc_ominbill".equals(getEntityKey())
						&& "1".equals(StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme")))) {
					isOminbill = true;
				}
				if (!isOminbill && ("im_mdc_ominbill".equals(getEntityKey())
						|| "im_mdc_mftmanuinbill".equals(getEntityKey()))) {
					checkTran(dataEntities[i], transMap);
				}
			}
		}
	}

	/**
	 * Compares each entry's backflusherr flag with the first entry's flag. Entries whose
	 * mainbillid is not in the map are ignored. If the first entry has no record, the whole bill
	 * passes unchecked. Example: flags true, true, false give a single error for the bill.
	 */
	private void checkTran(ExtendedDataEntity extendedDataEntity, Map<Long, DynamicObject> transMap) {
		DynamicObject obj = extendedDataEntity.getDataEntity();
		DynamicObjectCollection entryCol = obj.getDynamicObjectCollection(KEY_BILLENTRY);
		if (entryCol == null || entryCol.isEmpty()) {
			return;
		}
		boolean isbackflush = true;
		DynamicObject firstEntryObj = entryCol.get(0);
		Long firstMainbillid = firstEntryObj.getLong("mainbillid");
		DynamicObject firstTran = transMap.get(firstMainbillid);
		if (firstTran == null) {
			return;
		}
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject entryObj = entryCol.get(i);
			Long mainbillid = entryObj.getLong("mainbillid");
			DynamicObject tran = transMap.get(mainbillid);
			if (tran != null) {
				if (firstTran.getBoolean("backflusherr") != tran.getBoolean("backflusherr")) {
					isbackflush = false;
				}
			}
		}
		if (!isbackflush) {
			this.addErrorMessage(extendedDataEntity, String.format(
					ResManager.loadKDString("分录对应的事务类型参数“倒冲失败中止审核”值，只能是唯一值。",
							"AutoBackFlushOpTranValidator_0", "scmc-mm-mdc", new Object[0])));
		}
	}

}
