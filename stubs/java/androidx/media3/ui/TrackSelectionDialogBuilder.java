// Stand-in for AndroidX Media3's TrackSelectionDialogBuilder: a device/renderer stand-in, no decoding. A
// plain AlertDialog listing "None" (if shown) and "Auto", as the stand-in player has no tracks to list;
// picking an entry applies it to the player's track selection parameters.
package androidx.media3.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import androidx.media3.common.Player;

public final class TrackSelectionDialogBuilder {
    private final Context context;
    private final CharSequence title;
    private final Player player;
    private final int trackType;
    private boolean showDisableOption;

    public TrackSelectionDialogBuilder(Context context, CharSequence title, Player player, int trackType) {
        this.context = context; this.title = title; this.player = player; this.trackType = trackType;
    }

    // With no tracks there is no adaptive (several-track) choice to allow.
    public TrackSelectionDialogBuilder setAllowAdaptiveSelections(boolean allowAdaptiveSelections) { return this; }
    public TrackSelectionDialogBuilder setShowDisableOption(boolean showDisableOption) { this.showDisableOption = showDisableOption; return this; }

    public Dialog build() {
        boolean disabled = player.getTrackSelectionParameters().disabledTrackTypes.contains(trackType);
        String[] names = showDisableOption ? new String[]{"None", "Auto"} : new String[]{"Auto"};
        return new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(names, showDisableOption && !disabled ? 1 : 0, (dialog, which) -> {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(trackType, showDisableOption && which == 0).build());
            dialog.dismiss();
        }).create();
    }
}
