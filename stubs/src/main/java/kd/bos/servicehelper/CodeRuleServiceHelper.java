// Stand-in of the host platform's API (not the real platform): bill numbers, from one counter per
// entity: "<entity>-000001", "<entity>-000002", ...
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        long n = COUNTERS.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entity, n);
    }
}
