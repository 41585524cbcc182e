/*
 * Drives the ringtone maker against a fake video at a fixed path. Each test registers extractor
 * tracks for that path first, then opens the maker with the same extras the video list sends, and
 * waits with settle for the asynchronous extraction to show its toast. The first test follows a
 * successful extraction through play, stop, save, the setting dialog and the ringtone list. The
 * second covers a video with no audio track and an output folder that a plain file blocks.
 */
package com.gardaro.moco.business.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;

import app.ringtone.RingtoneDialog;
import app.ringtone.RingtonePlayer;

import com.gardaro.moco.AppTestCase;
import com.gardaro.moco.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RingtoneMakeTest extends AppTestCase {

    /**
     * Used both as the intent's "path" extra and as the extractor's data-source key, so the two
     * always match.
     */
    public static final String VIDEO = "/sdcard/Movies/beach.mp4";

    @Before
    public void device() {
        // Every media player reports a 15000 ms duration with no preparation delay, which agrees
        // with the "duration" extra and the "00:15" label.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
    }

    /**
     * Each call appends one track of the given MIME type to the fake file, with eight bytes as all
     * of its sample data.
     */
    public static void addTrack(String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(VIDEO), format, new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
    }

    public static RingtoneMakeActivity open() {
        Intent intent = new Intent().putExtra("path", VIDEO).putExtra("type", 2)
                .putExtra("resourceTitle", "beach.mp4").putExtra("duration", 15000L);
        return start(RingtoneMakeActivity.class, intent);
    }

    /**
     * Gives the mipmap resource the play button's drawable was built from, so the playing and
     * stopped icons can be told apart.
     */
    public static int icon(RingtoneMakeActivity maker) {
        return shadowOf(maker.playView.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void extractsTheSound_playsAndStops_savesIntoTheList_andOpensTheSettingDialog() {
        addTrack("video/avc");
        addTrack("audio/mp4a-latm");
        RingtoneMakeActivity maker = open();
        assertEquals("beach.mp4", maker.titleView.getText().toString());
        assertEquals("00:15", maker.durationView.getText().toString());
        // Extraction finishes off the main thread, so the output file is only checked once its
        // success toast has appeared.
        settle(() -> maker.getString(R.string.ringtone_make_001).equals(toastText()));
        File output = new File(Environment.getExternalStorageDirectory(), "Ringtone/beach.aac");
        assertEquals(output.getAbsolutePath(), maker.outputPath);
        // Robolectric's extractor hands the whole track over in one read, which the copy skips.
        assertTrue(output.exists());

        maker.playView.performClick();
        // Playback starts asynchronously, so the test waits for it; the player's current track
        // must be the extracted file.
        settle(() -> RingtonePlayer.getInstance().mediaPlayer.isPlaying());
        assertEquals(R.mipmap.icon_ringtone_make_004, icon(maker));
        assertEquals(output.getAbsolutePath(), RingtonePlayer.getInstance().getCurrentTrack().getPath());
        waitOutRepeatClick();
        maker.playView.performClick();
        assertFalse(RingtonePlayer.getInstance().mediaPlayer.isPlaying());
        assertEquals(R.mipmap.icon_ringtone_make_002, icon(maker));

        waitOutRepeatClick();
        maker.findViewById(R.id.activity_ringtone_make_save).performClick();
        assertEquals(maker.getString(R.string.ringtone_make_005), toastText());

        waitOutRepeatClick();
        maker.findViewById(R.id.activity_ringtone_make_setting).performClick();
        settle(() -> fragment(maker, RingtoneDialog.class) != null);
        assertEquals(maker.ringtone, fragment(maker, RingtoneDialog.class).track);

        RingtoneListActivity list = start(RingtoneListActivity.class);
        // The new ringtone is listed under the video's base name without the .aac extension.
        settle(() -> list.adapter.getItemCount() == 4);
        assertTrue(list.adapter.items.stream().anyMatch(ringtone -> "beach".equals(ringtone.getTitle())));
    }

    @Test
    public void aVideoWithoutSound_orAnOutputThatCantBeWritten_saysSo() throws Exception {
        addTrack("video/avc");
        RingtoneMakeActivity maker = open();
        // With only a video track, the maker reports that it found no audio track.
        settle(() -> "not find audio track".equals(toastText()));

        addTrack("audio/mp4a-latm");
        // A plain file named Ringtone takes the output folder's place, so the write fails and the
        // maker reports ringtone_make_006. This second open sees both tracks.
        new File(Environment.getExternalStorageDirectory(), "Ringtone").delete();
        new File(Environment.getExternalStorageDirectory(), "Ringtone").createNewFile();
        RingtoneMakeActivity blocked = open();
        settle(() -> blocked.getString(R.string.ringtone_make_006).equals(toastText()));
    }
}
