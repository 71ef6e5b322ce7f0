// Stand-in for AndroidX Media3's Player: a device/renderer stand-in, no decoding; the calls the app makes
// on its player (see ExoPlayer for the behaviour).
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;
    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

    /**
     * Every callback is optional. They come on the main thread, and the player's getters already show
     * the new values inside them.
     */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlayerError(PlaybackException error) {}
        // Never called by the stand-in ExoPlayer, which has no tracks and no video.
        default void onTracksChanged(Tracks tracks) {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    void setMediaItem(MediaItem mediaItem);
    void setMediaItem(MediaItem mediaItem, boolean resetPosition);
    void prepare();
    void play();
    void pause();
    void setPlayWhenReady(boolean playWhenReady);
    void seekTo(long positionMs);
    void release();
    int getPlaybackState();
    boolean getPlayWhenReady();
    boolean isPlaying();
    PlaybackException getPlayerError();
    long getCurrentPosition();
    long getBufferedPosition();
    long getDuration();
    boolean isCurrentMediaItemSeekable();
    Tracks getCurrentTracks();
    TrackSelectionParameters getTrackSelectionParameters();
    void setTrackSelectionParameters(TrackSelectionParameters parameters);
}
