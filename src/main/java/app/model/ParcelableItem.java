/*
 * Holds an item's counters, names, summary, level, color and timestamp, and moves them through a
 * Parcel: writeToParcel writes them, and CREATOR rebuilds them through the Parcel constructor.
 * getDisplayName prefers nickname over name.
 */
package app.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Random;

public class ParcelableItem implements Parcelable {
    private int sequence;
    private int count;
    private String name;
    private boolean enabled;
    private int color;
    private long timestamp;
    private String summary;
    private int level;
    private String nickname;

    /**
     * Reads fields in exactly the order writeToParcel writes them, level before summary and
     * nickname; changing one side alone misaligns every later field.
     */
    public ParcelableItem(Parcel in) {
        sequence = in.readInt();
        count = in.readInt();
        name = in.readString();
        enabled = in.readByte() != 0;
        color = in.readInt();
        timestamp = in.readLong();
        level = in.readInt();
        summary = in.readString();
        nickname = in.readString();
    }

    /**
     * Picks an opaque random color with red and green in 0–199 and blue in 0–254; for example,
     * draws of 120, 40 and 250 give argb(255, 120, 40, 250). Other fields keep Java defaults.
     */
    public ParcelableItem() {
        Random random = new Random();
        color = Color.argb(255, random.nextInt(200), random.nextInt(200),
                random.nextInt(255));
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public static final Creator<ParcelableItem> CREATOR = new Creator<ParcelableItem>() {
        public ParcelableItem createFromParcel(Parcel in) {
            return new ParcelableItem(in);
        }

        public ParcelableItem[] newArray(int size) {
            return new ParcelableItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(sequence);
        parcel.writeInt(count);
        parcel.writeString(name);
        // The boolean travels as a single byte, 1 or 0, matching the readByte() != 0 test.
        parcel.writeByte((byte) (enabled ? 1 : 0));
        parcel.writeInt(color);
        parcel.writeLong(timestamp);
        parcel.writeInt(level);
        parcel.writeString(summary);
        parcel.writeString(nickname);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Falls back to name when nickname is null or empty.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(nickname) ? name : nickname;
    }

    public int getCount() {
        return count;
    }
}
