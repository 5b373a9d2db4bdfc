// Stand-in of the host platform's API (not the real platform): transactions, one stack per thread.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** A new transaction, apart from any that is open on this thread. */
    public static TXHandle requiresNew() {
        TXHandle h = new TXHandle();
        OPEN.get().push(h);
        return h;
    }

    /** The innermost transaction open on this thread, or null. */
    public static TXHandle current() {
        return OPEN.get().peek();
    }

    static void pop(TXHandle h) {
        OPEN.get().remove(h);
    }
}
