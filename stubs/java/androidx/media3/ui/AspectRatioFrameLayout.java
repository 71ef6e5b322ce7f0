// Stand-in for AndroidX Media3's AspectRatioFrameLayout: a device/renderer stand-in, no decoding. With no
// video there is no aspect ratio to apply, so every mode fills the frame.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0, RESIZE_MODE_FILL = 3;

    public AspectRatioFrameLayout(Context context) { super(context); }
}
