// Stand-in of the host platform's API (not the real platform): the cache of bill parameters. The
// stand-in caches none (they are read where they are stored), so there is nothing to drop.
package kd.bos.param;

public final class ParameterCache {
    private ParameterCache() {
    }

    public static void removeBillParamCache(String formId) {
        // nothing cached
    }
}
