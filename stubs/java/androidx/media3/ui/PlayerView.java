// Stand-in for AndroidX Media3's PlayerView: a device/renderer stand-in, no decoding. A plain view over the
// player: an empty content frame where video would be, and a spinner while the player buffers.
package androidx.media3.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_NEVER = 0, SHOW_BUFFERING_WHEN_PLAYING = 1;
    private final ProgressBar buffering;
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int playbackState) { updateBuffering(); }
        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { updateBuffering(); }
    };
    private Player player;
    private int showBuffering;

    public PlayerView(Context context) {
        super(context);
        addView(new AspectRatioFrameLayout(context), new LayoutParams(-1, -1));
        buffering = new ProgressBar(context); buffering.setVisibility(GONE);
        addView(buffering, new LayoutParams(-2, -2, Gravity.CENTER));
    }

    public void setPlayer(Player player) {
        if (this.player != null) this.player.removeListener(listener);
        this.player = player;
        if (player != null) player.addListener(listener);
        updateBuffering();
    }

    // With no video every mode fills the view (see AspectRatioFrameLayout).
    public void setResizeMode(int resizeMode) {}
    public void setShowBuffering(int showBuffering) { this.showBuffering = showBuffering; updateBuffering(); }
    // There is no built-in controller to turn on: the app draws its own controls over this view.
    public void setUseController(boolean useController) {}

    private void updateBuffering() {
        buffering.setVisibility(player != null && showBuffering == SHOW_BUFFERING_WHEN_PLAYING && player.getPlayWhenReady()
                && player.getPlaybackState() == Player.STATE_BUFFERING ? VISIBLE : GONE);
    }
}
