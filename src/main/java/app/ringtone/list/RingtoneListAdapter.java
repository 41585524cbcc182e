/*
 * Feeds a paging list of ringtones and ties each row to the shared RingtonePlayer. Tapping a row
 * or its play icon plays or stops that record through the player, and the settings buttons open
 * RingtoneDialog for it. The player's callbacks then redraw the list, while progress ticks update
 * only the holder that was stored on the Ringtone when it was bound. playingRingtone remembers the
 * last record the player began loading, so that loading a different one clears the previous
 * record's active flag.
 */
package app.ringtone.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ads.adapter.PagingAdapter;
import app.dialog.ToastHelper;
import app.model.Ringtone;
import app.ringtone.RingtoneDialog;
import app.ringtone.RingtonePlayer;

import com.gardaro.moco.R;

/**
 * Binds ringtones as rows. Each row shows either a normal or a playing layout, chosen by the
 * ringtone's active flag. Rows redraw whenever the shared RingtonePlayer reports a
 * state change.
 */
public class RingtoneListAdapter extends PagingAdapter<Ringtone> {

    /**
     * The last record passed to onLoading, or null before the first load; it is used only to clear
     * active on the previous record.
     */
    public Ringtone playingRingtone;

    /**
     * Kept in a field so that the same instance can later be handed back to the player for
     * removal.
     */
    public RingtonePlayer.RingtoneListener playerListener;

    /**
     * The listener is registered on the player singleton when the adapter is built, and its screen
     * removes it when destroyed. Every player event in between triggers a full redraw.
     */
    public RingtoneListAdapter() {
        RingtonePlayer.getInstance().addListener(playerListener = new RingtonePlayer.RingtoneListener() {
            @Override
            public void onStopped(Ringtone ringtone) {
                notifyDataSetChanged();
            }

            @Override
            public void onPaused(Ringtone ringtone) {
                notifyDataSetChanged();
            }

            @Override
            public void onLoading(Ringtone ringtone) {
                // The same record loading again keeps its flag. A different record turns the old
                // one's active off before the redraw, so the old row drops back to the normal
                // layout.
                if (playingRingtone != null && ringtone != playingRingtone) {
                    playingRingtone.active = false;
                }
                playingRingtone = ringtone;
                notifyDataSetChanged();
            }

            @Override
            public void onError(RingtonePlayer ringtoneplayer, Ringtone ringtone, int what, int extra) {
                // Shows a fixed error message, then redraws so the rows match the player's state
                // after the error.
                ToastHelper.showResourceMessage(R.string.ringtone_list_009);
                notifyDataSetChanged();
            }

            @Override
            public void onCompleted(RingtonePlayer ringtoneplayer, Ringtone ringtone) {
                notifyDataSetChanged();
            }

            @Override
            public void onProgress(RingtonePlayer ringtoneplayer, Ringtone ringtone, long position, long total) {
                // Progress updates write straight into the holder last bound to this record. This
                // avoids redrawing the whole list on every tick, and records that were never bound
                // are skipped, as is a tick delivered after playback stopped.
                RingtoneViewHolder holder = ringtone != null ? ringtone.viewHolder : null;
                if (holder != null) {
                    holder.playingDuration.setText(String.format("%s/%s", formatDuration(position), formatDuration(total)));
                }
            }

            // Formats milliseconds as zero-padded minutes and seconds, rounded to whole seconds
            // first. For example, 125000 gives "02:05" and 59600 gives "01:00".
            public String formatDuration(long durationMs) {
                durationMs = Math.round(durationMs / 1000.0) * 1000;
                long minutes = durationMs / 60000;
                long seconds = Math.round((durationMs % 60000) / 1000.0f);
                String text = "";
                // Padding stops at two digits, and longer values print in full; for example,
                // 600000 gives "10:00".
                if (minutes < 10) {
                    text = text + "0";
                }
                text += minutes + ":";
                if (seconds < 10) {
                    text += "0";
                }
                text += seconds;
                return text;
            }
        });
    }

    @Override
    public ViewHolder createItemViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ringtone_list, parent, false);
        return new RingtoneViewHolder(view);
    }

    /**
     * Holds both layouts of a row. onBindItem picks which one is visible and registers the holder
     * on its record for progress updates.
     */
    public class RingtoneViewHolder extends ViewHolder implements View.OnClickListener {
        public ViewGroup normalContainer;
        public ViewGroup playingContainer;
        public TextView normalTitle;
        public TextView playingTitle;
        public ImageView normalPlayIcon;
        public ImageView playingPlayIcon;
        public TextView playingDuration;
        public TextView normalSize;
        public TextView playingSize;
        public TextView playingDesc;

        public RingtoneViewHolder(View itemView) {
            super(itemView);
            normalContainer = itemView.findViewById(R.id.item_ringtone_list_normal);
            playingContainer = itemView.findViewById(R.id.item_ringtone_list_playing);
            normalTitle = itemView.findViewById(R.id.item_ringtone_list_normal_title);
            playingTitle = itemView.findViewById(R.id.item_ringtone_list_playing_title);
            normalPlayIcon = itemView.findViewById(R.id.item_ringtone_list_normal_play);
            playingPlayIcon = itemView.findViewById(R.id.item_ringtone_list_playing_play);
            playingDuration = itemView.findViewById(R.id.item_ringtone_list_playing_duration);
            normalSize = itemView.findViewById(R.id.item_ringtone_list_normal_size);
            playingSize = itemView.findViewById(R.id.item_ringtone_list_playing_size);
            playingDesc = itemView.findViewById(R.id.item_ringtone_list_playing_desc);

            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.item_ringtone_list_normal_setting).setOnClickListener(this);
            itemView.findViewById(R.id.item_ringtone_list_playing_setting).setOnClickListener(this);
            itemView.findViewById(R.id.item_ringtone_list_playing_play).setOnClickListener(this);
            itemView.findViewById(R.id.item_ringtone_list_normal_play).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.item_ringtone_list_playing_play:
                case R.id.item_ringtone_list_normal_play:
                case R.id.item_ringtone_list_root:
                    Ringtone ringtone = items.get(position);
                    // Tapping the playing record stops playback, and tapping any other record
                    // starts it.
                    if (ringtone.playing) {
                        RingtonePlayer.getInstance().stop();
                    } else {
                        RingtonePlayer.getInstance().play(ringtone);
                    }
                    break;
                case R.id.item_ringtone_list_normal_setting:
                case R.id.item_ringtone_list_playing_setting:
                    RingtoneDialog dialog = new RingtoneDialog();
                    // The dialog gets the record at click time, found by the same position lookup
                    // that playback uses.
                    dialog.track = items.get(position);
                    dialog.showIfPossible();
                    break;
            }
        }

        @Override
        public void onBindItem(int position) {
            Ringtone ringtone = items.get(position);
            // Links the record to this holder, so that onProgress can write its time without a
            // full redraw.
            ringtone.viewHolder = this;

            // active alone chooses the layout: exactly one container is visible, and GONE keeps
            // the hidden one from taking space.
            normalContainer.setVisibility(ringtone.active ? View.GONE : View.VISIBLE);
            playingContainer.setVisibility(ringtone.active ? View.VISIBLE : View.GONE);

            normalTitle.setText(ringtone.getTitle());
            playingTitle.setText(ringtone.getTitle());

            int normalIcon = R.mipmap.icon_ringtone_001;
            int playingIcon = R.mipmap.icon_ringtone_003;
            // The alternate icons are used only when the record is both active and playing.
            if (ringtone.active && ringtone.playing) {
                normalIcon = R.mipmap.icon_ringtone_002;
                playingIcon = R.mipmap.icon_ringtone_004;
            }
            normalPlayIcon.setImageResource(normalIcon);
            playingPlayIcon.setImageResource(playingIcon);

            // Both layouts get the same size and title text, so a switch of layout on redraw
            // leaves these fields unchanged.
            normalSize.setText(formatSize(ringtone.getSize()));
            playingSize.setText(formatSize(ringtone.getSize()));
            playingDesc.setText(itemView.getResources().getString(R.string.ringtone_list_008, ringtone.getNumber()));
        }

        /**
         * Uses binary steps of 1024, and MB and KB drop the decimal above 100. For example,
         * 1,572,864 bytes gives "1.5 MB", 157,286,400 gives "150 MB" and 2,048 gives "2.0 KB",
         * while exactly 1,024 falls through to "1024 B" because the KB branch needs more than
         * 1024. No Locale is passed, so the decimal separator follows the device default.
         */
        public final String formatSize(long sizeBytes) {
            // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int, so the threshold is
            // computed without overflow.
            if (sizeBytes >= 1024 * 1024 * 1024) {
                return String.format("%.1f GB", sizeBytes / (1024 * 1024 * 1024f));
            } else if (sizeBytes >= 1024 * 1024) {
                float size = sizeBytes / (1024 * 1024f);
                return String.format(size > 100 ? "%.0f MB" : "%.1f MB", size);
            } else {
                if (sizeBytes > 1024) {
                    float size = sizeBytes / 1024f;
                    return String.format(size > 100 ? "%.0f KB" : "%.1f KB", size);
                } else {
                    return String.format("%d B", sizeBytes);
                }
            }
        }
    }
}
