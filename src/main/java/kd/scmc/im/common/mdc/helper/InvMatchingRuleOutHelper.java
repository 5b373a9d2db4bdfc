package kd.scmc.im.common.mdc.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 匹配规则出库（旧入口）：分录所在单据按匹配规则出库，由InvMatchingRuleOutHelperNew处理
 */
public class InvMatchingRuleOutHelper {

	private InvMatchingRuleOutHelper() {
	}

	/**
	 * @param tbillEntrys       待出库分录
	 * @param orgPk             库存组织（单据上已有，不再单独使用）
	 * @param pagecachebfinvqty 是否获取库存
	 * @param stockBFMap        倒冲平台记录（可为空）
	 * @param res               倒冲结果（可为空）
	 * @return success、result（匹配后的分录）、message
	 */
	public static Map<String, Object> invAccQueryForMatchingRule(DynamicObjectCollection tbillEntrys, Object orgPk,
			String pagecachebfinvqty, Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
		return InvMatchingRuleOutHelperNew.invAccQueryForMatchingRule((DynamicObject) tbillEntrys.getParent(),
				pagecachebfinvqty, stockBFMap, res);
	}
}
