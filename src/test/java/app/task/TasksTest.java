/*
 * Tests the task package: BackgroundTask through TaskExecutor, Promise settling and callbacks,
 * thenCompose and pipeTo chaining, timeouts and blocking get, TaskQueue dispatch, and pools from
 * ExecutorFactory. record builds callbacks that log one string per call, so tests compare whole
 * lists. queue builds a TaskQueue by setting its fields directly and filling it with Workers whose
 * TestTask finishes at once when its key starts with "sync", otherwise only when the test calls
 * notifyFinished.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.gardaro.moco.AppTestCase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class TasksTest extends AppTestCase {

    /**
     * Each entry reads name:onMainThread:outcome, where outcome is "cancelled", the exception
     * message or the result.
     */
    public final List<String> seen = new ArrayList<>();

    public Promise.Callback<String> record(final String name) {
        // Cancellation is checked before hasException, so a cancelled promise always logs
        // "cancelled".
        return promise -> seen.add(name + ":" + (Looper.myLooper() == Looper.getMainLooper()) + ":"
                + (promise.isCancelled() ? "cancelled" : promise.hasException() ? promise.getException().getMessage() : promise.getResult()));
    }

    @Test
    public void backgroundTaskWorksOnThePoolAndDeliversOnTheMainThread() {
        // An array lets the anonymous class hand the worker thread back for the check after
        // settling.
        final Thread[] worker = new Thread[1];
        TaskExecutor.getInstance().executeTask("in", new BackgroundTask<String, String>() {
            @Override
            public String doInBackground(String param) {
                worker[0] = Thread.currentThread();
                return param + "-done";
            }

            @Override
            public void onPostExecute(String result) {
                seen.add(result + ":" + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        settle(() -> !seen.isEmpty());
        assertEquals("in-done:true", seen.get(0));
        // doInBackground ran on a pool thread while onPostExecute ran on the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), worker[0]);
    }

    @Test
    public void promiseSettlesOnce_callbacksRunOnTheMainThread_evenWhenAddedLate() {
        Promise<String> promise = new Promise<>();
        promise.onSuccess(record("success")).onComplete(record("complete")).onFailure(record("failure"));
        // The first setResult wins; setException and cancelInternal then return false. No callback
        // runs inside these calls, so seen is still empty.
        assertTrue(promise.setResult("ok"));
        assertFalse(promise.setException(new Exception("late")));
        assertFalse(promise.cancelInternal());
        assertTrue(seen.isEmpty());
        settle(() -> seen.size() == 2);
        // Only success and complete ran, both on the main thread; failure is skipped when there is
        // a result.
        assertEquals("[success:true:ok, complete:true:ok]", seen.toString());
        // A success callback added after settling still runs on the main thread, while a late
        // failure callback never runs.
        promise.onSuccess(record("after"));
        promise.onFailure(record("never"));
        settle(() -> seen.size() == 3);
        assertEquals("after:true:ok", seen.get(2));

        Promise<String> failed = new Promise<>();
        failed.setException(new Exception("boom"));
        failed.onFailure(record("failed"));
        Promise<String> cancelled = new Promise<>();
        cancelled.cancel(true);
        // A failed promise runs a late onFailure with its message, and a cancelled one gives
        // onComplete "cancelled"; idling another 100 ms leaves five entries, so none ran twice.
        cancelled.onComplete(record("cancelled"));
        settle(() -> seen.size() == 5);
        assertTrue(seen.contains("failed:true:boom"));
        assertTrue(seen.contains("cancelled:true:cancelled"));
        idleFor(100);
        assertEquals(5, seen.size());
    }

    @Test
    public void thenComposeAndPipeToCarryResultsFailuresAndCancels() {
        Promise<Integer> source = new Promise<>();
        Promise<String> target = new Promise<>();
        // The cast picks the Function overload. Trace: 4 gives an already settled "n4", pipeTo
        // appends "!", and target ends with "n4!".
        source.thenCompose(target, (Promise.Function<Promise<String>, Integer>) input -> {
            Promise<String> next = new Promise<>();
            next.setResult("n" + input);
            return next;
        }).pipeTo(target, (Promise.Function<String, String>) input -> input + "!");
        source.setResult(4);
        settle(target::isDone);
        assertEquals("n4!", target.getResult());

        Promise<Integer> failing = new Promise<>();
        Promise<String> failTarget = new Promise<>();
        // A failure skips the function and hands the same message on to the target.
        failing.thenCompose(failTarget, input -> new Promise<String>());
        failing.setException(new IllegalStateException("no"));
        settle(failTarget::isDone);
        assertEquals("no", failTarget.getException().getMessage());

        Promise<Integer> cancelling = new Promise<>();
        Promise<String> cancelTarget = new Promise<>();
        // Cancelling the source cancels the target without calling the function.
        cancelling.pipeTo(cancelTarget, input -> "x");
        cancelling.cancel(false);
        settle(cancelTarget::isDone);
        assertTrue(cancelTarget.isCancelled());

        Promise<Integer> throwing = new Promise<>();
        Promise<String> throwTarget = new Promise<>();
        // A throw inside the function fails the target with that exception, here "bad 1".
        throwing.pipeTo(throwTarget, input -> {
            throw new IllegalArgumentException("bad " + input);
        });
        throwing.setResult(1);
        settle(throwTarget::isDone);
        assertEquals("bad 1", throwTarget.getException().getMessage());
    }

    @Test
    public void timeoutFailsThePromise_andGetBlocksUntilSettled_orThrowsWhenCancelled() throws Exception {
        Promise<String> slow = new Promise<>();
        // A timeout of 0 is refused, the first positive one accepted, and a later one refused
        // while the first stands.
        assertFalse(slow.setTimeout(0));
        assertTrue(slow.setTimeout(500));
        assertFalse(slow.setTimeout(900));
        slow.onFailure(record("timeout"));
        // With 500 ms set, the promise is still open after 499 ms and fails with TimeoutException
        // at 500.
        idleFor(499);
        assertFalse(slow.isDone());
        idleFor(1);
        assertTrue(slow.getException() instanceof TimeoutException);

        final Promise<String> later = new Promise<>();
        // get blocks the test thread until this thread sets the value after 100 ms.
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            later.setResult("value");
        }).start();
        assertEquals("value", later.get());
        try {
            // get on a timed-out promise wraps TimeoutException in ExecutionException; a bounded
            // get on an open promise throws TimeoutException, and get on a cancelled one throws
            // CancellationException.
            slow.get();
            fail();
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof TimeoutException);
        }
        try {
            new Promise<String>().get(50, TimeUnit.MILLISECONDS);
            fail();
        } catch (TimeoutException expected) {
        }
        Promise<String> cancelled = new Promise<>();
        cancelled.cancel(true);
        try {
            cancelled.get();
            fail();
        } catch (CancellationException expected) {
        }
    }

    /** A task that finishes when the test says so, or at once. */
    public static class TestTask extends Task {
        /**
         * When true, runTask answers true and the queue moves on without notifyFinished, as the
         * sync keys show.
         */
        public final boolean synchronous;
        public final List<String> log;

        public TestTask(String key, boolean synchronous, List<String> log) {
            this.key = key;
            this.synchronous = synchronous;
            this.log = log;
        }

        @Override
        public boolean runTask() {
            // key is set in the constructor but declared in Task.
            log.add(key + ":" + (Looper.myLooper() == Looper.getMainLooper()));
            return synchronous;
        }
    }

    /**
     * Each Worker is queued in key order, registered in pendingByKey, and given a weak queueRef
     * back to the queue; fallbackExecutor is the shared TaskExecutor.
     */
    public static TaskQueue queue(int maxConcurrent, boolean main, List<String> log, String... keys) {
        TaskQueue queue = new TaskQueue();
        queue.pending = new ArrayDeque<>();
        queue.pendingByKey = new HashMap<>();
        queue.running = new HashMap<>();
        queue.maxConcurrent = maxConcurrent;
        queue.main = main;
        queue.fallbackExecutor = TaskExecutor.getInstance();
        for (String key : keys) {
            TaskQueue.Worker worker = queue.new Worker();
            worker.task = new TestTask(key, key.startsWith("sync"), log);
            worker.task.queueRef = new java.lang.ref.WeakReference<>(queue);
            worker.queue = queue;
            queue.pending.add(worker);
            queue.pendingByKey.put(key, worker);
        }
        return queue;
    }

    @Test
    public void taskQueueRunsUpToMaxConcurrent_finishStartsTheNext_mainQueuePostsToTheMainThread() {
        List<String> log = new ArrayList<>();
        TaskQueue queue = queue(2, true, log, "a", "b", "c");
        // Three dispatches start only two tasks, since maxConcurrent is 2, and a main queue runs
        // them on the main thread.
        queue.dispatchNext();
        queue.dispatchNext();
        queue.dispatchNext();
        settle(() -> log.size() == 2);
        assertEquals("[a:true, b:true]", log.toString());
        assertEquals(2, queue.running.size());
        // Finishing a removes it from running and lets c start.
        queue.running.get("a").task.notifyFinished();
        settle(() -> log.size() == 3);
        assertEquals("c:true", log.get(2));
        assertFalse(queue.running.containsKey("a"));

        List<String> poolLog = new ArrayList<>();
        TaskQueue pool = queue(1, false, poolLog, "sync1", "sync2");
        // One dispatch drains both sync tasks on pool threads, because each reports done at once,
        // and running ends empty.
        pool.dispatchNext();
        settle(() -> poolLog.size() == 2);
        assertEquals("[sync1:false, sync2:false]", poolLog.toString());
        settle(() -> pool.running.isEmpty());
    }

    @Test
    public void executorStartsThreadsUpToItsMaximumBeforeAnythingWaits() throws Exception {
        // With core 1 and maximum 3, four blocking tasks start three threads and queue only the
        // fourth, so threads grow to the maximum before work waits.
        ThreadPoolExecutor pool = ExecutorFactory.createPool(1, 3, 1000, TimeUnit.MILLISECONDS);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch ran = new CountDownLatch(4);
        Runnable blocking = () -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            ran.countDown();
        };
        for (int i = 0; i < 4; i++) {
            pool.execute(blocking);
        }
        assertEquals(3, pool.getPoolSize());
        assertEquals(1, pool.getQueue().size());
        // Releasing lets all four finish, the queued one included; the await allows up to 5
        // seconds.
        release.countDown();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        pool.shutdown();
    }
}
