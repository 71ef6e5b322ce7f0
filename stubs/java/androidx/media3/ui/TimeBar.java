// Stand-in for AndroidX Media3's TimeBar: a device/renderer stand-in, no decoding; a seek bar over the
// playback position that reports scrubbing.
package androidx.media3.ui;

public interface TimeBar {
    void addListener(OnScrubListener listener);
    /** How far one D-pad left/right press moves the scrub position, in ms. */
    void setKeyTimeIncrement(long time);
    void setPosition(long position);
    void setBufferedPosition(long bufferedPosition);
    void setDuration(long duration);

    interface OnScrubListener {
        void onScrubStart(TimeBar timeBar, long position);
        void onScrubMove(TimeBar timeBar, long position);
        void onScrubStop(TimeBar timeBar, long position, boolean canceled);
    }
}
