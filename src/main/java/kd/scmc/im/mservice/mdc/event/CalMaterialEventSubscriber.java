/*
 * Consumes the event payload as a JSON object and turns the orderids and orderentryids arrays into
 * string sets. It then runs CalMaterialServiceOp with those sets and the modetype and isautoflag
 * strings.
 */
package kd.scmc.im.mservice.mdc.event;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 事件auditCalMaterial的订阅：按事件参数中的订单、订单分录、计算模式重算订单的领料套数及拣配状态
 */
public class CalMaterialEventSubscriber implements Consumer<String> {

	@Override
	public void accept(String variables) {
		JSONObject param = JSON.parseObject(variables);
		new CalMaterialServiceOp(toStrings(param.getJSONArray("orderids")), toStrings(param.getJSONArray("orderentryids")),
				param.getString("modetype"), param.getString("isautoflag")).invoke();
	}

	private static Set<String> toStrings(JSONArray ids) {
		Set<String> set = new HashSet<>(16);
		// A missing array yields an empty set; each id goes through String.valueOf, so numeric and
		// string ids both become text and duplicates collapse.
		if (ids != null) {
			ids.forEach(id -> set.add(String.valueOf(id)));
		}
		return set;
	}
}
