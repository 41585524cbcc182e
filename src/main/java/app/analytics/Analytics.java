package app.analytics;

import com.orhanobut.logger.Logger;

/**
 * Records the app's events. The analytics service can't be had here: events go to the app's log.
 */
public class Analytics {

    /**
     * The name is an argument, so a % in it is not format.
     */
    public static void logEvent(String name) {
        Logger.i("event: %s", name);
    }
}
