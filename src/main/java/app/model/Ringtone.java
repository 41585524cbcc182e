package app.model;

import android.text.TextUtils;

import app.ringtone.list.RingtoneListAdapter;

/**
 * Holds one ringtone file; matching goes by path or alias.
 */
public class Ringtone {

    private String path;

    private String title;

    private String alias;

    public boolean playing;

    public boolean active;

    private int number;

    public RingtoneListAdapter.RingtoneViewHolder viewHolder;

    private long size;

    /**
     * Matches when the path equals this path or the alias. A null or empty path never matches,
     * even when both fields are null.
     */
    public boolean matches(String path) {
        // Needed because TextUtils.equals(null, null) is true: without it a null path would match
        // a ringtone whose path or alias is null.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Example: with path "/a.mp3" and alias "x", both "/a.mp3" and "x" match.
        if (TextUtils.equals(path, this.path) || TextUtils.equals(path, alias)) {
            return true;
        }
        return false;
    }

    public long getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public int getNumber() {
        return number;
    }

    public void ignoreTime(long duration) {
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

}
