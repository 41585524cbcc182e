/*
 * Process-wide singleton that pairs a thread pool (by default 3 core threads, up to 10, 5000 ms
 * keep-alive) with a Handler on the main looper. Promise uses it for timeouts and callback
 * delivery, and TaskQueue uses it for main-thread or fallback dispatch.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    public static volatile TaskExecutor instance;

    /**
     * Double-checked locking; the volatile field makes a fully built instance visible to other
     * threads.
     */
    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public ThreadPoolExecutor pool;

    public Handler handler;

    public synchronized void execute(Runnable runnable){
        pool.execute(runnable);
    }

    public TaskExecutor() {
        this(3,10,5000);
    }

    public TaskExecutor(int poolSize,int maxPoolSize,int keepAlive){
        // Keep-alive values under 100 ms are raised to 100.
        if (keepAlive < 100){
            keepAlive = 100;
        }
        pool = ExecutorFactory.createPool(poolSize,maxPoolSize,keepAlive, TimeUnit.MILLISECONDS);
        handler = new Handler(Looper.getMainLooper());
    }

    public synchronized void post(Runnable runnable){
        handler.post(runnable);
    }

    public synchronized void postDelayed(Runnable runnable, long delay){
        handler.postDelayed(runnable,delay);
    }

    public synchronized void removeCallbacks(Runnable runnable){
        handler.removeCallbacks(runnable);
    }

    public synchronized <Param,Result> void executeTask(Param param, BackgroundTask<Param,Result> task){
        // param is stored before submission, so the pool thread sees it when run calls
        // doInBackground.
        task.param = param;
        pool.execute(task);
    }

}
