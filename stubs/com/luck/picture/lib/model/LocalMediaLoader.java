// Replacement for the local media picker's loader (the picker is not served here): queries the
// device's MediaStore videos off the main thread, keeps those within the duration bounds (0 for no
// bound), groups them into folders by parent directory and delivers the folders on the main thread.
package com.luck.picture.lib.model;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.entity.LocalMediaFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In this stub the type and isGif arguments are ignored and only MediaStore videos are ever
 * queried, unlike the picker's real loader, which chooses images, videos, audio or all media by
 * type and uses isGif to decide whether gifs are included.
 */
public class LocalMediaLoader {
    private final Activity activity;
    private final long videoMaxDuration;
    private final long videoMinDuration;

    public LocalMediaLoader(Activity activity, int type, boolean isGif, long videoMaxDuration, long videoMinDuration) {
        this.activity = activity;
        this.videoMaxDuration = videoMaxDuration;
        this.videoMinDuration = videoMinDuration;
    }

    public void loadAllMedia(final LocalMediaLoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<LocalMediaFolder> folders = queryFolders();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.loadComplete(folders);
                    }
                });
            }
        }).start();
    }

    private List<LocalMediaFolder> queryFolders() {
        Map<String, LocalMediaFolder> folders = new LinkedHashMap<>();
        String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.MIME_TYPE};
        Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return new ArrayList<>();
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                long duration = cursor.getLong(1);
                if ((videoMaxDuration > 0 && duration > videoMaxDuration)
                        || (videoMinDuration > 0 && duration < videoMinDuration)) {
                    continue;
                }
                String dir = new File(path).getParent();
                LocalMediaFolder folder = folders.get(dir);
                if (folder == null) {
                    folder = new LocalMediaFolder(dir);
                    folders.put(dir, folder);
                }
                folder.getImages().add(new LocalMedia(path, duration, cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return new ArrayList<>(folders.values());
    }

    public interface LocalMediaLoadListener {
        void loadComplete(List<LocalMediaFolder> folders);
    }
}
