// Stand-in of the host platform's API (not the real platform): settings of a local cache.
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxMemSize;

    public int getTimeout() {
        return timeout;
    }

    /** Seconds an entry lives (0: for ever). */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxMemSize() {
        return maxMemSize;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }
}
