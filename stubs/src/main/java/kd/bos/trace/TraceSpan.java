// Stand-in of the host platform's API (not the real platform): a span of work; nothing is recorded.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    TraceSpan() {
    }

    /** Ends the span (the stand-in records nothing). */
    @Override
    public void close() {
        // nothing is recorded
    }
}
