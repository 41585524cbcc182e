package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import com.gardaro.moco.app.MApplication;

import java.io.File;

public class RingtoneUtils {

    /**
     * Puts the file in the media store as a ringtone, notification or alarm (by RingtoneManager
     * type) and makes it the default for that type.
     *
     * @return 0 set, 1 the file does not exist, 2 not an audio file type, 3 the app may not write
     * system settings
     */
    public static int setRingtone(String path, int type, String title) {
        File file = new File(path);
        if (!file.exists()) {
            return 1;
        }
        // The type comes from the file extension only, so audio without a known extension returns
        // 2.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
        if (mimeType == null || !mimeType.startsWith("audio/")) {
            return 2;
        }
        Context context = MApplication.getInstance();
        // Checked before the insert, so code 3 leaves no media store row behind.
        if (!Settings.System.canWrite(context)) {
            return 3;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Only the flag for the given type is set; a type other than these three leaves all of
        // them false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
        return 0;
    }
}
