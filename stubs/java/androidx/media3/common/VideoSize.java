// Stand-in for AndroidX Media3's VideoSize: a device/renderer stand-in, no decoding, so no size is ever
// reported; the type exists for Player.Listener.onVideoSizeChanged.
package androidx.media3.common;

public final class VideoSize {}
