// Stand-in of the host platform's API (not the real platform): a real thread pool; each task runs
// with a copy of the submitting thread's request context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        RequestContext rc = RequestContext.get().copy();
        executor.execute(() -> {
            RequestContext.copyAndSet(rc);
            task.run();
        });
    }

    /** The pool's executor (for the runner to wait for its tasks). */
    public ExecutorService executor() {
        return executor;
    }
}
