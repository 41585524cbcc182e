// Stand-in for the deep-link attribution SDK (its published SDK needs packages not served here):
// a session answers on the main thread with the opening link's query parameters as a JSONObject,
// an empty object when there is no link, and an error when the SDK was not started first.
package d.a.b;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class b_2 {
    public static b_2 instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean started;

    /** Starts the SDK. */
    public static b_2 a(Context context) {
        u().started = true;
        return instance;
    }

    /** The SDK's instance. */
    public static synchronized b_2 u() {
        if (instance == null) {
            instance = new b_2();
        }
        return instance;
    }

    /** Opens a session for the link that opened the activity. */
    public void a(final g listener, final Uri uri, Activity activity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    listener.a(null, new d_2("The SDK was not started"));
                    return;
                }
                JSONObject params = new JSONObject();
                try {
                    // Only the link's own query parameters are given; the real SDK answers from
                    // its service.
                    if (uri != null && uri.isHierarchical()) {
                        for (String name : uri.getQueryParameterNames()) {
                            params.put(name, uri.getQueryParameter(name));
                        }
                    }
                } catch (JSONException e) {
                    listener.a(null, new d_2(e.getMessage()));
                    return;
                }
                listener.a(params, null);
            }
        });
    }

    public interface g {
        void a(JSONObject params, d_2 error);
    }
}
