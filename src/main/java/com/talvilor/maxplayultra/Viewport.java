package com.talvilor.maxplayultra;

import android.content.Context;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Sizes of the dp-based screens. One unit is one dp: 1920x1080 at xhdpi gives 2, so the 960x540
 * viewport the layouts are drawn for fills the screen. Unlike TvStyle.px there is no one-pixel
 * floor, so px(0) stays 0.
 */
final class Viewport {
    static float scale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    static int px(Context context, float value) {
        return Math.round(value * scale(context));
    }

    /**
     * The one-argument setTextSize of these views takes viewport units and sets pixels, so text
     * follows the layout and not the user's font-size setting. The two-argument form is untouched.
     */
    static class Text extends TextView {
        Text(Context context) { super(context); }
        @Override public void setTextSize(float size) { setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale(getContext())); }
    }

    static final class Action extends Button {
        Action(Context context) { super(context); }
        @Override public void setTextSize(float size) { setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale(getContext())); }
    }

    static final class Field extends EditText {
        Field(Context context) { super(context); }
        @Override public void setTextSize(float size) { setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale(getContext())); }
    }
}
