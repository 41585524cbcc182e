/*
 * Tests the ringtone list. It checks that the three bundled ringtones are copied to storage and
 * listed, and that a tap plays with progress while only one row plays at a time. It covers pausing
 * and resuming with the screen, player and open errors, and setting a ringtone through the dialog.
 * device() runs before each test so every player reports a 2000 ms length and mp3 and aac map to
 * audio types. openList waits for the three items to load, and row lays the list out and returns a
 * bound row. Write-settings permission is switched through the app-op, and TestMediaStore records
 * the inserts made when a ringtone is set.
 */
package com.gardaro.moco.business.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;

import app.model.Ringtone;
import app.ringtone.RingtoneDialog;
import app.ringtone.RingtonePlayer;
import app.ringtone.list.RingtoneListAdapter;

import com.gardaro.moco.AppTestCase;
import com.gardaro.moco.R;
import com.gardaro.moco.TestMediaStore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RingtoneListTest extends AppTestCase {

    /** What a device supplies: the players know each file's length, and audio types are known. */
    @Before
    public void device() {
        // Every data source reports a 2000 ms duration with no preparation delay, so progress
        // reads "/00:02".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Only mp3 and aac get audio types here; an extension with no mapping, such as txt, has no
        // known type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("aac", "audio/aac");
    }

    public static void allowWriteSettings(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // The write-settings app-op is set for this app's uid and package: allowed, or errored
        // when denied.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    public static RingtoneListAdapter.RingtoneViewHolder row(RingtoneListActivity list, int position) {
        RecyclerView recyclerView = list.findViewById(R.id.activity_ringtone_recycler_view);
        // The recycler is laid out on each call so that the row for the position is bound.
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        layOut(recyclerView);
        return (RingtoneListAdapter.RingtoneViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
    }

    public static RingtoneListActivity openList(ActivityController<RingtoneListActivity> controller) {
        RingtoneListActivity list = controller.setup().get();
        // The list loads off the main thread, so settle waits until all three items are in the
        // adapter.
        settle(() -> list.adapter.getItemCount() == 3);
        return list;
    }

    @Test
    public void bundledRingtonesAreCopiedAndListed() {
        RingtoneListActivity list = openList(Robolectric.buildActivity(RingtoneListActivity.class));
        // The ringtone folder in storage must hold exactly the three copied files.
        assertEquals(3, new File(RingtoneListActivity.getStorageRoot() + "/ringtone").list().length);
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            RingtoneListAdapter.RingtoneViewHolder row = row(list, i);
            titles.add(row.normalTitle.getText().toString());
            assertEquals("6.2 KB", row.normalSize.getText().toString());
            assertTrue(row.playingDesc.getText().toString().matches("No\\. \\d+"));
            assertEquals(View.VISIBLE, row.normalContainer.getVisibility());
        }
        // The titles are compared as a set, so the order of the rows does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Morning Bell", "Soft Chime", "Classic Ring")), titles);
    }

    @Test
    public void tapPlaysWithProgress_tapAgainStops_andOneRowPlaysAtATime() {
        RingtoneListActivity list = openList(Robolectric.buildActivity(RingtoneListActivity.class));
        RingtoneListAdapter.RingtoneViewHolder first = row(list, 0);
        first.itemView.performClick();
        settle(() -> RingtonePlayer.getInstance().mediaPlayer.isPlaying());
        // The row is fetched again after play starts, so the checks read the holder bound at
        // position 0 now.
        first = row(list, 0);
        assertEquals(View.VISIBLE, first.playingContainer.getVisibility());
        assertEquals(View.GONE, first.normalContainer.getVisibility());

        idleFor(1000);
        final RingtoneListAdapter.RingtoneViewHolder playing = first;
        // 1000 ms of looper time moves the player to 1 s of its 2 s length, shown as
        // "00:01/00:02".
        settle(() -> "00:01/00:02".equals(playing.playingDuration.getText().toString()));

        // The records are kept before switching, because their flags are checked after the rows
        // are bound again.
        Ringtone firstRecord = list.adapter.items.get(0);
        Ringtone secondRecord = list.adapter.items.get(1);
        row(list, 1).itemView.performClick();
        settle(() -> RingtonePlayer.getInstance().mediaPlayer.isPlaying());
        assertFalse(firstRecord.active);
        assertTrue(secondRecord.active);
        assertEquals(View.VISIBLE, row(list, 0).normalContainer.getVisibility());

        // Tapping the playing row again stops the player and clears that record's playing flag.
        row(list, 1).itemView.performClick();
        settle(() -> true);
        assertFalse(RingtonePlayer.getInstance().mediaPlayer.isPlaying());
        assertFalse(secondRecord.playing);
    }

    @Test
    public void leavingPauses_comingBackResumes_closingStops() {
        ActivityController<RingtoneListActivity> controller = Robolectric.buildActivity(RingtoneListActivity.class);
        RingtoneListActivity list = openList(controller);
        row(list, 0).itemView.performClick();
        settle(() -> RingtonePlayer.getInstance().mediaPlayer.isPlaying());
        // Pausing the screen pauses the player, and resuming starts it again.
        controller.pause();
        assertFalse(RingtonePlayer.getInstance().mediaPlayer.isPlaying());
        controller.resume();
        assertTrue(RingtonePlayer.getInstance().mediaPlayer.isPlaying());
        // Destroying the screen stops the player, clears the row's playing flag and removes the
        // adapter's listener from the player singleton.
        controller.pause().stop().destroy();
        assertFalse(RingtonePlayer.getInstance().mediaPlayer.isPlaying());
        assertFalse(list.adapter.items.get(0).playing);
        assertFalse(RingtonePlayer.getInstance().listeners.contains(list.adapter.playerListener));
    }

    @Test
    public void playerErrorShowsItsToastAndTheRowReturnsToNormal_asDoesAFileThatCantBeOpened() {
        RingtoneListActivity list = openList(Robolectric.buildActivity(RingtoneListActivity.class));
        row(list, 0).itemView.performClick();
        settle(() -> RingtonePlayer.getInstance().mediaPlayer.isPlaying());
        // An error with what = 1 and extra = 0 must show the list's error toast and turn the row
        // back to normal.
        shadowOf(RingtonePlayer.getInstance().mediaPlayer).invokeErrorListener(1, 0);
        settle(() -> true);
        assertEquals(list.getString(R.string.ringtone_list_009), toastText());
        assertEquals(View.VISIBLE, row(list, 0).normalContainer.getVisibility());

        Ringtone broken = list.adapter.items.get(2);
        // Setting this file's path as the data source now throws IOException, so a tap must leave
        // the record neither active nor playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException("unreadable"));
        row(list, 2).itemView.performClick();
        settle(() -> true);
        assertFalse(broken.active);
        assertFalse(broken.playing);
    }

    @Test
    public void settingButtonOpensTheDialog_whichSetsTheRingtoneAndCloses() {
        allowWriteSettings(true);
        // The store is installed before the list opens, so the dialog's insert reaches it.
        TestMediaStore store = TestMediaStore.install();
        RingtoneListActivity list = openList(Robolectric.buildActivity(RingtoneListActivity.class));
        row(list, 0).itemView.findViewById(R.id.item_ringtone_list_normal_setting).performClick();
        settle(() -> fragment(list, RingtoneDialog.class) != null);
        RingtoneDialog dialog = fragment(list, RingtoneDialog.class);
        assertEquals(list.adapter.items.get(0), dialog.track);
        dialog.getView().findViewById(R.id.dialog_ringtone_alarm).performClick();
        settle(() -> fragment(list, RingtoneDialog.class) == null);
        assertEquals(list.getString(R.string.ringtone_setting_001), toastText());
        // Picking alarm sets a default alarm uri and inserts the track's title, with IS_ALARM true
        // and IS_RINGTONE false.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_ALARM));
        ContentValues values = store.inserted.get(0);
        assertEquals(list.adapter.items.get(0).getTitle(), values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void settingWithoutPermission_orAMissingFile_orNotAudio_saysSo() throws Exception {
        RingtoneListActivity list = openList(Robolectric.buildActivity(RingtoneListActivity.class));
        // applyRingtone is called on a dialog that was never shown; it needs only its track and
        // the current activity.
        RingtoneDialog dialog = new RingtoneDialog();
        dialog.track = list.adapter.items.get(0);

        allowWriteSettings(false);
        // Without permission, the dialog shows a toast and opens the write-settings page for this
        // app's package.
        dialog.applyRingtone(RingtoneManager.TYPE_RINGTONE);
        assertEquals(list.getString(R.string.ringtone_setting_002), toastText());
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        assertEquals("package:com.gardaro.moco", page.getDataString());

        allowWriteSettings(true);
        Ringtone missing = new Ringtone();
        missing.setPath(RingtoneListActivity.getStorageRoot() + "/none.mp3");
        dialog.track = missing;
        // A path with no file behind it is refused with "File Not Found".
        dialog.applyRingtone(RingtoneManager.TYPE_RINGTONE);
        assertEquals("File Not Found", toastText());

        File text = new File(RingtoneListActivity.getStorageRoot(), "notes.txt");
        text.createNewFile();
        missing.setPath(text.getPath());
        // The txt file exists but has no audio MIME type, so it is refused with "Unsupported File
        // Type".
        dialog.applyRingtone(RingtoneManager.TYPE_RINGTONE);
        assertEquals("Unsupported File Type", toastText());
    }
}
