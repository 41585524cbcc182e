/*
 * Lets the user preview, configure and save one audio resource as a ringtone, using the path,
 * type, title and duration passed by openRingtoneMake. For type 2, a background task copies the
 * source's audio track into an .aac file in a Ringtone folder on external storage and repoints the
 * shared record at that file. It then sets the extracted flag. Save waits on that flag and copies
 * the result into the ringtone list folder, while play and the settings dialog work on the same
 * record. The shared player follows pause, resume and destroy.
 */
package com.gardaro.moco.business.ringtone;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.activity.ActivityStack;
import app.dialog.ToastHelper;
import app.host.HostActivity;
import app.model.Ringtone;
import app.ringtone.RingtoneDialog;
import app.ringtone.RingtonePlayer;
import app.task.TaskExecutor;

import com.gardaro.moco.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class RingtoneMakeActivity extends HostActivity {

    public TextView titleView;
    public TextView durationView;
    public ImageView playView;

    public int type;
    public long duration;
    public String sourcePath;
    public String outputPath;
    /**
     * Written by the extraction thread and read on the UI thread by saveAsRingtone, hence
     * volatile.
     */
    public volatile boolean extracted;
    public String resourceTitle;
    public Ringtone ringtone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_make);
        setTitle(R.string.ringtone_make_001);

        // intent
        sourcePath = getIntent().getStringExtra("path");
        // A missing type reads as -1, and any type other than 2 keeps the record pointing at the
        // source path as given.
        type = getIntent().getIntExtra("type", -1);
        resourceTitle = getIntent().getStringExtra("resourceTitle");
        duration = getIntent().getLongExtra("duration", 0);

        // view & data
        ringtone = new Ringtone();
        ringtone.setTitle(resourceTitle);
        ringtone.setPath(sourcePath);
        titleView = (TextView) findViewById(R.id.activity_ringtone_make_title);
        durationView = (TextView) findViewById(R.id.activity_ringtone_make_duration);
        playView = (ImageView) findViewById(R.id.activity_ringtone_make_play);
        titleView.setText(resourceTitle);
        durationView.setText(formatDuration(duration));
        // click listener
        findViewById(R.id.activity_ringtone_make_setting).setOnClickListener(this);
        findViewById(R.id.activity_ringtone_make_save).setOnClickListener(this);
        findViewById(R.id.activity_ringtone_make_play).setOnClickListener(this);

        // type 2: the audio track is extracted into an .aac file first
        if (type == 2) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The base name of the title, without its last extension, becomes both the
                    // output file name and the record title.
                    String resourceName = resourceTitle.substring(0, resourceTitle.lastIndexOf("."));
                    String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Ringtone";
                    File file = new File(root);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // The output goes to a Ringtone folder directly under external storage, not
                    // the app folder used by the ringtone list; saving copies it across later.
                    outputPath = root + "/" + resourceName + ".aac";
                    ringtone.setPath(outputPath);
                    ringtone.setTitle(resourceName);

                    // Runs on the executor thread, so the copy does not block the UI; the flag
                    // below is set only after it returns.
                    extractAudioTrack();
                    extracted = true;
                }
            });
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RingtonePlayer.getInstance().stop();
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

    public String formatDuration(long duration) {
        // Rounded to whole seconds first, so 59600 ms gives "01:00".
        duration = Math.round(duration / 1000.0) * 1000;
        // Example: 125400 ms rounds to 125000, giving 2 minutes with 5000 ms left, so "02:05";
        // minutes past 99 print all their digits.
        long minutes = duration / (60 * 1000);
        long remainseconds = Math.round(((float)(duration % (60 * 1000))) / 1000);

        String format = "";
        if (minutes < 10) {
            format += "0";
        }
        format += (minutes + ":");
        if (remainseconds < 10) {
            format += "0";
        }
        format += remainseconds;
        return format;
    }

    public final void extractAudioTrack() {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(sourcePath);
            int trackCount = extractor.getTrackCount();
            int audioTrackIndex = -1;
            // When several audio tracks exist, the loop keeps overwriting the index, so the last
            // one is used.
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                }
            }
            // Without an audio track, a message is shown and nothing is written; the muxer is
            // never created, so finally only releases the extractor.
            if (audioTrackIndex == -1) {
                ToastHelper.showMessage("not find audio track");
                return;
            }
            extractor.selectTrack(audioTrackIndex);
            MediaFormat format = extractor.getTrackFormat(audioTrackIndex);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The muxer takes the compressed track format as it is, with no re-encoding, and the
            // track has to be added before start.
            int writeTrackIndex = muxer.addTrack(format);
            muxer.start();
            // A 1 MiB buffer holds one sample at a time; each read overwrites it from offset 0.
            ByteBuffer inputBuffer = ByteBuffer.allocate(1048576);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // The next reads measure the gap between two consecutive sample timestamps; a first
            // sample flagged as sync is skipped before measuring.
            extractor.readSampleData(inputBuffer, 0);
            if (extractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
                extractor.advance();
            }
            extractor.readSampleData(inputBuffer, 0);
            long firstPts = extractor.getSampleTime();
            extractor.advance();
            extractor.readSampleData(inputBuffer, 0);
            long secondPts = extractor.getSampleTime();
            extractor.advance();
            // For example, samples at 23219 and 46438 µs give an interval of 23219 µs, used as a
            // fixed step for every output timestamp.
            long sampleInterval = Math.abs(firstPts - secondPts);
            extractor.unselectTrack(audioTrackIndex);
            extractor.selectTrack(audioTrackIndex);
            while (true) {
                int chunkSize = extractor.readSampleData(inputBuffer, 0);
                if (chunkSize >= 0) {
                    bufferInfo.size = chunkSize;
                    bufferInfo.flags = extractor.getSampleFlags();
                    bufferInfo.offset = 0;
                    // presentationTimeUs starts at 0 in a new BufferInfo and grows by one interval
                    // before each write, so the nth sample is stamped at n intervals instead of
                    // its source timestamp.
                    bufferInfo.presentationTimeUs += sampleInterval;
                    muxer.writeSampleData(writeTrackIndex, inputBuffer, bufferInfo);
                    extractor.advance();
                } else {
                    ToastHelper.showResourceMessage(R.string.ringtone_make_001);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            ToastHelper.showResourceMessage(R.string.ringtone_make_006);
        } finally {
            extractor.release();
            // stop and release run only when the muxer was created; the extractor is released in
            // every case.
            if (muxer != null) {
                muxer.stop();
                muxer.release();
            }
        }
    }

    public final void saveAsRingtone() {
        // Nothing is saved until the extraction has finished writing outputPath.
        if (outputPath == null || !extracted) {
            return;
        }
        // The saved copy is named after the resource base name plus .aac, inside the ringtone list
        // folder.
        String resourceName = resourceTitle.substring(0, resourceTitle.lastIndexOf("."));
        RingtoneListActivity.saveRingtone(outputPath, resourceName + ".aac");
    }

    @Override
    public void onClickView(View view) {
        super.onClickView(view);
        // The save, settings and play views registered this activity as their listener in
        // onCreate, so their clicks arrive here by id.
        switch (view.getId()) {
            case R.id.activity_ringtone_make_save:
                saveAsRingtone();
                break;
            case R.id.activity_ringtone_make_setting:
                RingtoneDialog dialog = new RingtoneDialog();
                // The dialog gets the same record that play uses, so once extraction has run it
                // sees the .aac path and base name.
                dialog.track = ringtone;
                dialog.showIfPossible();
                break;
            case R.id.activity_ringtone_make_play:
                // The playing flag on the record decides whether play acts as stop or start.
                if (ringtone.playing) {
                    playView.setImageResource(R.mipmap.icon_ringtone_make_002);
                    RingtonePlayer.getInstance().stop();
                } else {
                    playView.setImageResource(R.mipmap.icon_ringtone_make_004);
                    RingtonePlayer.getInstance().play(ringtone);
                }
                break;
            default:
                break;
        }
    }

    public static void openRingtoneMake(String path, int type, String resourceTitle, long duration, long size) {
        // The extra keys must match those read in onCreate; the activity is started through the
        // activity stack by the name string given.
        Intent intent = new Intent();
        intent.putExtra("path", path);
        intent.putExtra("type", type);
        intent.putExtra("resourceTitle", resourceTitle);
        intent.putExtra("duration", duration);
        intent.putExtra("size", size);
        ActivityStack.getInstance().startActivityWithIntent(".business.ringtone.RingtoneMake", intent);
    }

}
