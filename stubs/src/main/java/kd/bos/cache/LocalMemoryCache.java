// Stand-in of the host platform's API (not the real platform): a local cache region (a map).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    public void remove(String[] keys) {
        for (String k : keys) {
            entries.remove(k);
        }
    }
}
