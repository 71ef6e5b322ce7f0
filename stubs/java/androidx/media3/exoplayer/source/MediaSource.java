// Stand-in for AndroidX Media3's MediaSource: a device/renderer stand-in, no decoding, so preparing a
// source only opens it and learns its length.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

import java.io.IOException;

public interface MediaSource {
    /** Opens the media (on the caller's thread) and returns its duration in ms, or C.TIME_UNSET if unknown (live). */
    long prepare() throws IOException;

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
