/*
 * Lists the videos found on the device in a four-column grid. LocalMediaLoader reports media
 * folders, and a background task joins their lists into one list that replaces the adapter's
 * items. Each cell shows a thumbnail and a rounded mm:ss duration. A tap shows a selection icon,
 * opens RingtoneMakeActivity after 500 ms with the video's path, file name and duration, and hides
 * the icon at 1000 ms. The toolbar's right button opens a helper screen by class name.
 */
package com.gardaro.moco.business.video;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.activity.ActivityStack;
import app.ads.adapter.PagingAdapter;
import app.host.HostActivity;
import app.task.BackgroundTask;
import app.task.TaskExecutor;
import app.util.DensityUtil;
import app.util.DeviceUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.entity.LocalMediaFolder;
import com.luck.picture.lib.model.LocalMediaLoader;
import com.gardaro.moco.R;
import com.gardaro.moco.business.ringtone.RingtoneMakeActivity;

import java.util.ArrayList;
import java.util.List;

public class VideoListActivity extends HostActivity {

    public VideoAdapter adapter;

    @Override
    public void onRightButtonClick(MenuItem item) {
        // The activity is named by a string relative to the app package, not by a class reference.
        ActivityStack.getInstance().startActivityByName(".business.helper.Helper");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        setTitle(R.string.video_list_001);
        setRightButtonIconRes(R.mipmap.icon_video_list_001);

        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.activity_video_list_recycler_view);
        // Four spans; onBindItem sizes thumbnails at a quarter of the screen width to match.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every cell gets 10 dp below and 5 dp on each side, so adjacent cells end up 10
                // dp apart horizontally.
                outRect.bottom = DensityUtil.dpToPx(10);
                outRect.left = DensityUtil.dpToPx(5);
                outRect.right = DensityUtil.dpToPx(5);
            }
        });

        adapter = new VideoAdapter();
        recyclerView.setAdapter(adapter);

        LocalMediaLoader loader = new LocalMediaLoader(this, PictureMimeType.ofVideo(), false, 60 * 1000, 0);
        loader.loadAllMedia(new LocalMediaLoader.LocalMediaLoadListener() {

            @Override
            public void loadComplete(final List<LocalMediaFolder> folders) {
                // With a null or empty folder list, setItems is never called and the grid stays
                // empty.
                if (folders != null && !folders.isEmpty()) {
                    TaskExecutor.getInstance().executeTask(null, new BackgroundTask<Void, List<LocalMedia>>() {
                        @Override
                        public List<LocalMedia> doInBackground(Void aVoid) {
                            List<LocalMedia> medias = new ArrayList<>();
                            // Concatenates the folders' lists in folder order, skipping null or
                            // empty ones.
                            for (LocalMediaFolder folder : folders) {
                                List<LocalMedia> images = folder.getImages();
                                if (images != null && images.size() > 0) {
                                    medias.addAll(images);
                                }
                            }
                            return medias;
                        }

                        @Override
                        public void onPostExecute(List<LocalMedia> value) {
                            adapter.setItems(value);
                        }
                    });
                }
            }
        });

    }

    public class VideoAdapter extends PagingAdapter<LocalMedia> {

        @Override
        public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video_list, parent, false);
            return new VideoViewHolder(view);
        }


        public class VideoViewHolder extends ViewHolder {

            public ImageView selectedIcon;
            public ImageView thumbnail;
            public TextView durationText;

            public VideoViewHolder(View itemView) {
                super(itemView);
                selectedIcon = itemView.findViewById(R.id.item_video_list_selected);
                thumbnail = itemView.findViewById(R.id.item_video_list_img);
                durationText = itemView.findViewById(R.id.item_video_list_duration);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon appears at once; the screen opens at 500 ms and the icon hides
                        // at 1000 ms, both timed from the tap.
                        selectedIcon.setVisibility(View.VISIBLE);
                        itemView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // items and position are read when this runs, half a second after
                                // the tap, not at tap time.
                                LocalMedia media = items.get(position);
                                String path = media.getPath();
                                // The name is the text after the last '/'; for example,
                                // "/sdcard/DCIM/a.mp4" gives "a.mp4". With no '/', lastIndexOf
                                // returns -1 and the whole path is kept.
                                String name = path.substring(path.lastIndexOf("/") + 1, path.length());
                                RingtoneMakeActivity.openRingtoneMake(media.getPath(), 2, name, media.getDuration(), 0);
                            }
                        }, 500);

                        itemView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                selectedIcon.setVisibility(View.GONE);
                            }
                        }, 1000);
                    }
                });
            }

            @Override
            public void onBindItem(int position) {
                LocalMedia media = items.get(position);
                durationText.setText(formatDuration(media.getDuration()));
                // Loads a bitmap decoded at a square of a quarter screen width, matching one grid
                // column.
                RequestBuilder<Bitmap> request = Glide.with(VideoListActivity.this).asBitmap();
                request.load(media.getPath());
                request.override(DeviceUtil.getScreenWidth() / 4, DeviceUtil.getScreenWidth() / 4)
                        .into(thumbnail);
            }


            public String formatDuration(long duration) {
                final long MIN_MILLISECOND = 60 * 1000;

                // Rounded to whole seconds first, so 59,600 ms gives "01:00" and 125,400 ms
                // gives "02:05".
                duration = Math.round(duration / 1000.0) * 1000;
                // Minutes are not capped at 59 and can run past two digits; 6,000,000 ms gives
                // "100:00".
                long minutes = duration / MIN_MILLISECOND;
                duration = duration % MIN_MILLISECOND;
                // After the rounding above, the remainder is a whole number of seconds, so this
                // division is exact.
                int second = Math.round(duration / 1000f);

                String finalString = "";
                // Zero-pads only values below 10, so 5 minutes becomes "05".
                if (minutes < 10)
                    finalString += "0";
                finalString += minutes + ":";

                if (second < 10)
                    finalString += "0";
                finalString += second;

                return finalString;
            }
        }


    }
}
