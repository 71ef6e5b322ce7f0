/*
 * Watches the player of one live channel and reopens the channel's stream after a playback error,
 * an ended stream, or 30 s of buffering while play is wanted. Every trigger goes through
 * schedule(), which posts one delayed reopen(); the pending flag keeps a second one from queuing.
 * Each reopen raises attempts, which lengthens the next delay, and 30 s of steady playback resets
 * it to zero. Every callback first checks active(), so an instance left behind after the activity
 * stopped or switched player or channel does nothing. dispose() ends this by cancelling the timers
 * and detaching the listener.
 */
package com.talvilor.maxplayultra;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

final class LiveReconnect implements Player.Listener {

    private final MainActivity activity;
    private final ExoPlayer player;
    private final Repository.Item channel;
    private final Handler handler;
    /**
     * True from the moment a retry is scheduled until the player reaches READY or play is paused;
     * render() turns this into the on-screen notice.
     */
    private boolean reconnecting;
    /**
     * Set while the retry runnable is posted and not yet run, so repeated errors or state changes
     * during the wait add no second retry.
     */
    private boolean pending;
    private boolean disposed;
    /**
     * Number of reopens since the last stable playback, capped at 6; it picks the delay from
     * retryDelay().
     */
    private int attempts;
    private final Runnable retry = this::reopen;
    private final Runnable stable = this::resetAfterStablePlayback;
    private final Runnable bufferingTimeout = this::recoverBuffering;

    LiveReconnect(MainActivity activity, ExoPlayer player, Repository.Item channel) {
        this.activity = activity;
        this.player = player;
        this.channel = channel;
        this.handler = activity.main;
        player.addListener(this);
    }

    private void resetAfterStablePlayback() {
        // Runs 30 s after READY; attempts is only cleared if playback is still going, so a stream
        // that fails again soon after recovering keeps its longer backoff.
        if (active() && player.isPlaying()) attempts = 0;
    }

    private void recoverBuffering() {
        // Fires 30 s after BUFFERING began; if the player is still stuck buffering with play
        // wanted, a stalled live stream is handled like an error.
        if (active() && player.getPlayWhenReady()
                && player.getPlaybackState() == Player.STATE_BUFFERING) schedule();
    }

    private boolean active() {
        // The instance counts only while it is undisposed and the activity is still running with
        // this same player and channel.
        return !disposed && !activity.stopped && activity.player == player
                && activity.playing == channel;
    }

    static long retryDelay(int attempt) {
        // Clamps the attempt to 0..5 before indexing, e.g. attempt 3 gives 8000 ms, while -1 gives
        // 1000 ms and 6 gives 30000 ms.
        int bounded = Math.min(Math.max(attempt, 0), 5);
        long[] delays = {1000L, 2000L, 4000L, 8000L, 15000L, 30000L};
        return delays[bounded];
    }

    boolean isReconnecting() {
        return !disposed && reconnecting;
    }

    @Override public void onPlaybackStateChanged(int state) {
        if (!active()) return;
        // Any state change drops both timers, so only the timer that fits the new state is running
        // afterwards.
        handler.removeCallbacks(bufferingTimeout);
        handler.removeCallbacks(stable);
        if (state == Player.STATE_READY) {
            handler.removeCallbacks(retry);
            pending = false;
            reconnecting = false;
            // The stability timer only starts when playback is actually wanted.
            if (player.getPlayWhenReady()) handler.postDelayed(stable, 30000L);
            render();
        } else if (state == Player.STATE_ENDED) schedule();
        else if (state == Player.STATE_BUFFERING && player.getPlayWhenReady()) {
            handler.postDelayed(bufferingTimeout, 30000L);
        }
    }

    @Override public void onPlayerError(PlaybackException error) {
        schedule();
    }

    @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (!active()) return;
        if (!playWhenReady) {
            // Pausing stops all timers and any queued retry, and hides the reconnecting notice.
            cancel();
            reconnecting = false;
            render();
        } else if (player.getPlaybackState() == Player.STATE_ENDED
                || player.getPlayerError() != null) schedule();
        else onPlaybackStateChanged(player.getPlaybackState());
    }

    private void schedule() {
        // Nothing is scheduled while paused or while a retry is already pending.
        if (!active() || !player.getPlayWhenReady() || pending) return;
        handler.removeCallbacks(stable);
        handler.removeCallbacks(bufferingTimeout);
        pending = true;
        reconnecting = true;
        handler.postDelayed(retry, retryDelay(attempts));
        render();
    }

    private void reopen() {
        pending = false;
        if (!active() || !player.getPlayWhenReady()) return;
        // The cap keeps attempts bounded; retryDelay treats anything at 5 or above alike.
        attempts = Math.min(attempts + 1, 6);
        reconnecting = true;
        // The second argument resets the position, and the URL is fetched again from the
        // repository on each attempt.
        player.setMediaItem(MediaItem.fromUri(activity.repo.playUrl(channel)), true);
        player.prepare();
        render();
        Log.i("LiveReconnect", "Reopening current live channel; attempt=" + attempts);
    }

    void retryNow() {
        if (!active()) return;
        // A manual retry skips the backoff, though attempts is left as it is.
        cancel();
        reconnecting = true;
        player.setPlayWhenReady(true);
        // Drops any delayed retry that the play-when-ready change may have posted, so that only
        // the immediate one below runs.
        handler.removeCallbacks(retry);
        pending = true;
        handler.post(retry);
        render();
    }

    private void render() {
        if (!active()) return;
        if (activity.playerStatus != null) {
            if (reconnecting) {
                activity.playerStatus.setText("Reconectando canal...");
                activity.playerStatus.setVisibility(View.VISIBLE);
            } else activity.playerStatus.setVisibility(View.GONE);
        }
        if (activity.liveControls != null) activity.liveControls.stateChanged();
    }

    private void cancel() {
        handler.removeCallbacks(retry);
        handler.removeCallbacks(bufferingTimeout);
        handler.removeCallbacks(stable);
        pending = false;
    }

    void dispose() {
        // The flag is set before anything is cancelled, so any runnable that is already running
        // sees active() as false.
        disposed = true;
        cancel();
        player.removeListener(this);
    }
}
