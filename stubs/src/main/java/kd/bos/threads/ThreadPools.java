// Stand-in of the host platform's API (not the real platform): makes named thread pools.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
    private static final List<ThreadPool> POOLS = new CopyOnWriteArrayList<>();

    private ThreadPools() {
    }

    /** A pool of a fixed number of daemon threads named name-1, name-2, ... */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger n = new AtomicInteger();
        ThreadPool p = new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        }));
        POOLS.add(p);
        return p;
    }

    /** True when no pool made so far has a queued or running task. */
    public static boolean isIdle() {
        for (ThreadPool p : POOLS) {
            java.util.concurrent.ThreadPoolExecutor ex = (java.util.concurrent.ThreadPoolExecutor) p.executor();
            if (ex.getActiveCount() > 0 || !ex.getQueue().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Waits until every pool made so far has no queued or running task (for the runner). */
    public static void awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (ThreadPool p : POOLS) {
            java.util.concurrent.ThreadPoolExecutor ex = (java.util.concurrent.ThreadPoolExecutor) p.executor();
            while (ex.getActiveCount() > 0 || !ex.getQueue().isEmpty()) {
                if (System.currentTimeMillis() > end) {
                    return;
                }
                TimeUnit.MILLISECONDS.sleep(10);
            }
        }
    }
}
