// Stand-in of the host platform's API (not the real platform): a named lock, here held in this
// process. A key is held by at most one DLock at a time (not re-entrant).
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {
    private static final Set<String> HELD = new HashSet<>();
    private final String key;
    private boolean holding;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the lock, waiting at most waitMillis; false when another holder kept it. */
    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + Math.max(0L, waitMillis);
        synchronized (HELD) {
            if (holding) {
                return true;
            }
            while (HELD.contains(key)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            HELD.add(key);
            holding = true;
            return true;
        }
    }

    /** Takes the lock, waiting as long as it takes. */
    public void lock() {
        while (!tryLock(60000L)) {
            // keep waiting
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (holding) {
                HELD.remove(key);
                holding = false;
                HELD.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
