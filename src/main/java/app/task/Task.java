/*
 * Base for work that a TaskQueue runs; notifyFinished reports completion to the owning queue
 * through the weak reference and key.
 */
package app.task;

import java.lang.ref.WeakReference;

public abstract class Task {

    public WeakReference<TaskQueue> queueRef;

    public String key;

    public abstract boolean runTask();

    public final void notifyFinished(){
        if (queueRef != null && key != null){
            TaskQueue queue = queueRef.get();
            if (queue != null){
                queue.finish(key);
            }
        }
    }

}
