/*
 * Covers the wallpaper list and its preview. list(resource) opens the list for images (0) or
 * videos (1). item builds a ParcelableItem with an asset URL as name and a level, 1 for video and
 * 0 for image, and preview runs the preview through to resume. A video preview downloads the asset
 * to external storage and records the local path as the item's summary, which later previews and
 * saves reuse. RemoteConfig.downloadEnabled turns that downloading off. Saves go through
 * TestMediaStore, whose inserted list records rows and whose refuse flag makes inserts fail. A
 * download by a user without a subscription first goes through the offer and its unlock reward.
 */
package com.gardaro.moco.business.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import app.ads.AdConfig;
import app.config.RemoteConfig;
import app.model.ParcelableItem;

import com.gardaro.moco.AppTestCase;
import com.gardaro.moco.R;
import com.gardaro.moco.TestMediaStore;
import com.gardaro.moco.business.subscript.SubscriptActivity;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class WallpaperTest extends AppTestCase {

    /**
     * Items name assets by this URL, and the preview fetches them from it as its download source.
     */
    public static final String ASSETS = "file:///android_asset/wallpaper/";

    /**
     * Waits until the adapter has items and then lays out the grid, so that view holders exist for
     * the tests to find.
     */
    public static WallpaperListActivity list(int resource) {
        WallpaperListActivity list = start(WallpaperListActivity.class, new Intent().putExtra("resource", resource));
        settle(() -> list.adapter.getItemCount() > 0);
        RecyclerView grid = list.findViewById(R.id.recyclerView);
        layOut(grid);
        return list;
    }

    public static ParcelableItem item(int level, String url) {
        ParcelableItem item = new ParcelableItem();
        item.setLevel(level);
        item.setName(url);
        return item;
    }

    public static ActivityController<WallpaperPreviewActivity> preview(ParcelableItem item) {
        // setup runs create through resume, so the preview starts loading its item at once.
        return Robolectric.buildActivity(WallpaperPreviewActivity.class, new Intent().putExtra("info", item)).setup();
    }

    @Test
    public void imageListShowsThumbnailsInThreeColumns_andATapOpensThePreview() {
        WallpaperListActivity list = list(0);
        assertEquals(list.getString(R.string.main_3), list.getTitle().toString());
        assertEquals(3, list.adapter.getItemCount());
        RecyclerView grid = list.findViewById(R.id.recyclerView);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        ImageView thumbnail = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView);
        // Glide decodes asynchronously, so the test waits for the drawable to arrive.
        settle(() -> thumbnail.getDrawable() != null);

        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent preview = shadowOf(list).getNextStartedActivity();
        assertEquals(WallpaperPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The tapped item carries the full image as its name and the _thumb image as its display
        // name.
        ParcelableItem item = preview.getParcelableExtra("info");
        assertEquals(ASSETS + "orange.jpg", item.getName());
        assertEquals(ASSETS + "orange_thumb.jpg", item.getDisplayName());
        assertEquals(0, item.getLevel());
    }

    @Test
    public void videoListReadsVideoJson() {
        WallpaperListActivity list = list(1);
        assertEquals(list.getString(R.string.main_4), list.getTitle().toString());
        assertEquals(2, list.adapter.getItemCount());
        // Video items come from the video JSON with level 1.
        assertEquals(ASSETS + "ocean.mp4", list.adapter.items.get(0).getName());
        assertEquals(1, list.adapter.items.get(0).getLevel());
    }

    @Test
    public void imagePreviewShowsTheImageWithoutSpinner_andBackCloses() {
        WallpaperPreviewActivity preview = preview(item(0, ASSETS + "teal.jpg")).get();
        settle(() -> preview.imageView.getDrawable() != null);
        // An image preview hides both the loading bar and the progress circle once the image is
        // shown.
        assertEquals(View.GONE, preview.loadingBar.getVisibility());
        assertEquals(View.GONE, preview.progressCircle.getVisibility());
        preview.findViewById(R.id.back).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void videoIsDownloadedThenPlaysLooping() {
        ParcelableItem video = item(1, ASSETS + "ocean.mp4");
        WallpaperPreviewActivity preview = preview(video).get();
        // A video preview shows the loading bar while the download runs.
        assertEquals(View.VISIBLE, preview.loadingBar.getVisibility());
        settle(() -> video.getSummary() != null);
        // The download lands under PlutoResource with the asset's file name. Matching its size
        // against the source asset shows the copy is complete.
        File downloaded = new File(Environment.getExternalStorageDirectory(), "PlutoResource/ocean.mp4");
        assertEquals(downloaded.getPath(), video.getSummary());
        assertEquals(new File("src/main/assets/wallpaper/ocean.mp4").length(), downloaded.length());
        assertEquals(Uri.fromFile(downloaded).toString(), shadowOf(preview.videoView).getVideoURIString());

        MediaPlayer player = new MediaPlayer();
        // Preparing the player sets videoReady and hides the image view.
        shadowOf(preview.videoView).getOnPreparedListener().onPrepared(player);
        assertTrue(preview.videoReady);
        assertEquals(View.GONE, preview.imageView.getVisibility());
        // Playback is stopped first so that the restart on completion can be seen as state 1.
        preview.videoView.stopPlayback();
        shadowOf(preview.videoView).getOnCompletionListener().onCompletion(player);
        assertEquals(1, shadowOf(preview.videoView).getCurrentVideoState());
    }

    @Test
    public void downloadedVideoPlaysAtOnce_failedDownloadSaysSo_switchOffDownloadsNothing() throws Exception {
        File local = new File(Environment.getExternalStorageDirectory(), "forest.mp4");
        // An existing file, even an empty one, counts as downloaded: the preview plays it directly
        // from the path in the summary.
        new FileOutputStream(local).close();
        ParcelableItem downloaded = item(1, ASSETS + "forest.mp4");
        downloaded.setSummary(local.getPath());
        WallpaperPreviewActivity playing = preview(downloaded).get();
        assertEquals(Uri.fromFile(local).toString(), shadowOf(playing.videoView).getVideoURIString());

        // The missing asset makes the download fail, so the preview shows preview_04, hides the
        // loading bar and sets no video.
        WallpaperPreviewActivity failing = preview(item(1, ASSETS + "missing.mp4")).get();
        settle(() -> failing.getString(R.string.preview_04).equals(toastText()) && failing.loadingBar.getVisibility() == View.GONE);
        assertNull(shadowOf(failing.videoView).getVideoURIString());

        RemoteConfig.downloadEnabled = false;
        ParcelableItem off = item(1, ASSETS + "ocean.mp4");
        WallpaperPreviewActivity nothing = preview(off).get();
        // settle and a further second of looper time give any download the chance to run before
        // the test checks that none did.
        settle(() -> true);
        idleFor(1000);
        assertNull(off.getSummary());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "PlutoResource/ocean.mp4").exists());
    }

    @Test
    public void downloadButtonWhenNotSubscribedOpensTheOffer_andOnlyTheUnlockRewardSavesOnReturn() {
        TestMediaStore store = TestMediaStore.install();
        // The DCIM folder must exist for the save that follows the reward.
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
        ActivityController<WallpaperPreviewActivity> controller = preview(item(0, ASSETS + "teal.jpg"));
        WallpaperPreviewActivity preview = controller.get();
        // Without a subscription, the download button opens the offer with fromFunc and marks
        // pendingDownload. The preview is then paused, as it would be behind the offer.
        preview.findViewById(R.id.download).performClick();
        Intent intent = shadowOf(preview).getNextStartedActivity();
        assertEquals(SubscriptActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromFunc", false));
        assertTrue(preview.pendingDownload);
        controller.pause();

        SubscriptActivity offer = start(SubscriptActivity.class, intent);
        offer.onBackPressed();
        // The test waits for the rewarded ad to load, then closes the unlock dialog without
        // watching, which leaves the offer open.
        settle(() -> offer.exitDialog.getView() != null && offer.exitDialog.rewardedAd.rewardedVideoAd.isLoaded());
        offer.exitDialog.getView().findViewById(R.id.close).performClick();
        settle(() -> offer.exitDialog.getView() == null);
        assertFalse(offer.isFinishing());

        offer.findViewById(R.id.close).performClick();
        settle(() -> offer.exitDialog.getView() != null);
        // Watching the ad finishes the offer with rewarded set, but nothing is saved until the
        // preview resumes.
        offer.exitDialog.getView().findViewById(R.id.dialog_ad_unlock_start_watching).performClick();
        settle(offer::isFinishing);
        assertTrue(offer.exitDialog.rewarded);
        assertTrue(store.inserted.isEmpty());
        // On resume, the preview clears pendingDownload and saves the image.
        controller.resume();
        assertFalse(preview.pendingDownload);
        settle(() -> store.inserted.size() == 1);
        assertTrue(new File(store.inserted.get(0).getAsString(MediaStore.Images.Media.DATA)).length() > 0);
    }

    @Test
    public void savedImageGoesUnderDcimAndIntoTheMediaStore_orCameraOnXiaomi_orSaysTheStoreRefused() {
        TestMediaStore store = TestMediaStore.install();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dcim.mkdirs();
        WallpaperPreviewActivity preview = preview(item(0, ASSETS + "teal.jpg")).get();
        // An image is saved as a .JPEG file under DCIM itself, the parent of Camera, and is
        // inserted as image/jpeg with the preview_05 toast.
        preview.saveWallpaper();
        settle(() -> store.inserted.size() == 1);
        String path = store.inserted.get(0).getAsString(MediaStore.Images.Media.DATA);
        assertEquals(dcim.getParent(), new File(path).getParent());
        assertTrue(path.endsWith(".JPEG") && new File(path).length() > 0);
        assertEquals("image/jpeg", store.inserted.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(preview.getString(R.string.preview_05), toastText());

        // With Build.BRAND set to this value, the save goes into DCIM/Camera instead.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
        preview.saveWallpaper();
        settle(() -> store.inserted.size() == 2);
        assertEquals(dcim.getPath(), new File(store.inserted.get(1).getAsString(MediaStore.Images.Media.DATA)).getParent());

        // When the store refuses the insert, the preview shows preview_04.
        store.refuse = true;
        preview.saveWallpaper();
        settle(() -> preview.getString(R.string.preview_04).equals(toastText()));
    }

    @Test
    public void savedVideoGoesIntoTheMediaStore_aVanishedCopyIsDownloadedAgain_andWithTheSwitchOffNothingIsSaved() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        File local = new File(Environment.getExternalStorageDirectory(), "forest.mp4");
        new FileOutputStream(local).close();
        ParcelableItem video = item(1, ASSETS + "forest.mp4");
        video.setSummary(local.getPath());
        WallpaperPreviewActivity preview = preview(video).get();
        preview.saveWallpaper();
        settle(() -> store.inserted.size() == 1);
        // An already downloaded video is inserted under its existing local path.
        assertEquals(local.getPath(), store.inserted.get(0).getAsString(MediaStore.Video.VideoColumns.DATA));
        assertEquals(preview.getString(R.string.preview_05), toastText());

        shadowOf(preview.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Once the local copy is deleted, a save downloads the video again and records a new
        // summary path, with still only one row inserted at that point.
        local.delete();
        preview.saveWallpaper();
        settle(() -> !local.getPath().equals(video.getSummary()));
        assertEquals(1, store.inserted.size());

        // With downloads switched off, neither the video save nor the image save inserts anything.
        RemoteConfig.downloadEnabled = false;
        preview.saveWallpaper();
        WallpaperPreviewActivity image = preview(item(0, ASSETS + "teal.jpg")).get();
        image.saveWallpaper();
        settle(() -> true);
        idleFor(1000);
        assertEquals(1, store.inserted.size());
    }

    @Test
    public void closingThePreviewShowsTheInterstitial() {
        final List<String> started = new ArrayList<>();
        // Records the placement id of each ad that starts.
        IUnityAdsListener listener = new IUnityAdsListener() {
            public void onUnityAdsReady(String placementId) {
            }

            public void onUnityAdsStart(String placementId) {
                started.add(placementId);
            }

            public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            }

            public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            }
        };
        // The listener is registered before Unity Ads is initialised with the preview.
        AdConfig.addListener(listener);
        ActivityController<WallpaperPreviewActivity> controller = preview(item(0, ASSETS + "teal.jpg"));
        AdConfig.initUnityAds(controller.get());
        // The interstitial must be ready before the preview closes, because closing is what shows
        // it.
        settle(() -> UnityAds.isReady(AdConfig.getUnityInterstitialPlacement()));
        controller.pause().stop().destroy();
        settle(() -> started.contains(AdConfig.getUnityInterstitialPlacement()));
        assertNotNull(listener); // AdConfig holds it weakly: kept alive until here
    }
}
