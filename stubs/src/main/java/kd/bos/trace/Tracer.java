// Stand-in of the host platform's API (not the real platform): starts trace spans.
package kd.bos.trace;

public final class Tracer {
    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
