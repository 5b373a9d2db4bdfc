// Part of the host platform's stand-in (not the real platform): the one id counter that every new
// object, entry row, sequence and generated id draws from.
package kd.bos.host;

import java.util.concurrent.atomic.AtomicLong;

public final class Ids {
    private static final AtomicLong NEXT = new AtomicLong(100000L);

    private Ids() {
    }

    /** The next id: 100000, 100001, ... */
    public static long next() {
        return NEXT.getAndIncrement();
    }

    /** Restarts the counter (a new scenario or test). */
    public static void reset() {
        NEXT.set(100000L);
    }
}
