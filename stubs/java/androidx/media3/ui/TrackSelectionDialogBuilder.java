// Stand-in for AndroidX Media3's TrackSelectionDialogBuilder: a device/renderer stand-in, no decoding. A
// plain AlertDialog listing "None" (if shown), "Auto" and the player's supported tracks of one type (the
// stand-in player has none); picking an entry applies it to the player's track selection parameters.
package androidx.media3.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public final class TrackSelectionDialogBuilder {
    private final Context context;
    private final CharSequence title;
    private final Player player;
    private final int trackType;
    private boolean showDisableOption;

    public TrackSelectionDialogBuilder(Context context, CharSequence title, Player player, int trackType) {
        this.context = context; this.title = title; this.player = player; this.trackType = trackType;
    }

    // Tracks are chosen one at a time here, so there is no adaptive (several-track) choice to allow.
    public TrackSelectionDialogBuilder setAllowAdaptiveSelections(boolean allowAdaptiveSelections) { return this; }
    public TrackSelectionDialogBuilder setShowDisableOption(boolean showDisableOption) { this.showDisableOption = showDisableOption; return this; }

    public Dialog build() {
        List<String> names = new ArrayList<>(); List<UnaryOperator<TrackSelectionParameters.Builder>> choices = new ArrayList<>();
        boolean disabled = player.getTrackSelectionParameters().disabledTrackTypes.contains(trackType); int checked = 0;
        if (showDisableOption) { names.add("None"); choices.add(b -> b.clearOverridesOfType(trackType).setTrackTypeDisabled(trackType, true)); if (!disabled) checked = 1; }
        names.add("Auto"); choices.add(b -> b.clearOverridesOfType(trackType).setTrackTypeDisabled(trackType, false));
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) if (group.getType() == trackType)
            for (int i = 0; i < group.length; i++) if (group.isTrackSupported(i)) {
                Format f = group.getTrackFormat(i); int track = i;
                if (!disabled && group.isTrackSelected(i)) checked = names.size();
                names.add(f.label != null ? f.label : f.language != null ? f.language : f.height > 0 ? f.height + "p" : "Track " + (i + 1));
                choices.add(b -> b.setTrackTypeDisabled(trackType, false).setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), track)));
            }
        return new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(names.toArray(new String[0]), checked, (dialog, which) -> {
            player.setTrackSelectionParameters(choices.get(which).apply(player.getTrackSelectionParameters().buildUpon()).build());
            dialog.dismiss();
        }).create();
    }
}
