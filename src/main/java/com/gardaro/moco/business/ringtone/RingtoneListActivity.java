/*
 * Lists the ringtone files kept in a folder on external storage, under a large banner ad. On
 * creation, a background task makes the folder, copies the bundled asset ringtones into it, scans
 * it, and hands the records to the list adapter when it completes. The shared ringtone player is
 * paused and resumed with the screen and stopped on destroy, when the adapter's listener is also
 * detached. saveRingtone is static so the make screen can copy a finished file into the same
 * folder.
 */
package com.gardaro.moco.business.ringtone;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.ads.AdConfig;
import app.dialog.ToastHelper;
import app.host.HostActivity;
import app.model.Ringtone;
import app.ringtone.RingtonePlayer;
import app.ringtone.list.RingtoneListAdapter;
import app.task.BackgroundTask;
import app.task.TaskExecutor;
import app.util.DensityUtil;
import app.util.DirUtil;
import app.util.FileUtil;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.gardaro.moco.R;
import com.gardaro.moco.app.MApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RingtoneListActivity extends HostActivity {

    /**
     * Kept as a field so onDestroy can reach its player listener after the list is built.
     */
    public RingtoneListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_list);
        setTitle(R.string.ringtone_list_001);

        FrameLayout adContainer = (FrameLayout) findViewById(R.id.activity_ringtone_ad);
        AdView adView = new AdView(this);
        adView.setAdUnitId(AdConfig.getBannerAdUnitId());
        adView.setAdSize(AdSize.LARGE_BANNER);
        adContainer.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.activity_ringtone_recycler_view);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration(){
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every item, the first included, gets a 10 dp gap above it; only the top edge is
                // set.
                outRect.top = DensityUtil.dpToPx(10.0F);
            }
        });
        adapter = new RingtoneListAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Folder creation must finish before the scan, so both run in order inside the same
        // background call, and the list reaches the adapter only in onPostExecute.
        TaskExecutor.getInstance().executeTask(null, new BackgroundTask<Void, List<Ringtone>>() {
            @Override
            public List<Ringtone> doInBackground(Void param) {
                createRingtoneFolder();
                return scanRingtones();
            }

            @Override
            public void onPostExecute(List<Ringtone> ringtones) {
                adapter.setItems(ringtones);
            }
        });

    }

    public static String getStorageRoot() {
        // The list, the folder creation and saveRingtone all build the ringtone folder path from
        // this root, the external storage directory plus the app name string, so they stay in
        // step.
        return Environment.getExternalStorageDirectory() + "/" + MApplication.getInstance().getString(R.string.app_name);
    }

    /**
     * 创建资源存储文件夹并复制asset资源到该路径
     */
    public final void createRingtoneFolder() {
        String root = getStorageRoot() + "/ringtone";
        File file = new File(root);
        // mkdirs also creates a missing app root folder; the asset copy runs on every call,
        // whether or not the folder was new.
        if (!file.exists()) {
            file.mkdirs();
        }
        FileUtil.copyAssetTree("ringtone", root);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RingtonePlayer.getInstance().stop();
        RingtonePlayer.getInstance().removeListener(adapter.playerListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        RingtonePlayer.getInstance().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        RingtonePlayer.getInstance().resume();
    }

    public final List<Ringtone> scanRingtones() {
        List<Ringtone> ringtones = new ArrayList<>();
        String ringtoneFolder = getStorageRoot() + "/ringtone";
        File[] files = new File(ringtoneFolder).listFiles();
        // listFiles returns null if the folder is missing or unreadable, and the loop then throws;
        // createRingtoneFolder runs first for that reason.
        for(File file : files) {
            // Subfolders are skipped; each regular file becomes one record.
            if (file.isFile()) {
                String filename = file.getName();
                // Only the last extension is dropped, so bell.tone.mp3 gives the title bell.tone.
                String title = filename.substring(0, filename.lastIndexOf("."));
                Ringtone ringtone = new Ringtone();
                ringtone.setTitle(title);
                ringtone.setPath(file.getAbsolutePath());
                // A random value from 0 to 99999 is stored as the number of each record.
                ringtone.setNumber((int) (Math.random() * 100000));
                ringtone.setSize(FileUtil.getTotalSize(file));
                // A short-lived player is prepared only to read the duration and is released in
                // finally whether or not prepare succeeds; a file that fails to open is still
                // listed, without a duration.
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(file.getAbsolutePath());
                    mediaPlayer.prepare();
                    ringtone.ignoreTime(mediaPlayer.getDuration());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    mediaPlayer.release();
                }
                ringtones.add(ringtone);
            }
        }
        return ringtones;
    }

    public static void saveRingtone(String ringtone, String name) {
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(ringtone);
            // Copies the file into the ringtone folder under the given name, made first when the
            // list has never been opened; the success toast shows only after the copy returns
            // without an error.
            DirUtil.ensureDirExists(getStorageRoot() + "/ringtone");
            FileUtil.copyStreamToFile(inputStream, getStorageRoot() + "/ringtone/" + name);
            ToastHelper.showResourceMessage(R.string.ringtone_make_005);
        }  catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
