// Stand-in for AndroidX Media3's Tracks: a device/renderer stand-in, no decoding. The stand-in ExoPlayer
// has no tracks, so its Tracks has no groups; the types serve the app's track menus.
package androidx.media3.common;

import java.util.List;

public final class Tracks {
    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = groups; }

    public List<Group> getGroups() { return groups; }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] supported, selected;

        public Group(TrackGroup mediaTrackGroup, boolean[] supported, boolean[] selected) {
            this.mediaTrackGroup = mediaTrackGroup; this.supported = supported; this.selected = selected; length = mediaTrackGroup.length;
        }

        public int getType() { return mediaTrackGroup.type; }
        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }
        public Format getTrackFormat(int trackIndex) { return mediaTrackGroup.getFormat(trackIndex); }
        public boolean isTrackSupported(int trackIndex) { return supported[trackIndex]; }
        public boolean isTrackSelected(int trackIndex) { return selected[trackIndex]; }
    }
}
