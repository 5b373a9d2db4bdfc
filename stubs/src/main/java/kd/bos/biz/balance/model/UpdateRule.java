// Stand-in of the host platform's API (not the real platform): how a bill updates a balance table:
// the bill entity and the balance field -> bill field map.
package kd.bos.biz.balance.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateRule {
    private final String entityNumber;
    private final Map<String, String> targetSrcColMap;

    public UpdateRule(String entityNumber, Map<String, String> targetSrcColMap) {
        this.entityNumber = entityNumber;
        this.targetSrcColMap = new LinkedHashMap<>(targetSrcColMap);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Map<String, String> getTargetSrcColMap() {
        return targetSrcColMap;
    }
}
