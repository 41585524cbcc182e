/*
 * Shows a three-column grid of wallpaper thumbnails read from a bundled JSON asset, and opens the
 * preview screen for a tapped cell. onCreate reads the "resource" extra into mode, picks the
 * title, attaches WallpaperAdapter and then calls loadWallpapers. That method parses the asset on
 * a background task and hands the list to the adapter when the task completes, so the grid stays
 * empty until then. The mode travels on in each item's level, and the preview screen treats level
 * 1 as a video.
 */
package com.gardaro.moco.business.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.host.HostActivity;
import app.model.ParcelableItem;
import app.task.BackgroundTask;
import app.task.TaskExecutor;
import app.util.FileUtil;

import com.bumptech.glide.Glide;

import com.gardaro.moco.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperListActivity extends HostActivity {
    public WallpaperAdapter adapter;
    /**
     * Read from the "resource" extra, defaulting to 0; 1 selects the video asset and title, and
     * any other value selects the image ones.
     */
    public int mode;

    public final void loadWallpapers() {
        TaskExecutor.getInstance().executeTask(null, new BackgroundTask<Void, List<ParcelableItem>>() {
            @Override
            public List<ParcelableItem> doInBackground(Void aVoid) {
                // Mode 1 reads video.json; 0 or any other value reads imagess.json.
                String fileName = mode == 1 ? "video.json" : "imagess.json";
                String content = FileUtil.readAssetAsString(fileName, "utf-8");
                List<ParcelableItem> itemList = new ArrayList<>();
                // Only the JSONArray constructor here can throw JSONException, so malformed
                // content is printed and an empty list is returned.
                try {
                    JSONArray array = new JSONArray(content);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        String id = obj.optString("id");
                        String url = obj.optString("url");
                        String thumbUrl = obj.optString("thumbUrl");
                        ParcelableItem item = new ParcelableItem();
                        // The url goes into name and thumbUrl into nickname; the preview screen
                        // loads name as the full image or video source.
                        item.setLevel(mode);
                        item.setName(url);
                        item.setNickname(thumbUrl);
                        itemList.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return itemList;
            }

            @Override
            public void onPostExecute(List<ParcelableItem> result) {
                // Runs after the background work finishes; the adapter ignores an empty result, so
                // a missing or empty asset leaves the grid unchanged.
                adapter.setItems(result);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_list);
        Intent intent = getIntent();
        mode = intent.getIntExtra("resource", 0);
        if (mode == 1)
            setTitle(R.string.main_4);
        else
            setTitle(R.string.main_3);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this,3));
        adapter = new WallpaperAdapter();
        recyclerView.setAdapter(adapter);
        loadWallpapers();
    }

    public class WallpaperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<ParcelableItem> items;

        /**
         * Copies the given list, so later changes to the caller's list don't reach the grid; null
         * or empty input is ignored and keeps the previous items.
         */
        public void setItems(List<ParcelableItem> items) {
            if (items != null && !items.isEmpty()) {
                this.items = new ArrayList<>(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ParcelableItem item = items.get(i);
            WallpaperViewHolder holder = (WallpaperViewHolder) viewHolder;
            // Loads whatever getDisplayName returns for the item into the cell's image view.
            Glide.with(WallpaperListActivity.this).load(item.getDisplayName()).into(holder.thumbnail);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_wallpaper, viewGroup, false);
            return new WallpaperViewHolder(itemView);
        }

        public class WallpaperViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;

            public WallpaperViewHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.imageView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the item from the adapter's current list at click time, using this
                        // holder's current adapter position.
                        WallpaperPreviewActivity.open(items.get(getAdapterPosition()));
                    }
                });
            }
        }
    }
}
