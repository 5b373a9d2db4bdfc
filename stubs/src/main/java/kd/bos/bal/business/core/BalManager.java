// Stand-in of the host platform's API (not the real platform): balance update rules, read from the
// bindings file's "balanceRules" section:
//   "balanceRules": {"im_inv_realbalance": [{"entityNumber": "im_mdc_mftproorder",
//                                             "targetSrcColMap": {"org": "org", ...}}]}
package kd.bos.bal.business.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.host.Bindings;

public final class BalManager {
    private BalManager() {
    }

    public static List<UpdateRule> loadUpdateRule(String balanceEntity) {
        List<UpdateRule> rules = new ArrayList<>();
        JSONArray list = Bindings.list("balanceRules", balanceEntity);
        for (int i = 0; i < list.size(); i++) {
            JSONObject r = list.getJSONObject(i);
            Map<String, String> cols = new LinkedHashMap<>();
            JSONObject m = r.getJSONObject("targetSrcColMap");
            if (m != null) {
                for (String k : m.keySet()) {
                    cols.put(k, m.getString(k));
                }
            }
            rules.add(new UpdateRule(r.getString("entityNumber"), cols));
        }
        return rules;
    }
}
