// Stand-in for AndroidX Media3's TrackSelectionOverride: a device/renderer stand-in, no decoding; one
// chosen track of a group, which the stand-in player (no tracks) never has to apply.
package androidx.media3.common;

public final class TrackSelectionOverride {
    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {}
}
