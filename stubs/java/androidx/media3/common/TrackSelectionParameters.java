// Stand-in for AndroidX Media3's TrackSelectionParameters: a device/renderer stand-in, no decoding. The
// player keeps and returns them; with no tracks nothing else reads them, and there is no override to keep.
package androidx.media3.common;

import java.util.HashSet;
import java.util.Set;

public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new TrackSelectionParameters(new HashSet<>());
    public final Set<Integer> disabledTrackTypes;

    private TrackSelectionParameters(Set<Integer> disabled) { disabledTrackTypes = disabled; }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private final Set<Integer> disabled;

        private Builder(TrackSelectionParameters from) { disabled = new HashSet<>(from.disabledTrackTypes); }

        public Builder clearOverridesOfType(int trackType) { return this; }
        public Builder setOverrideForType(TrackSelectionOverride override) { return this; }
        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) this.disabled.add(trackType); else this.disabled.remove(trackType); return this;
        }
        public TrackSelectionParameters build() { return new TrackSelectionParameters(disabled); }
    }
}
