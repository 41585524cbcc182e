/*
 * Requests runtime permissions from the top activity and hands the results to a callback later.
 * When all are already granted the callback is posted with the check results; otherwise it is
 * stored in pendingCallbacks under a key built from the permission names, and
 * dispatchPermissionResult, called with the same permissions, removes it and posts it 300 ms
 * later. The map is synchronized on itself.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.gardaro.moco.R;
import com.gardaro.moco.app.MApplication;

import java.util.HashMap;

import app.activity.ActivityStack;
import app.task.TaskExecutor;

/**
 * 管理权限
 */
public class PermissionHelper {

    /**
     * One pending callback exists per key, so a second request for the same set replaces the first
     * callback, which then never fires.
     */
    public static HashMap<String, PermissionCallback> pendingCallbacks = new HashMap<>();

    public static final int REQUEST_PERMISSION_REQUEST_CODE = 99;

    /**
     * 请求权限
     *
     * @return false if there is no activity to request from
     */
    public static boolean requestPermissions(final String[] permissions, final String rationaleTitle,
                                             String rationaleMessage, final PermissionCallback callback) {
        final Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return false;
        }

        boolean granted = true, shouldShowRationale = false;
        Context context = MApplication.getInstance();
        final int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            String p = permissions[i];
            // Checks use the application context, but the rationale check needs the activity; one
            // denied permission wanting a rationale is enough.
            results[i] = PermissionChecker.checkSelfPermission(context, p);
            if (results[i] == PackageManager.PERMISSION_DENIED) {
                granted = false;

                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                    shouldShowRationale = true;
                }
            }
        }

        if (granted) {
            // Even when all are granted, the callback is posted through TaskExecutor rather than
            // called directly.
            TaskExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(permissions, results);
                }
            });
            return true;
        }

        synchronized (pendingCallbacks) {
            // Stored before any dialog or system request appears, so the callback is in place when
            // a result is dispatched.
            pendingCallbacks.put(permissionsKey(permissions), callback);
        }

        // 显示提示dialog
        if (shouldShowRationale && !TextUtils.isEmpty(rationaleMessage)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(rationaleTitle);
            builder.setMessage(rationaleMessage);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSION_REQUEST_CODE);
                }
            });
            builder.show();
        } else {
            // 直接申请权限
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSION_REQUEST_CODE);
        }

        return true;
    }

    /**
     * Hands the results to the callback registered for these permissions, 300 ms later.
     */
    public static void dispatchPermissionResult(final String[] permissions, final int[] results) {
        synchronized (pendingCallbacks) {
            if (pendingCallbacks.size() == 0) {
                return;
            }

            // Removing the entry means each stored callback fires at most once; a result with no
            // stored callback is ignored.
            final PermissionCallback callback = pendingCallbacks.remove(permissionsKey(permissions));
            if (callback == null) {
                return;
            }

            TaskExecutor.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(permissions, results);
                }
            }, 300);
        }
    }

    /**
     * Joins the last dot-separated segment of each non-empty name in order:
     * android.permission.CAMERA then android.permission.READ_CONTACTS give "CAMERAREAD_CONTACTS",
     * so another order gives another key.
     */
    public static String permissionsKey(String[] permissions) {
        if (permissions != null && permissions.length != 0) {
            StringBuilder key = new StringBuilder();
            for (String p : permissions) {
                if (!TextUtils.isEmpty(p)) {
                    String[] segments = p.split("\\.");
                    if (segments.length != 0) {
                        key.append(segments[segments.length - 1]);
                    }
                }
            }
            return key.toString();
        } else {
            return "";
        }
    }

    public interface PermissionCallback {
        /**
         * @param permissions permission list
         * @param results permission check result for each permission
         */
        void onResult(String[] permissions, int[] results);
    }
}
