package app.analytics;

/**
 * Records page views through Analytics.
 */
public class PageTracker {

    /**
     * Example: "home" logs "event: page_view: home".
     */
    public static void trackPage(String page) {
        Analytics.logEvent("page_view: " + page);
    }
}
