/*
 * Checks the video picker. It lists videos from the fake media store up to a length limit, four to
 * a row, with mm:ss durations and thumbnails loaded through Glide. A tap ticks the cell, opens the
 * ringtone maker with the video's details, and later clears the tick. The cell helper lays out the
 * grid before looking up a holder, because holders exist only for positions that have been laid
 * out.
 */
package com.gardaro.moco.business.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.bumptech.glide.request.Request;
import com.gardaro.moco.AppTestCase;
import com.gardaro.moco.R;
import com.gardaro.moco.TestMediaStore;
import com.gardaro.moco.business.helper.HelperActivity;
import com.gardaro.moco.business.ringtone.RingtoneMakeActivity;

import org.junit.Test;

public class VideoListTest extends AppTestCase {

    public static VideoListActivity.VideoAdapter.VideoViewHolder cell(VideoListActivity videos, int position) {
        RecyclerView grid = videos.findViewById(R.id.activity_video_list_recycler_view);
        // Without a layout pass, findViewHolderForAdapterPosition finds no holder.
        layOut(grid);
        return (VideoListActivity.VideoAdapter.VideoViewHolder) grid.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void shortVideosAreListedInFourColumnsWithDurationsAndThumbnails() {
        // Only the 90000 ms video is left out, so the limit falls above 59000 ms and at or below
        // 90000 ms.
        TestMediaStore.install().addVideo("/sdcard/Movies/beach.mp4", 15000)
                .addVideo("/sdcard/Movies/concert.mp4", 90000)
                .addVideo("/sdcard/DCIM/party.mp4", 59000);
        VideoListActivity videos = start(VideoListActivity.class);
        settle(() -> videos.adapter.getItemCount() == 2);
        RecyclerView grid = videos.findViewById(R.id.activity_video_list_recycler_view);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("/sdcard/Movies/beach.mp4", videos.adapter.items.get(0).getPath());
        assertEquals("00:15", cell(videos, 0).durationText.getText().toString());
        assertEquals("00:59", cell(videos, 1).durationText.getText().toString());
        // Glide keeps its Request as the target view's tag, so a Request there shows that a
        // thumbnail load was started.
        assertTrue(cell(videos, 0).thumbnail.getTag() instanceof Request);
    }

    @Test
    public void tappingAVideoTicksItAndOpensTheMaker() {
        TestMediaStore.install().addVideo("/sdcard/Movies/beach.mp4", 15000);
        VideoListActivity videos = start(VideoListActivity.class);
        settle(() -> videos.adapter.getItemCount() == 1);
        VideoListActivity.VideoAdapter.VideoViewHolder cell = cell(videos, 0);
        cell.itemView.performClick();
        // The tick appears at once on tap.
        assertEquals(View.VISIBLE, cell.selectedIcon.getVisibility());
        // The maker intent is checked only after 500 ms of looper time, and the tick only after a
        // further 500 ms, so both are delayed work posted by the tap.
        idleFor(500);
        Intent maker = shadowOf(videos).getNextStartedActivity();
        assertEquals(RingtoneMakeActivity.class.getName(), maker.getComponent().getClassName());
        // These extras are the same ones RingtoneMakeTest passes when it opens the maker directly.
        assertEquals("/sdcard/Movies/beach.mp4", maker.getStringExtra("path"));
        assertEquals(2, maker.getIntExtra("type", -1));
        assertEquals("beach.mp4", maker.getStringExtra("resourceTitle"));
        assertEquals(15000, maker.getLongExtra("duration", 0));
        idleFor(500);
        assertEquals(View.GONE, cell.selectedIcon.getVisibility());
    }

    @Test
    public void toolbarRightButtonOpensTheHelp() {
        VideoListActivity videos = start(VideoListActivity.class);
        // The toolbar's right button is the help entry. Selecting it starts HelperActivity, which
        // is then opened from that intent to check its title.
        MenuItem help = videos.findRightButton();
        assertTrue(help.isVisible());
        videos.onOptionsItemSelected(help);
        Intent intent = shadowOf(videos).getNextStartedActivity();
        assertEquals(HelperActivity.class.getName(), intent.getComponent().getClassName());
        HelperActivity helper = start(HelperActivity.class, intent);
        assertEquals(helper.getString(R.string.helper_001), helper.getTitle().toString());
    }
}
