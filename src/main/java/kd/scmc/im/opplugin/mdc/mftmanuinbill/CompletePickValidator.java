/*
 * An audit-only validator that loads the production order behind each inbound entry. It hands the
 * entry, the order, the order's transaction type and the stock entity name to the shared
 * complete-pick rule, and turns every returned message into an error on the owning bill.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.common.mdc.helper.GetEntityNameHelper;

/**
 * 完工入库审核的完全领料校验：工单事务类型要求入库前完全领料时，主产品行的组件须已按累计入库数量领足。
 * 规则见 {@link kd.scmc.im.common.mdc.utils.CompletePickValidator#completePickValid}
 */
public class CompletePickValidator extends AbstractValidator {

	@Override
	public void validate() {
		if (!"audit".equals(getOperateKey())) {
			return;
		}
		String orderEntity = GetEntityNameHelper.getOrderEntityName(dataEntities);
		String stockEntity = GetEntityNameHelper.getStockEntityName(dataEntities);
		Map<Long, DynamicObject> orders = new HashMap<>(16);
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObjectCollection entrys = dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entrys) {
				Long orderId = entry.getLong("manubillid");
				// Orders are cached by id, including null results, because containsKey is true for
				// a cached null; each order is therefore loaded at most once per validation.
				DynamicObject order = orders.containsKey(orderId) ? orders.get(orderId)
						: BusinessDataServiceHelper.loadSingle(orderId, orderEntity);
				orders.put(orderId, order);
				// Entries without an order or without a transaction type are skipped rather than
				// reported.
				if (order == null || order.getDynamicObject("transactiontype") == null) {
					continue;
				}
				Collection<String> messages = kd.scmc.im.common.mdc.utils.CompletePickValidator.completePickValid(entry,
						order, order.getDynamicObject("transactiontype"), stockEntity);
				if (messages != null) {
					for (String message : messages) {
						addErrorMessage(dataEntities[i], message);
					}
				}
			}
		}
	}
}
