// Stand-in of the host platform's API (not the real platform): cache key parts.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public final class CacheKeyUtil {
    private CacheKeyUtil() {
    }

    /** The current account (data center) id. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
