// Stand-in of the host platform's API (not the real platform): a shared cache region, here one
// in-process map whose entries may expire.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public void put(String key, Object value) {
        put(key, value, 0);
    }

    /** Puts a value that expires after timeoutSeconds (0 or less: never). */
    public void put(String key, Object value, int timeoutSeconds) {
        long until = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        entries.put(key, new Object[] {value, until});
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object[] e = entries.get(key);
        if (e == null) {
            return null;
        }
        if ((Long) e[1] < System.currentTimeMillis()) {
            entries.remove(key, e);
            return null;
        }
        return (T) e[0];
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
