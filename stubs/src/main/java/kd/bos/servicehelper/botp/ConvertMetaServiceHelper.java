// Stand-in of the host platform's API (not the real platform): conversion rules' metadata, read
// from the bindings file's "convertRules" section ({ruleId: {source, target, enabled (default
// true), defRule (default false), ...}}).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.host.Bindings;

public class ConvertMetaServiceHelper {

    /** The rule with that id, or null. */
    public static ConvertRuleElement loadRule(String ruleId) {
        JSONObject rule = Bindings.section("convertRules").getJSONObject(ruleId);
        return rule == null ? null : element(ruleId, rule);
    }

    /** The rules from the source entity to the target entity, in the file's order. */
    public static List<ConvertRuleElement> loadRules(String source, String target) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        JSONObject all = Bindings.section("convertRules");
        for (String id : all.keySet()) {
            JSONObject rule = all.getJSONObject(id);
            if (source.equals(rule.getString("source")) && target.equals(rule.getString("target"))) {
                rules.add(element(id, rule));
            }
        }
        return rules;
    }

    /** The table of an entity's entry, as the bill-link tracker names it. */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String entity, String entryKey) {
        return kd.bos.entity.botp.runtime.TableDefine.ofEntity(entity + "." + entryKey);
    }

    public static kd.bos.entity.botp.runtime.TableDefine loadMainTableDefine(String entity) {
        return kd.bos.entity.botp.runtime.TableDefine.ofEntity(entity);
    }

    private static ConvertRuleElement element(String id, JSONObject rule) {
        return new ConvertRuleElement(id, rule.getString("source"), rule.getString("target"),
                !Boolean.FALSE.equals(rule.getBoolean("enabled")), Boolean.TRUE.equals(rule.getBoolean("defRule")));
    }
}
