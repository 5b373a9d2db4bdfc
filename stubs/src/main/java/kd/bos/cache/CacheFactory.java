// Stand-in of the host platform's API (not the real platform): hands out the in-process cache
// regions, one per name.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> shared = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return shared.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo info) {
        return local.computeIfAbsent(accountId + "/" + region, k -> new LocalMemoryCache());
    }
}
