/*
 * Answers questions about the running device: this process's name, the default display size, and
 * two cached manufacturer checks, one reading a system property through a getprop shell command
 * and one comparing Build.MANUFACTURER. Each flag is null until first asked, then holds the answer
 * for the rest of the process; being public, a value set from outside replaces the check.
 */
package app.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import com.gardaro.moco.app.MApplication;

import java.io.IOException;
import java.util.List;

public class DeviceUtil {

    // MIUI? true 是，false 否
    public static Boolean miuiFlag;
    // 魅族? true 是，false 否
    public static Boolean meizuFlag;

    public static String getProcessName() {
        Context context = MApplication.getInstance();
        List<RunningAppProcessInfo> runningApps = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningAppProcesses();
        int pid = android.os.Process.myPid();
        // Matches by pid against the running app processes; when none matches, the empty string is
        // returned, not null.
        for (RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return "";
    }

    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) MApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) MApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    public static boolean isMiui() {
        if (miuiFlag == null) {
            final String version = getSystemProperty("ro.miui.ui.version.name");
            // Output of only a newline, or empty or null output from a failed command, counts as
            // unset; anything else sets the flag to true.
            if (TextUtils.isEmpty(version) || "\n".equals(version)) {
                miuiFlag = false;
            } else {
                miuiFlag = true;
            }
        }
        return miuiFlag;
    }

    public static boolean isMeizu() {
        if (meizuFlag == null) {
            meizuFlag = "Meizu".equalsIgnoreCase(Build.MANUFACTURER);
        }
        return meizuFlag;
    }

    public static String getSystemProperty(String key) {
        String ret = null;
        try {
            // An empty key runs getprop with no argument, which lists every property.
            String cmd = TextUtils.isEmpty(key) ? "getprop" : "getprop " + key;
            // The process is ended once its output is read; the output keeps its trailing newline.
            Process process = Runtime.getRuntime().exec(cmd);
            ret = IoUtil.readString(process.getInputStream());
            process.destroy();
        } catch (IOException e) {
            // ignored
        }
        return ret;
    }
}
