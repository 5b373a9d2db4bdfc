/*
 * Loads the outbound matching-rule configurations for one form, entry and field.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 出库匹配规则：单据的出库匹配规则配置
 */
public class MatchingRuleOutHandler {

	private MatchingRuleOutHandler() {
	}

	/**
	 * 单据分录启用的出库匹配规则配置（im_matchingruleout：billform 单据标识，entrykey 分录标识，fieldkey 匹配字段，
	 * orderby 库存取数顺序）
	 *
	 * @return 配置id -> 配置
	 */
	public static Map<Object, DynamicObject> getInvQueryCfgs(String formId, String entryKey, String fieldKey) {
		Map<Object, DynamicObject> cfgs = new LinkedHashMap<>(4);
		// The three filters are combined with AND.
		DynamicObject[] loads = BusinessDataServiceHelper.load("im_matchingruleout", "billform,entrykey,fieldkey,orderby",
				new QFilter[] { new QFilter("billform", "=", formId), new QFilter("entrykey", "=", entryKey),
						new QFilter("fieldkey", "=", fieldKey) });
		for (DynamicObject cfg : loads) {
			// A LinkedHashMap keeps configurations in load order, keyed by primary key.
			cfgs.put(cfg.getPkValue(), cfg);
		}
		return cfgs;
	}
}
