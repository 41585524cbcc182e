/*
 * Runs keyed tasks with at most maxConcurrent running at a time. Waiting workers sit in a FIFO
 * deque, also indexed by key; running ones are tracked by key. dispatchNext moves the head of the
 * queue to running and starts it on the main thread when main is set, otherwise on executor or
 * fallbackExecutor. A task whose runTask returns true is finished at once. Otherwise it stays in
 * running until notifyFinished calls finish, and each finish and each run triggers another
 * dispatchNext.
 */
package app.task;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

public class TaskQueue {

    public interface TaskListener {

        void onTaskStarted(TaskQueue queue, Task task);

        void onTaskEnded(TaskQueue queue, Task task);

    }

    public HashMap<String, Worker> pendingByKey;
    public ArrayDeque<Worker> pending;
    public HashMap<String,Worker> running;
    public TaskListener listener;
    public TaskExecutor fallbackExecutor;
    public ThreadPoolExecutor executor;
    public int maxConcurrent;
    public boolean main;

    /**
     * A key that is not running still triggers dispatchNext but no end event.
     */
    public void finish(String key) {
        Worker worker;
        synchronized (this) {
            worker = running.get(key);
            running.remove(key);
        }
        if (listener != null && worker != null) {
            listener.onTaskEnded(this, worker.task);
        }
        dispatchNext();
    }

    public final void dispatchNext() {
        Worker worker;
        synchronized (this) {
            // With maxConcurrent 2 and two tasks running, nothing starts until one finishes.
            if (pending.size() == 0 || running.size() >= maxConcurrent) {
                return;
            }
            worker = pending.pollFirst();
            // The task's key indexes both maps; running it moves the entry from one to the other.
            pendingByKey.remove(worker.task.key);
            running.put(worker.task.key,worker);
        }
        if (main) {
            TaskExecutor.getInstance().post(worker);
        } else {
            if (executor != null) {
                executor.execute(worker);
            } else if (fallbackExecutor != null) {
                fallbackExecutor.execute(worker);
            }
        }
    }

    public class Worker implements Runnable {

        public Task task;

        public TaskQueue queue;

        @Override
        public void run() {
            TaskListener l = queue.listener;
            if (l != null) {
                l.onTaskStarted(queue, task);
            }
            // A task that finished synchronously is removed here; otherwise it reports back through finish().
            if (task.runTask()) {
                synchronized (queue) {
                    queue.running.remove(task.key);
                }
                l = queue.listener;
                if (l != null) {
                    l.onTaskEnded(queue, task);
                }
            }
            // Called even while the task is still running asynchronously, so another pending task
            // can start if there is room.
            queue.dispatchNext();
        }
    }
}
