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
        ThreadPools.PENDING.incrementAndGet();
        executor.execute(() -> {
            try {
                RequestContext.copyAndSet(rc);
                task.run();
            } finally {
                ThreadPools.PENDING.decrementAndGet();
            }
        });
    }
}
