// Stand-in for AndroidX Media3's C (constants), written from this app's callers; a device/renderer stand-in, no decoding.
package androidx.media3.common;

public final class C {
    private C() {}
    /** A time or duration that is not known; negative, so callers can clamp it away. */
    public static final long TIME_UNSET = Long.MIN_VALUE;
    public static final int TRACK_TYPE_AUDIO = 1, TRACK_TYPE_VIDEO = 2, TRACK_TYPE_TEXT = 3;
}
