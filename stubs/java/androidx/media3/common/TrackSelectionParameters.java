// Stand-in for AndroidX Media3's TrackSelectionParameters: a device/renderer stand-in, no decoding. The
// player keeps and returns them; with no tracks nothing else reads them.
package androidx.media3.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new TrackSelectionParameters(new HashSet<>(), new HashMap<>());
    public final Set<Integer> disabledTrackTypes;
    /** Keyed by track type: setOverrideForType replaces any override of the same type. */
    public final Map<Integer, TrackSelectionOverride> overrides;

    private TrackSelectionParameters(Set<Integer> disabled, Map<Integer, TrackSelectionOverride> overrides) {
        disabledTrackTypes = Collections.unmodifiableSet(disabled); this.overrides = Collections.unmodifiableMap(overrides);
    }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private final Set<Integer> disabled;
        private final Map<Integer, TrackSelectionOverride> overrides;

        private Builder(TrackSelectionParameters from) { disabled = new HashSet<>(from.disabledTrackTypes); overrides = new HashMap<>(from.overrides); }

        public Builder clearOverridesOfType(int trackType) { overrides.remove(trackType); return this; }
        public Builder setOverrideForType(TrackSelectionOverride override) { overrides.put(override.mediaTrackGroup.type, override); return this; }
        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) this.disabled.add(trackType); else this.disabled.remove(trackType); return this;
        }
        // Copies, so a builder used again does not change what it built.
        public TrackSelectionParameters build() { return new TrackSelectionParameters(new HashSet<>(disabled), new HashMap<>(overrides)); }
    }
}
