/*
 * Shows one wallpaper full screen and saves it to the device gallery, handling both still images
 * and videos. onCreate loads the item's remote image into the placeholder view; for a video item
 * (level 1) it then plays a local copy whose path is kept in the item's summary, or first
 * downloads one through Glide and a background task. The download button saves only for
 * subscribers; others are sent to the subscription screen, and pendingDownload makes onResume
 * retry the save when they return. Saving and automatic download both wait for a positive
 * RemoteConfig check, and videoReady lets onPause and onResume pause and restart playback.
 */
package com.gardaro.moco.business.wallpaper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import app.activity.ActivityStack;
import app.ads.AdManager;
import app.billing.BillingManager2;
import app.config.RemoteConfig;
import app.dialog.ToastHelper;
import app.host.HostActivity;
import app.model.ParcelableItem;
import app.task.BackgroundTask;
import app.task.TaskExecutor;
import app.util.FileUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import com.gardaro.moco.R;
import com.gardaro.moco.app.MApplication;
import com.gardaro.moco.business.subscript.SubscriptActivity;
import com.gardaro.moco.widget.ProgressCircle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 壁纸（图片或视频）全屏预览界面，可保存到相册
 */

public class WallpaperPreviewActivity extends HostActivity {
    /**
     * The item being shown: name holds the remote source URL, summary holds the local video path
     * once known, and level 1 marks a video.
     */
    public ParcelableItem info;
    public VideoView videoView;
    /**
     * 视频播放，覆盖在播放视频前的预览图
     */
    public ImageView imageView;
    /**
     * 加载时显示
     */
    public ProgressBar loadingBar;
    /**
     * Hidden together with progressText at the start of each download; nothing here shows them
     * again.
     */
    public ProgressCircle progressCircle;
    public TextView progressText;

    /**
     * Set once the player is prepared; until then onPause and onResume leave the video view alone.
     */
    public boolean videoReady;

    /**
     * Set when the user is sent to the subscription screen from the download button; the next
     * onResume clears it and calls saveWallpaper.
     */
    public boolean pendingDownload;

    /**
     * 视频下载完成后调用，此处不做处理
     */
    public void onDownloadFinished() {
    }

    /**
     * Acts only when RemoteConfig reports true. A video with a local copy is inserted into the
     * gallery, while a video without one is only downloaded and played, so a second tap is needed
     * to save it. An image is fetched as a bitmap through Glide and written as a JPEG.
     */
    public final void saveWallpaper() {
        RemoteConfig.check(new RemoteConfig.Callback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    if (info.getLevel() == 1) {
                        // A local copy that no longer exists counts as none, as in onCreate.
                        if (TextUtils.isEmpty(info.getSummary()) || !new File(info.getSummary()).exists()) {
                            // Downloads only while the spinner is hidden, so a tap during a load
                            // that shows it does not start a second download.
                            if (loadingBar.getVisibility() == View.GONE) {
                                downloadVideo(info.getName());
                            }
                        } else {
                            saveVideoToGallery();
                        }
                    } else {
                        RequestBuilder<Bitmap> request = Glide.with(WallpaperPreviewActivity.this).asBitmap();
                        request.load(info.getName());
                        request.into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // Names the file from the current time in yyyyMMddHH-mm-ss form
                                // with a .JPEG suffix, so two saves within the same second share a
                                // name and the later one replaces the earlier in saveBitmap.
                                String name = new SimpleDateFormat("yyyyMMddHH-mm-ss").format(new Date());
                                String imgFilePath = name + ".JPEG";
                                saveBitmap(resource, imgFilePath);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.download) {
            // Unsubscribed users go to the subscription screen with fromFunc set, and
            // pendingDownload makes onResume call saveWallpaper when this screen comes back; that
            // call does not check the subscription again.
            if (BillingManager2.getInstance().isSubscribed()) {
                saveWallpaper();
            } else {
                Intent intent = new Intent(this, SubscriptActivity.class);
                intent.putExtra("fromFunc", true);
                startActivity(intent);
                pendingDownload = true;
            }
        } else if (v.getId() == R.id.back) {
            finish();
        }
    }

    /**
     * 初始化视图
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        setLayoutToStatusBar(true);
        setToolbarVisible(false);

        // The item comes from the "info" extra that open sets, and the rest of onCreate
        // dereferences it, so the extra must be present.
        info = (ParcelableItem) getIntent().getParcelableExtra("info");
        videoView = (VideoView) findViewById(R.id.video_view);
        imageView = findViewById(R.id.imageView);
        loadingBar = findViewById(R.id.spin_kit);
        progressCircle = findViewById(R.id.progress);
        progressText = findViewById(R.id.progress_text);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.download).setOnClickListener(this);

        // Both kinds show the remote image first; a video item keeps it as the placeholder. Video
        // items then play the local file if it already exists; otherwise they download it, but only
        // if the RemoteConfig check passes.
        loadingBar.setVisibility(View.VISIBLE);
        RequestBuilder<Drawable> request = Glide.with(WallpaperPreviewActivity.this).load(info.getName());
        request.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                loadingBar.setVisibility(View.GONE);
                ToastHelper.showResourceMessage(R.string.preview_04);
                // Returning false from either callback lets Glide carry on with its normal
                // handling of the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // UI操作线程
                loadingBar.setVisibility(View.GONE);
                return false;
            }
        });
        request.into(imageView);
        if (info.getLevel() == 1) {
            if (!TextUtils.isEmpty(info.getSummary()) && new File(info.getSummary()).exists()) {
                playVideo();
            } else {
                RemoteConfig.check(new RemoteConfig.Callback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            downloadVideo(info.getName());
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // For unsubscribed users, an ad load is requested and then a show is requested as the
        // screen is destroyed; the load result is ignored.
        if (!BillingManager2.getInstance().isSubscribed()) {
            AdManager.getInstance().loadAd(new AdManager.AdListener() {
                @Override
                public void onResult(boolean success) {

                }
            });
            AdManager.getInstance().showAd();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only once the player is prepared, since before that the view has nothing to
        // pause.
        if (videoReady) videoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoReady) {
            // playVideo sets the video URI again, so playback starts over instead of resuming at
            // the paused position.
            playVideo();
        }
        if (pendingDownload) {
            pendingDownload = false;
            saveWallpaper();
        }
    }

    public final String getResourceDir() {
        // Builds a fixed folder under the external storage root and creates it, along with any
        // missing parents, when it is absent.
        String saveDir = Environment.getExternalStorageDirectory().getPath() + "/PlutoResource";
        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return saveDir;
    }

    /**
     * Plays the file at the summary path, so callers must set that path first. The spinner stays
     * visible until the player is prepared or reports an error.
     */
    public final void playVideo() {
        loadingBar.setVisibility(View.VISIBLE);

        Uri uri = Uri.fromFile(new File(info.getSummary()));
        videoView.setVideoURI(uri);
        videoView.requestFocus();       // 初始获得焦点
        videoView.start();              // 开始播放

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Restarting on completion makes the video loop.
                videoView.start();      // 循环播放
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Once the player is prepared, the remote placeholder image and the spinner are
                // hidden, and videoReady enables the pause and resume handling.
                imageView.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                videoReady = true;
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            videoView.setBackgroundColor(Color.TRANSPARENT);
                        }
                        // Returning true marks every info event as handled; the only event acted
                        // on is the first rendered frame, which clears the background.
                        return true;
                    }
                });
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                loadingBar.setVisibility(View.GONE);
                return false;
            }
        });
    }

    /**
     * Registers the downloaded file in the video media table by its path, and reports success or
     * failure by whether insert returned a URI. It then asks the scanner to index the file as
     * well.
     */
    public final void saveVideoToGallery() {
        File videoFile = new File(info.getSummary());
        ContentResolver contentResolver = getContentResolver();
        ContentValues values = buildVideoValues(this, videoFile, System.currentTimeMillis());
        Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        ToastHelper.showResourceMessage(uri == null ? R.string.preview_04 : R.string.preview_05);
        scanFile(videoFile);
    }

    /**
     * Starts the preview from the topmost activity, or from the application object when no
     * activity is on the stack; the item travels as the "info" parcelable extra.
     */
    public static void open(ParcelableItem info) {
        Intent intent = new Intent();
        intent.putExtra("info", info);
        Context topActivity = ActivityStack.getInstance().getTopActivity();
        Context context = topActivity == null ? MApplication.getInstance() : topActivity;
        intent.setClass(context, WallpaperPreviewActivity.class);
        context.startActivity(intent);
    }

    public final void downloadVideo(final String path) {
        progressCircle.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        // Takes the last path segment as the file name, e.g. .../clips/sea.mp4 gives sea.mp4. A
        // segment without a dot, such as .../v/12345, is replaced by the item's count, a dash, the
        // current milliseconds and ".mp4".
        String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());//视频文件名
        if (!fileName.contains("."))
            fileName = info.getCount() + "-" + System.currentTimeMillis() + ".mp4";
        final String destPath = getResourceDir() + "/" + fileName;

        // Glide, bound to the application context rather than this screen, downloads the source
        // into its own cache. The background task then copies that cached file to destPath, so the
        // local copy lives in the resource folder.
        RequestBuilder<File> requestBuilder = Glide.with(MApplication.getInstance()).downloadOnly();
        requestBuilder.load(info.getName());
        final FutureTarget<File> future = requestBuilder.submit();
        TaskExecutor.getInstance().executeTask(null, new BackgroundTask<Void, File>() {
            @Override
            public File doInBackground(Void object) {
                try {
                    // future.get blocks until the download finishes or fails; any failure,
                    // including one during the copy, is printed and yields null.
                    File file = future.get();
                    if (future.isDone() && file.exists()) {
                        FileUtil.copyStreamToFile(new FileInputStream(file), destPath);
                        return new File(destPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(File result) {
                loadingBar.setVisibility(View.GONE);
                if (result != null) {
                    // Only a successful copy records destPath in summary, and saveWallpaper then
                    // goes straight to saveVideoToGallery for this item.
                    info.setSummary(destPath);
                    playVideo();
                    onDownloadFinished();
                } else
                    ToastHelper.showResourceMessage(R.string.preview_04);
            }
        });
    }

    /**
     * Builds the gallery row for a video file: title and display name are the file name, all three
     * date columns get dateTaken, and DATA and SIZE come from the file on disk.
     */
    public ContentValues buildVideoValues(Context context, File file, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.VideoColumns.TITLE, file.getName());
        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, file.getName());
        // Downloaded videos are MP4 files.
        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, dateTaken);
        values.put(MediaStore.Video.VideoColumns.DATE_ADDED, dateTaken);
        values.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.VideoColumns.SIZE, file.length());
        return values;
    }

    /**
     * 保存文件到指定路径
     */
    public final void saveBitmap(Bitmap bmp, String imgFilePath) {
        // Writes under DCIM at the external storage root, or under DCIM/Camera on devices whose
        // brand, lower-cased, matches one fixed name.
        File extr = Environment.getExternalStorageDirectory();
        File f = new File(extr.getPath() + "/DCIM/" + imgFilePath);
        if (Build.BRAND.toLowerCase().equals("xiaomi")) {
            f = new File(extr.getPath() + "/DCIM/" + "Camera/" + imgFilePath);
        }
        // An existing file with the same name is deleted first, so a save within the same second
        // overwrites the earlier one.
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            // Compresses as a JPEG at the maximum quality of 100; the gallery row and the success
            // or failure message follow only when compression succeeds.
            if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                out.flush();
                out.close();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                Uri domUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (domUri == null) {
                    ToastHelper.showResourceMessage(R.string.preview_04);
                } else {
                    ToastHelper.showResourceMessage(R.string.preview_05);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ToastHelper.showResourceMessage(R.string.preview_04);
        } catch (IOException e) {
            e.printStackTrace();
            ToastHelper.showResourceMessage(R.string.preview_04);
        }
        // The scan is requested even when writing failed.
        scanFile(f);
    }

    public final void scanFile(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(uri);
                            sendBroadcast(intent);
                        }
                    });
        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
        }
    }
}
