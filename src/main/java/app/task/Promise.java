/*
 * Holds the single outcome of an asynchronous operation: a value, an exception or cancellation.
 * setResult, setException and cancelInternal each check done first and again under lock, so only
 * the first of them settles the promise. The one that settles it copies the matching callback
 * lists, wakes blocked get callers, clears the lists, and posts the callbacks to the main thread
 * through TaskExecutor. The first callback registered starts the clock for an optional timeout,
 * which settles the promise with a TimeoutException. pipeTo and thenCompose carry one promise's
 * outcome into another.
 */
package app.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Promise<T> implements Future<T> {

    public List<Callback<T>> successCallbacks = new ArrayList<>();
    public List<Callback<T>> failureCallbacks = new ArrayList<>();
    public List<Callback<T>> cancelCallbacks = new ArrayList<>();
    public List<Callback<T>> alwaysCallbacks = new ArrayList<>();
    /**
     * Monitor that guards done and the callback lists; get callers wait on it and the setters
     * notify it.
     */
    public final Object lock = new Object();
    public T value;
    public Exception exception;
    public boolean done = false;
    public boolean cancelled = false;
    /**
     * Stays zero until the first callback is registered; scheduleTimeout measures elapsed time
     * from it.
     */
    public long startTime = 0;
    public long timeoutMillis = 0;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Settles the promise with a TimeoutException unless another outcome got there first.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            setException(new TimeoutException("Wait timeout"));
        }
    };

    public final void cancelTimeout() {
        TaskExecutor.getInstance().removeCallbacks(timeoutTask);
    }

    public Promise() {
    }

    @Override
    public boolean isDone() {
        return done;
    }

    /**
     * An already failed promise gets the callback posted at once. A successful or cancelled
     * promise never calls it, and a promise settled between the checks is caught by the check
     * after the lock.
     */
    public Promise<T> onFailure(final Callback<T> callback) {
        if (hasException()) {
            notifyCallbacks(Collections.singletonList(callback));
            return this;
        }
        // The first registration of any kind starts the clock; if setTimeout came earlier, this is
        // where its timer is scheduled.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            scheduleTimeout();
        }
        synchronized (lock) {
            if (!isDone()) {
                failureCallbacks.add(callback);
                return this;
            }
        }
        if (hasException()) {
            notifyCallbacks(Collections.singletonList(callback));
        }
        return this;
    }

    /**
     * On success, the promise returned by function is piped unchanged into the returned promise,
     * so callers wait on the composed result.
     */
    public <O, N> Promise<N> thenCompose(Promise<O> target, final Function<Promise<N>, T> function) {
        final Promise<N> result = new Promise<>();
        onComplete(new Callback<T>() {
            @Override
            public void accept(Promise<T> source) {
                if (source.hasException()) {
                    target.setException(source.getException());
                } else if (source.isCancelled()) {
                    target.cancelInternal();
                } else {
                    try {
                        function.apply(source.getResult()).pipeTo(result, new Function<N, N>() {
                            @Override
                            public N apply(N input) {
                                return input;
                            }
                        });
                    } catch (Exception e) {
                        target.setException(e);
                    }
                }
            }
        });
        return result;
    }

    public Promise<T> onSuccess(Callback<T> callback) {
        // A settled promise calls the callback only if it succeeded; otherwise it drops the
        // callback.
        if (isDone()) {
            if (!isCancelled() && !hasException()) {
                notifyCallbacks(Collections.singletonList(callback));
            }
            return this;
        }
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            scheduleTimeout();
        }
        synchronized (lock) {
            if (!isDone()) {
                successCallbacks.add(callback);
                return this;
            }
        }
        if (!isCancelled() && !hasException()) {
            notifyCallbacks(Collections.singletonList(callback));
        }
        return this;
    }

    public interface Callback<T> {

        public void accept(Promise<T> promise);

    }

    /**
     * Fires for any outcome: success, failure or cancellation.
     */
    public Promise<T> onComplete(Callback<T> callback) {
        if (isDone()) {
            notifyCallbacks(Collections.singletonList(callback));
            return this;
        }
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            scheduleTimeout();
        }
        synchronized (lock) {
            if (!isDone()) {
                alwaysCallbacks.add(callback);
                return this;
            }
        }
        notifyCallbacks(Collections.singletonList(callback));
        return this;
    }

    public boolean setTimeout(long millis) {
        // Only the first positive timeout is accepted. A zero or negative value, or a second call,
        // returns false without changing anything.
        if (timeoutMillis != 0 || millis <= 0) {
            return false;
        }
        this.timeoutMillis = millis;
        scheduleTimeout();
        return true;
    }

    public final void scheduleTimeout() {
        if (startTime > 0 && timeoutMillis > 0) {
            long time = System.currentTimeMillis() - startTime;
            // With timeoutMillis 5000 and 1200 ms elapsed, the timer is posted with a delay of
            // 3800 ms. With 6000 ms elapsed, it runs at once on the pool. Nothing is scheduled
            // while startTime is zero.
            if (time < timeoutMillis) {
                TaskExecutor.getInstance().postDelayed(timeoutTask, timeoutMillis - time);
            } else {
                TaskExecutor.getInstance().execute(timeoutTask);
            }
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return cancelInternal();
    }

    /**
     * Blocks until settled; a cancelled promise throws CancellationException.
     */
    @Override
    public T get() throws InterruptedException, ExecutionException {
        // Lock-free fast path for a promise that already succeeded.
        if (isDone() && !hasException() && !isCancelled()) {
            return value;
        }
        synchronized (lock) {
            if (hasException()) {
                throw new ExecutionException(getException());
            }
            if (isDone() && !isCancelled()) {
                return value;
            }
            // The loop repeats on spurious wakeups; the setters call notifyAll after setting done.
            while (!isDone()) {
                lock.wait();
            }
        }
        if (isCancelled()) {
            throw new CancellationException();
        }
        if (hasException()) {
            throw new ExecutionException(getException());
        }
        return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (isDone() && !hasException() && !isCancelled()) {
            return value;
        }
        synchronized (lock) {
            if (hasException()) {
                throw new ExecutionException(getException());
            }
            if (isDone() && !isCancelled()) {
                return value;
            }
            // Waits out what is left of the timeout; a zero timeout does not wait.
            long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
            // With a 2 s timeout, the deadline is now plus 2000 ms. If a wake at 1500 ms finds the
            // promise unsettled, left is 500 and it waits again.
            for (long left = unit.toMillis(timeout); !isDone() && left > 0; left = deadline - System.currentTimeMillis()) {
                lock.wait(left);
            }
        }
        // Reached when the remaining time ran out before the promise settled.
        if (!isDone()) {
            throw new TimeoutException("Wait timeout");
        }
        if (isCancelled()) {
            throw new CancellationException();
        }
        if (hasException()) {
            throw new ExecutionException(getException());
        }
        return value;
    }

    /**
     * Exceptions thrown by transform settle the target promise with that exception.
     */
    public <O> void pipeTo(Promise<O> promise, final Function<O, T> transform) {
        onComplete(new Callback<T>() {
            @Override
            public void accept(Promise<T> source) {
                if (source.hasException()) {
                    promise.setException(source.getException());
                } else if (source.isCancelled()) {
                    promise.cancelInternal();
                } else {
                    try {
                        promise.setResult(transform.apply(source.getResult()));
                    } catch (Exception e) {
                        promise.setException(e);
                    }
                }
            }
        });
    }

    public boolean setResult(T value) {
        if (isDone()) {
            return false;
        }
        // Drops the pending timer post, which is no longer needed once the promise is settled.
        cancelTimeout();
        List<Callback<T>> successCallbacks;
        List<Callback<T>> alwaysCallbacks;
        synchronized (lock) {
            if (isDone()) {
                return false;
            }
            this.value = value;
            done = true;
            // Copies are taken under the lock so callbacks run outside it and the fields can be
            // cleared.
            successCallbacks = new ArrayList<>(this.successCallbacks);
            alwaysCallbacks = new ArrayList<>(this.alwaysCallbacks);
            lock.notifyAll();
        }
        // Later registrations see done and are notified directly, so the cleared lists are never
        // needed again.
        clearCallbacks();
        notifyCallbacks(successCallbacks);
        notifyCallbacks(alwaysCallbacks);
        return true;
    }

    public final void clearCallbacks() {
        successCallbacks.clear();
        failureCallbacks.clear();
        cancelCallbacks.clear();
        alwaysCallbacks.clear();
    }

    public boolean setException(Exception exception) {
        // A null exception returns false and leaves the promise unsettled.
        if (!isDone() && exception != null) {
            cancelTimeout();
            List<Callback<T>> failureCallbacks;
            List<Callback<T>> alwaysCallbacks;
            synchronized (lock) {
                if (isDone()) {
                    return false;
                }
                this.exception = exception;
                done = true;
                failureCallbacks = new ArrayList<>(this.failureCallbacks);
                alwaysCallbacks = new ArrayList<>(this.alwaysCallbacks);
                lock.notifyAll();
            }
            clearCallbacks();
            notifyCallbacks(failureCallbacks);
            notifyCallbacks(alwaysCallbacks);
            return true;
        }
        return false;
    }

    public boolean cancelInternal() {
        if (isDone()) {
            return false;
        }
        cancelTimeout();
        List<Callback<T>> callbacks;
        List<Callback<T>> alwaysCallbacks;
        synchronized (lock) {
            if (isDone())
                return false;
            cancelled = true;
            // A cancelled promise has no exception, so get throws CancellationException for it.
            done = true;
            callbacks = new ArrayList<>(cancelCallbacks);
            alwaysCallbacks = new ArrayList<>(this.alwaysCallbacks);
            lock.notifyAll();
        }
        clearCallbacks();
        notifyCallbacks(callbacks);
        notifyCallbacks(alwaysCallbacks);
        return true;
    }

    public boolean hasException() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Callbacks always run on the main thread and after the current call returns, even when the
     * promise is settled on the main thread.
     */
    public final void notifyCallbacks(final List<Callback<T>> callbacks) {
        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (Callback<T> callback : callbacks) {
                    callback.accept(Promise.this);
                }
            }
        });
    }

    public boolean isSuccess() {
        return isDone() && !isCancelled() && !hasException();
    }

    public T getResult() {
        return value;
    }

    public interface Function<R, T> {
        R apply(T t);
    }

}
