// Stand-in of the host platform's API (not the real platform): makes named thread pools.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
    /** Tasks handed to a pool and not yet ended. */
    static final AtomicInteger PENDING = new AtomicInteger();

    private ThreadPools() {
    }

    /** A pool of a fixed number of daemon threads named name-1, name-2, ... */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger n = new AtomicInteger();
        return new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        }));
    }

    /** True when every task handed to a pool so far has ended. */
    public static boolean isIdle() {
        return PENDING.get() == 0;
    }

    /** Waits until every task handed to a pool so far has ended (for the runner). */
    public static void awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (PENDING.get() > 0 && System.currentTimeMillis() < end) {
            TimeUnit.MILLISECONDS.sleep(10);
        }
    }
}
