package app.config;

import app.task.BackgroundTask;
import app.task.TaskExecutor;
import app.util.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote switch that allows media downloads. Its service can't be had here: the switch comes
 * from the settings file the app ships (assets/remote_config.json), read once off the main thread.
 */
public class RemoteConfig {

    /**
     * Null until the file has been read.
     */
    public static Boolean downloadEnabled;

    public interface Callback {
        void onResult(boolean result);
    }

    /**
     * The answer comes on the main thread; a missing or unreadable file answers false.
     */
    public static void check(final Callback callback) {
        // Once read, the value is kept for the process; the file is not read again.
        if (downloadEnabled != null) {
            TaskExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(downloadEnabled);
                }
            });
            return;
        }
        // Calls made before the first read finishes each read the file; all store the same result.
        TaskExecutor.getInstance().executeTask(null, new BackgroundTask<Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void param) {
                String content = FileUtil.readAssetAsString("remote_config.json", "utf-8");
                try {
                    // A missing key reads as false through optBoolean.
                    return content != null && new JSONObject(content).optBoolean("downloadEnabled");
                } catch (JSONException e) {
                    return false;
                }
            }

            @Override
            public void onPostExecute(Boolean result) {
                // Stored on the way back, so later calls take the cached path.
                downloadEnabled = result;
                callback.onResult(result);
            }
        });
    }
}
