/*
 * Keeps a process-wide list of live activities and starts activities by short class names. The
 * list runs oldest first, so the last entry is the top. BaseActivity's lifecycle feeds it:
 * onCreate pushes, onResume moves the activity to the end, and onDestroy removes it. A launch
 * resolves a name to a class under the package name read from the application at construction,
 * then asks canStartActivity. It then starts from the top activity, or from the application
 * context in a new task when the list is empty.
 */
package app.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gardaro.moco.app.MApplication;

import java.util.LinkedList;

public class ActivityStack
{
    public static ActivityStack instance;
    /**
     * The tail, read with peekLast, is the top of the stack; remove drops only the first
     * occurrence of an activity.
     */
    public final LinkedList<Activity> activities = new LinkedList<>();
    public Activity currentActivity;
    public String packageName;

    public ActivityStack()
    {
        // Reads the package from whatever MApplication.getInstance returns, so the first
        // getInstance call has to come after that application instance exists.
        this.packageName = MApplication.getInstance().getPackageName();
    }

    public static ActivityStack getInstance()
    {
        if (instance == null)
            synchronized (ActivityStack.class)
            {
                if (instance == null)
                    instance = new ActivityStack();
            }
        return instance;
    }

    /**
     * Consulted by launchActivity before dispatch; returning false stops the launch and makes it
     * return false, while here every launch passes.
     */
    public boolean canStartActivity(Activity activity, String name, Intent intent, int requestCode)
    {
        return true;
    }

    public String getPackageName()
    {
        return this.packageName;
    }

    /**
     * Only an activity already in the list is moved: remove returns false for an unknown one, so
     * nothing is appended then.
     */
    public void moveToFront(Activity activity)
    {
        if (this.currentActivity != null)
        {
            if (activity.equals(this.currentActivity))
                this.currentActivity = null;
            activity.finish();
        }
        // Re-append so the activity becomes the top of the stack
        if (this.activities.remove(activity))
            this.activities.add(activity);
    }

    public void onActivityPaused(Activity activity)
    {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    public void onActivityStarted(Activity activity)
    {
    }

    public void onActivityStopped(Activity activity)
    {
    }

    public void onStateChanged(int state, Object data)
    {
    }

    /**
     * savedInstanceState is ignored; appending makes the activity the new top.
     */
    public void pushActivity(Activity activity, Bundle savedInstanceState)
    {
        this.activities.add(activity);
    }

    public void removeActivity(Activity activity)
    {
        this.activities.remove(activity);
    }

    /**
     * Only type "nativea" resolves. A name starting with a dot is relative to the stored package,
     * so package p and ".Main" give "p.MainActivity", while "x.Main" gives "x.MainActivity"; other
     * types return null.
     */
    public String resolveActivityName(Context context, String type, String name)
    {
        String pn = getPackageName();
        if ("nativea".equalsIgnoreCase(type))
        {
            if (name.startsWith("."))
                return pn + name + "Activity";
            return name + "Activity";
        }
        return null;
    }

    public void setPackageName(String pn)
    {
        this.packageName = pn;
    }

    public Activity getTopActivity()
    {
        return this.activities.peekLast();
    }

    public LinkedList<Activity> getActivities()
    {
        // Shallow copy, so callers can count or iterate without touching the shared list.
        return (LinkedList)this.activities.clone();
    }

    public boolean startActivityByName(String type)
    {
        return startActivityWithCode(type, null, -1);
    }

    public boolean startActivityWithIntent(String type, Intent intent)
    {
        return startActivityWithCode(type, intent, -1);
    }

    /**
     * A null intent becomes an empty one, and the class is always resolved as type "nativea"; the
     * convenience starters pass -1, which startActivityForResult treats as a plain start with no
     * result.
     */
    public boolean launchActivity(Activity ac, String type, Intent intent, int requestCode)
    {
        if (intent == null)
            intent = new Intent();
        setComponentName(ac, "nativea", type, intent);
        if (!canStartActivity(ac, null, intent, requestCode))
            return false;
        return dispatchIntent(ac, intent, requestCode);
    }

    public boolean startActivityWithCode(String type, Intent intent, int requestCode)
    {
        // With an empty list the top is null, and dispatchIntent then falls back to the
        // application context.
        return launchActivity(getTopActivity(), type, intent, requestCode);
    }

	/**
	 * Returns true once the start call returns; only ActivityNotFoundException is caught, logged,
	 * reported through onStateChanged, and turned into false.
	 */
	public final boolean dispatchIntent(Activity ac, Intent intent, int requestCode)
	{
		try
		{
			if (ac != null)
			{
				ac.startActivityForResult(intent, requestCode);
				return true;
			}
			else
			{
				// Starting from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, otherwise
				// the platform throws.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MApplication.getInstance().startActivity(intent);
				return true;
			}
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
			onStateChanged(1, null);
		}
		return false;
	}

	/**
	 * Does nothing for a null or empty class name or a null intent; the package is the context's
	 * application package, or the application's when the context is null.
	 */
	public final void setComponentName(Context ac, String type, String clsName, Intent intent)
	{
		if (clsName != null && !"".equals(clsName))
		{
			if (intent != null)
			{
				intent.setClassName(ac != null ? ac.getApplicationContext().
								getPackageName() : MApplication.getInstance().getPackageName(),
						resolveActivityName(ac, type, clsName));
			}
		}
	}
}
