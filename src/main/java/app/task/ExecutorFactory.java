/*
 * Builds a thread pool that grows to its maximum thread count before it queues any work. The
 * pool's queue refuses ordinary offers, so ThreadPoolExecutor adds a thread instead. Once it has
 * maxPoolSize threads, it rejects the task, and RequeuePolicy pushes it into that same queue
 * through forceOffer. The pool's threads come from NamedThreadFactory, which numbers them and
 * gives each the same daemon and priority settings.
 */
package app.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorFactory {

    public static ThreadPoolExecutor createPool(int poolSize, int maxPoolSize, long keepAlive, TimeUnit timeUnit) {
        // A null name gives thread names such as "pool1-thread-1" for the first factory created.
        return new ThreadPoolExecutor(poolSize,maxPoolSize,keepAlive,timeUnit,new WorkQueue<Runnable>(),new NamedThreadFactory(null), new RequeuePolicy());
    }

    // Refuses normal offers so the pool starts threads up to its maximum before anything is queued.
    public static class WorkQueue<T> extends LinkedBlockingQueue<T> {

        public WorkQueue() {
        }

        @Override
        public boolean offer(T e) {
            // ThreadPoolExecutor offers to its queue only when the core threads are busy. A false
            // return makes it try to add a thread, and it rejects the task only once it is at
            // maxPoolSize.
            return false;
        }

        @Override
        public boolean offer(T e, long time, TimeUnit unit) {
            return false;
        }

        public boolean forceOffer(T e) {
            // Skips the refusing overrides; the no-argument LinkedBlockingQueue is unbounded, so
            // this offer succeeds.
            return super.offer(e);
        }
    }

    // Queues the tasks that the pool rejects once all its threads are busy.
    public static class RequeuePolicy implements RejectedExecutionHandler {
        /**
         * The cast holds for pools built by createPool. A rejected task waits in the queue for a
         * thread instead of causing an exception.
         */
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            ((WorkQueue<Runnable>)executor.getQueue()).forceOffer(r);
        }
    }

    public static class NamedThreadFactory implements ThreadFactory {
        /**
         * Static, so each factory takes the next pool number even when factories share a name.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String prefix;

        public NamedThreadFactory(String name) {
            if (name == null) {
                name = "pool";
            }
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // For example, the second factory built with name "io" names its threads
            // "io2-thread-1", "io2-thread-2" and so on.
            this.prefix = name + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r, prefix + threadNumber.getAndIncrement(), 0);
            // A new thread inherits daemon status and priority from the thread that creates it, so
            // both are reset here.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

}
