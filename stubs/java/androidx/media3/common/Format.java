// Stand-in for AndroidX Media3's Format: a device/renderer stand-in, no decoding, so only the fields the
// app's track menus read.
package androidx.media3.common;

public final class Format {
    public final int height, bitrate, channelCount;
    public final String label, language;

    public Format(int height, int bitrate, int channelCount, String label, String language) {
        this.height = height; this.bitrate = bitrate; this.channelCount = channelCount; this.label = label; this.language = language;
    }
}
