package app.task;

import android.os.Looper;

public abstract class BackgroundTask<Param,Result> extends Task implements Runnable {

    public Param param;

    public Result result;

    public abstract Result doInBackground(Param param);

    public abstract void onPostExecute(Result result);

    /**
     * Always reports false so a queue waits for notifyFinished, which fires only after
     * onPostExecute has run on the main thread.
     */
    @Override
    public boolean runTask() {
        run();
        return false;
    }

    // Does the work off the main thread, then posts itself back to deliver the result on the main thread.
    @Override
    public final void run() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            result = doInBackground(param);
            TaskExecutor.getInstance().post(this);
        } else {
            onPostExecute(result);
            notifyFinished();
        }
    }
}
