// Stand-in of the host platform's API (not the real platform): settings of a local cache. The
// stand-in's local caches keep their entries for the run, so the settings are not kept.
package kd.bos.cache;

public class CacheConfigInfo {
    /** Seconds an entry lives (0: for ever). */
    public void setTimeout(int timeout) {
    }

    public void setMaxMemSize(int maxMemSize) {
    }
}
