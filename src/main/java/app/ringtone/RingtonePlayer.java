/*
 * Plays one Ringtone at a time through a single lazily created MediaPlayer owned by the
 * getInstance singleton. play either resumes or re-prepares the current track according to state,
 * or resets the player onto a new path and calls prepareAsync; onPrepared then starts playback if
 * the state is still LOADING. A 200 ms PositionTicker reports position to every registered
 * RingtoneListener. stop, pause, resume, completion and error keep the track's active and playing
 * flags in step while notifying the same listeners. release frees the MediaPlayer so the next play
 * builds a new one.
 */
package app.ringtone;

import android.media.MediaPlayer;

import app.model.Ringtone;
import app.task.TaskExecutor;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RingtonePlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {

    public static RingtonePlayer instance;

    public MediaPlayer mediaPlayer;

    private static final int STATE_IDLE = 0;
    // 加载中
    private static final int STATE_LOADING = 1;
    // 已加载
    private static final int STATE_LOADED = 2;

    /**
     * Only play, stop and onPrepared change it; LOADED survives pause and completion, so a later
     * play of the same track restarts through the LOADED branch.
     */
    public int state = STATE_IDLE;

    public Timer progressTimer;
    public TimerTask progressTask;

    public Ringtone currentTrack;

    public interface RingtoneListener {
        void onStopped(Ringtone record);
        void onLoading(Ringtone record);
        void onPaused(Ringtone record);
        void onProgress(RingtonePlayer player, Ringtone track, long currentPosition, long playLength);
        void onError(RingtonePlayer player, Ringtone track, int which, int extra);
        void onCompleted(RingtonePlayer player, Ringtone record);
    }

    /**
     * PositionNotifier keeps this same list rather than a copy, so listeners added or removed
     * before delivery are seen by it.
     */
    public LinkedList<RingtoneListener> listeners = new LinkedList<>();

    private static class PositionTicker extends TimerTask {

        private final RingtonePlayer player;
        /**
         * Starts at -1 so the first tick always reports.
         */
        public long mLastPosition = -1;

        PositionTicker(RingtonePlayer player) {
            super();
            this.player = player;
        }

        @Override
        public void run() {
            if (player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {
                // Ticks do nothing unless the player is playing and someone listens; a paused
                // player leaves the ticker scheduled but silent.
                if (player.listeners.size() <= 0) {
                    return;
                }
                long current = player.mediaPlayer.getCurrentPosition();
                if (current != mLastPosition) {
                    mLastPosition = current;
                    final long length = player.mediaPlayer.getDuration();
                    // Clamps to the duration, e.g. a position of 30050 ms against a 30000 ms
                    // duration is reported as 30000.
                    if (mLastPosition > length) {
                        mLastPosition = length;
                    }
                    // 分发进度
                    final List<RingtoneListener> listeners = player.listeners;
                    TaskExecutor.getInstance().post(new PositionNotifier(this, listeners, length));
                }
            }
        }

        private static class PositionNotifier implements Runnable {

            private final PositionTicker ticker;
            private final List<RingtoneListener> listeners;
            private final long length;

            public PositionNotifier(PositionTicker positionTicker, List<RingtoneListener> listeners, long length) {
                this.ticker = positionTicker;
                this.listeners = listeners;
                this.length = length;
            }

            @Override
            public void run() {
                for (RingtoneListener l : listeners) {
                    // mLastPosition is read at delivery time, so it may have moved on since it was
                    // posted.
                    l.onProgress(ticker.player, ticker.player.getCurrentTrack(), ticker.mLastPosition, length);
                }
            }
        }
    }

    public static RingtonePlayer getInstance() {
        if (instance == null) {
            synchronized (RingtonePlayer.class) {
                if (instance == null) {
                    instance = new RingtonePlayer();
                }
            }
        }
        return instance;
    }

    public void addListener(RingtoneListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(RingtoneListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Acts only when a MediaPlayer exists. stop notifies onStopped for the old track, and reset
     * returns the player to its idle state so a new data source can be set. The old track's flags
     * are then cleared.
     */
    public final void resetPlayer() {
        if (mediaPlayer != null) {
            stop();
            mediaPlayer.reset();
            if (currentTrack != null) {
                currentTrack.active = false;
                currentTrack.playing = false;
                currentTrack = null;
            }
        }
    }

    public Ringtone getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Unlike cancelProgressTask, this also cancels the Timer itself, ending its thread;
     * startProgressTimer then has to build a new one.
     */
    public final void cancelTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        progressTask = null;
    }

    /**
     * 加载播放音乐
     *
     * @param record 要播放的曲目
     */
    public boolean play(Ringtone record) {
        if (record == null) {
            return false;
        }
        // Flags are set before any check; a failing setDataSource below clears them again.
        record.active = true;
        record.playing = true;
        // 同一首歌曲
        if (currentTrack != null && record.matches(currentTrack.getPath())) {
            // After stop the state is IDLE but currentTrack and its data source remain, so
            // re-preparing is enough; in LOADING, onPrepared will start playback.
            switch (state) {
                case STATE_LOADED: {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                        startProgressTimer();
                    }
                    break;
                }
                case STATE_IDLE: {
                    state = STATE_LOADING;
                    mediaPlayer.prepareAsync();
                    startProgressTimer();
                    break;
                }
                case STATE_LOADING:
                default: {
                    // nothing to do
                }
            }
            // 通知监听者
            for (RingtoneListener l : listeners) {
                l.onLoading(record);
            }
            return true;
        }
        // First use creates the player and registers this object for error, completion and
        // prepared callbacks.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            state = STATE_IDLE;
        } else {
            resetPlayer();
        }
        try {
            mediaPlayer.setDataSource(record.getPath());
        } catch (Exception e) {
            record.active = false;
            record.playing = false;
            // release drops the MediaPlayer and the timer, so the next play takes the creation
            // branch.
            release();
            return false;
        }
        // 准备中，后续需要播放
        for (RingtoneListener l : listeners) {
            l.onLoading(record);
        }
        // currentTrack is set only after the data source is accepted, which keeps the same-track
        // branch from matching a path that failed.
        currentTrack = record;
        state = STATE_LOADING;
        mediaPlayer.prepareAsync();
        startProgressTimer();
        return true;
    }

    public final void startProgressTimer() {
        if (progressTimer != null) {
            cancelProgressTask();
        } else {
            // A daemon timer, so it never keeps the JVM alive by itself; an existing timer is
            // reused after cancelling its old ticker.
            progressTimer = new Timer("RingtonePlayer", true);
        }
        progressTask = new PositionTicker(this);
        // First tick after 10 ms, then every 200 ms.
        progressTimer.schedule(progressTask, 10, 200);
    }

    public final void cancelProgressTask() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        if (currentTrack == null) {
            return;
        }
        // Listeners hear onStopped before the MediaPlayer is stopped; the timer thread stays and
        // only the ticker is cancelled.
        currentTrack.playing = false;
        for (RingtoneListener l : listeners) {
            l.onStopped(currentTrack);
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            state = STATE_IDLE;
        }
        cancelProgressTask();
    }

    public void pause() {
        if (currentTrack == null) {
            return;
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // The flag change and onPaused run even when nothing was playing.
        currentTrack.playing = false;
        for (RingtoneListener l : listeners) {
            l.onPaused(currentTrack);
        }
    }

    public void resume() {
        if (currentTrack == null) {
            return;
        }
        // The ticker is not rescheduled here; the one pause left running picks playback up again.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            currentTrack.playing = true;
            for (RingtoneListener l : listeners) {
                // Resume reports through onPaused; the playing flag tells listeners which
                // state they are in.
                l.onPaused(getCurrentTrack());
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // The state stays LOADED, so playing the same track again calls start, which on a
        // completed MediaPlayer begins from the start.
        cancelProgressTask();
        Ringtone record = getCurrentTrack();
        if (record != null) {
            record.playing = false;
            for (RingtoneListener l : listeners) {
                l.onCompleted(RingtonePlayer.this, record);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int which, int extra) {
        // Expects a current track. Returning true marks the error handled, so MediaPlayer does not
        // also call onCompletion; resetPlayer then clears the track.
        Ringtone record = getCurrentTrack();
        record.playing = false;
        for (RingtoneListener l : listeners) {
            l.onError(RingtonePlayer.this, record, which, extra);
        }
        resetPlayer();
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The guard ignores a prepare that finishes after stop has moved the state to IDLE.
        if (state == STATE_LOADING) {
            state = STATE_LOADED;
            mediaPlayer.start();
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // When no player exists only cancelTimer runs; otherwise stop runs first so listeners hear
        // onStopped.
        if (mediaPlayer != null) {
            stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentTrack = null;
        }
        cancelTimer();
    }
}
