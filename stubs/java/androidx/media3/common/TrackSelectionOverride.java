// Stand-in for AndroidX Media3's TrackSelectionOverride: a device/renderer stand-in, no decoding; one
// chosen track of a group.
package androidx.media3.common;

public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final int trackIndex;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) { this.mediaTrackGroup = mediaTrackGroup; this.trackIndex = trackIndex; }
}
