// Stand-in for AndroidX Media3's ExoPlayer: a device/renderer stand-in, no decoding. prepare() opens the
// item through the media source on a loader thread; READY (or an error) follows on the main thread. While
// READY and playing the position runs on SystemClock, and at a known duration the player ENDs. No tracks.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ExoPlayer implements Player {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MediaSource.Factory mediaSources;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Tracks tracks = new Tracks(Collections.emptyList());
    private TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT;
    private MediaItem item;
    private PlaybackException error;
    private int state = STATE_IDLE;
    // Counts loads, so the result of an earlier load, or of one that release() overtook, is dropped.
    private int loads;
    private boolean playWhenReady;
    // position is the playback position at elapsedRealtime 'since'.
    private long duration = C.TIME_UNSET, position, since;
    private final Runnable end = () -> move(STATE_ENDED, playWhenReady, getCurrentPosition());

    private ExoPlayer(MediaSource.Factory mediaSources) { this.mediaSources = mediaSources; }

    public static final class Builder {
        private MediaSource.Factory mediaSourceFactory;

        public Builder(Context context) {}

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) { this.mediaSourceFactory = mediaSourceFactory; return this; }

        public ExoPlayer build() { return new ExoPlayer(mediaSourceFactory); }
    }

    // Nothing is decoded, so there is no video format.
    public Format getVideoFormat() { return null; }

    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }
    @Override public void setMediaItem(MediaItem mediaItem) { setMediaItem(mediaItem, true); }

    // The app always resets the position. A prepared player loads the new item at once; an idle one waits for prepare().
    @Override public void setMediaItem(MediaItem mediaItem, boolean resetPosition) { item = mediaItem; if (state == STATE_IDLE) position = 0; else load(0); }

    @Override public void prepare() { if (state == STATE_IDLE) load(getCurrentPosition()); }
    @Override public void play() { setPlayWhenReady(true); }
    @Override public void pause() { setPlayWhenReady(false); }
    @Override public void setPlayWhenReady(boolean playWhenReady) { move(state, playWhenReady, getCurrentPosition()); }
    // The item is already open after the end, so seeking back makes it READY without buffering again.
    @Override public void seekTo(long positionMs) { move(state == STATE_ENDED ? STATE_READY : state, playWhenReady, positionMs); }
    @Override public void release() { loads++; listeners.clear(); move(STATE_IDLE, false, getCurrentPosition()); }
    @Override public int getPlaybackState() { return state; }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public boolean isPlaying() { return state == STATE_READY && playWhenReady; }
    @Override public PlaybackException getPlayerError() { return error; }

    @Override public long getCurrentPosition() {
        long at = isPlaying() ? position + SystemClock.elapsedRealtime() - since : position;
        return duration == C.TIME_UNSET ? at : Math.min(at, duration);
    }

    // Nothing is loaded ahead of the position, as nothing decodes.
    @Override public long getBufferedPosition() { return getCurrentPosition(); }
    @Override public long getDuration() { return duration; }
    // Live streams report no duration and cannot seek.
    @Override public boolean isCurrentMediaItemSeekable() { return duration != C.TIME_UNSET; }
    @Override public Tracks getCurrentTracks() { return tracks; }
    @Override public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }
    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) { this.parameters = parameters; }

    private void load(long at) {
        int load = ++loads; MediaSource source = mediaSources.createMediaSource(item);
        error = null; duration = C.TIME_UNSET;
        move(STATE_BUFFERING, playWhenReady, at);
        new Thread(() -> {
            try {
                long length = source.prepare();
                main.post(() -> { if (load == loads) { duration = length; move(STATE_READY, playWhenReady, getCurrentPosition()); } });
            } catch (IOException e) {
                main.post(() -> { if (load == loads) fail(e); });
            }
        }, "ExoPlayer:Loader").start();
    }

    private void fail(IOException cause) {
        PlaybackException failure = error = new PlaybackException(cause instanceof HttpDataSource.InvalidResponseCodeException
                ? "ERROR_CODE_IO_BAD_HTTP_STATUS" : "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", cause);
        move(STATE_IDLE, playWhenReady, getCurrentPosition());
        tell(l -> l.onPlayerError(failure));
    }

    /** Sets state, play-when-ready and position together, re-arms the end, then tells listeners what changed. */
    private void move(int newState, boolean newPlayWhenReady, long at) {
        boolean wasPlaying = isPlaying(), stateChanged = newState != state, playChanged = newPlayWhenReady != playWhenReady;
        state = newState; playWhenReady = newPlayWhenReady; position = at; since = SystemClock.elapsedRealtime();
        boolean playing = isPlaying();
        main.removeCallbacks(end);
        if (playing && duration != C.TIME_UNSET) main.postDelayed(end, Math.max(0, duration - at));
        if (stateChanged) tell(l -> l.onPlaybackStateChanged(newState));
        if (playChanged) tell(l -> l.onPlayWhenReadyChanged(newPlayWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST));
        if (playing != wasPlaying) tell(l -> l.onIsPlayingChanged(playing));
    }

    // A listener removed during a dispatch (a callback may release the player) hears no more of it.
    private void tell(Consumer<Listener> event) { for (Listener l : listeners) if (listeners.contains(l)) event.accept(l); }
}
