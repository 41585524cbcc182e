/*
 * Process-wide preferences holder, created once by init. The constructor opens a private
 * SharedPreferences file named after the package with a ".db" suffix and reads its "data" string.
 * When that string is absent or empty it calls resetData; otherwise it parses the string as JSON.
 * It then calls ensureLoaded, which calls commitData.
 */
package app.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefsStore {

    public static PrefsStore instance;

    public SharedPreferences prefs;

    public static class PrefsEntry {

    }

    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + ".db", Context.MODE_PRIVATE);
        String content = prefs.getString("data", null);
        try {
            if (TextUtils.isEmpty(content)) {
                resetData();
            } else {
                // The parsed object is discarded; a JSONException is only printed.
                new JSONObject(content);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ensureLoaded(); // 初始化首次加载
    }

    public final void resetData() {

    }

    public final void commitData() {

    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }
    }


    public final void ensureLoaded() {

        commitData();
    }
}
