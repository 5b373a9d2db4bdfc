// Stand-in of the host platform's API (not the real platform): a timed span of work.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    private final String name;
    private final long start = System.nanoTime();

    TraceSpan(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Ends the span (the stand-in only measures it). */
    @Override
    public void close() {
        // nothing is recorded
    }

    public long elapsedNanos() {
        return System.nanoTime() - start;
    }
}
