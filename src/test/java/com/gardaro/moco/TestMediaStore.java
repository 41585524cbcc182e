/*
 * A ContentProvider registered with Robolectric's resolver under the MediaStore authority. Each
 * query returns the videos added by the test as rows in three fixed columns. Each insert either
 * records its values and returns a uri numbered by insert count, or returns null while refuse is
 * set. Update and delete change nothing and return 0, and getType returns null.
 */
package com.gardaro.moco;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's MediaStore, as an app that targets SDK 28 sees it: it holds the videos a test
 * gives it and takes inserts, or refuses them.
 */
public class TestMediaStore extends ContentProvider {

    /**
     * Each row is path, duration and MIME type, in the column order that query declares.
     */
    public final List<Object[]> videos = new ArrayList<>();
    public final List<ContentValues> inserted = new ArrayList<>();
    public boolean refuse;

    /**
     * This must run before the code under test touches the MediaStore, so that queries and inserts
     * reach this instance.
     */
    public static TestMediaStore install() {
        TestMediaStore store = new TestMediaStore();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        return store;
    }

    public TestMediaStore addVideo(String path, long duration) {
        // The MIME type is always "video/mp4"; the method returns this, so calls can be chained.
        videos.add(new Object[]{path, duration, "video/mp4"});
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri, projection, selection and sort order are all ignored: every query returns every
        // stored row, in the order the rows were added.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.MIME_TYPE});
        for (Object[] video : videos) {
            cursor.addRow(video);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (refuse) {
            return null;
        }
        inserted.add(values);
        // The id is the running count, so the first insert returns the uri with /1 appended and
        // the second with /2. A refused insert records nothing and returns null.
        return ContentUris.withAppendedId(uri, inserted.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
