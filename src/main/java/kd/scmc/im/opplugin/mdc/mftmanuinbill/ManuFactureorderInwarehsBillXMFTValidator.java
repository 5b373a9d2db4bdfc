/*
 * Collects the production order entry ids of all inbound entries and asks MftReqOutBillUtil which
 * of them have pending change orders in pom_xmftorder. Each matching inbound row is reported on
 * its bill. It runs for any operation, naming it unaudit for unaudit and audit otherwise.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

/**
 * 完工入库单校验器：对应的生产工单分录存在未审核的生产工单变更单（pom_xmftorder）时，不允许操作
 */
public class ManuFactureorderInwarehsBillXMFTValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operateName = "unaudit".equals(getOperateKey())
				? ResManager.loadKDString("反审核", "ManuFactureorderInwarehsBillXMFTValidator_1", "scmc-mm-mdc")
				: ResManager.loadKDString("审核", "ManuFactureorderInwarehsBillXMFTValidator_0", "scmc-mm-mdc");
		Set<String> manuEntryIds = new HashSet<>(16);
		for (int i = 0; i < dataEntities.length; i++) {
			for (DynamicObject entry : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
				// Ids are kept as strings on both passes so they compare against the keys of the
				// map the utility returns.
				manuEntryIds.add(String.valueOf(entry.getLong("manuentryid")));
			}
		}
		if (manuEntryIds.isEmpty()) {
			return;
		}
		// 未审核的工单变更单所对应的工单分录
		Set<String> xOrderEntryIds = MftReqOutBillUtil.getXmftOrderByManuEntryId(manuEntryIds, "pom_xmftorder").keySet();
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObjectCollection entrys = dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry");
			for (int j = 0; j < entrys.size(); j++) {
				if (xOrderEntryIds.contains(String.valueOf(entrys.get(j).getLong("manuentryid")))) {
					// The row number in the message is the 1-based position in billentry; for
					// example, the third entry reports 3.
					addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
							"完工入库单第%1$s分录对应的生产工单分录存在未审核的工单变更单，%2$s失败。",
							"ManuFactureorderInwarehsBillXMFTValidator_2", "scmc-mm-mdc"), j + 1, operateName));
				}
			}
		}
	}
}
