// Stand-in for AndroidX Media3's TrackGroup: a device/renderer stand-in, no decoding. A group of tracks of
// one type, as Tracks.Group and TrackSelectionOverride refer to it.
package androidx.media3.common;

public final class TrackGroup {
    public final int type, length;
    private final Format[] formats;

    public TrackGroup(int type, Format... formats) { this.type = type; this.formats = formats; length = formats.length; }

    public Format getFormat(int index) { return formats[index]; }
}
