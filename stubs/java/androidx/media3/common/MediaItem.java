// Stand-in for AndroidX Media3's MediaItem: a device/renderer stand-in, no decoding; an item is just its URI.
package androidx.media3.common;

public final class MediaItem {
    /** What the media source opens. */
    public final String uri;

    private MediaItem(String uri) { this.uri = uri; }

    public static MediaItem fromUri(String uri) { return new MediaItem(uri); }
}
