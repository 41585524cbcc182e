package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.gardaro.moco.app.MApplication;

import app.activity.ActivityStack;

/**
 * The write-settings permission, which is granted on the system's own page.
 */
public class PermissionUtils {

    public interface Callback {
        void onGranted();
    }

    /**
     * @param openSettings whether to open the system's page for this app when not granted yet
     * @param callback     told when the permission is already granted
     */
    public static void request(boolean openSettings, Callback callback) {
        Context context = MApplication.getInstance();
        if (Settings.System.canWrite(context)) {
            // The callback is called only when the permission is already held; coming back from
            // the settings page does not call it.
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }
        // With openSettings false and no permission, nothing happens.
        if (openSettings) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            ActivityStack stack = ActivityStack.getInstance();
            stack.dispatchIntent(stack.getTopActivity(), intent, -1);
        }
    }
}
