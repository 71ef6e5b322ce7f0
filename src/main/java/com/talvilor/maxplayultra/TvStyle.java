/*
 * Builds TV-sized text views and buttons, scaling sizes from a 1280×720 design through px so the
 * same numbers fit any screen. It also draws their focus-aware backgrounds and tinted icons. focus
 * installs a stateful Surface drawable that repaints from the view's focused and selected states,
 * and Icon draws a named raster asset tinted white.
 */
package com.talvilor.maxplayultra;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

final class TvStyle {
    final MainActivity activity;
    /**
     * Takes the smaller of the two axis ratios so the layout keeps its proportions and fits. A
     * 1920×1080 screen gives 1.5, and a 1920×1200 screen also gives min(1.5, 1.67) = 1.5.
     */
    final float unit;

    TvStyle(MainActivity activity) {
        this.activity = activity;
        unit = Math.min(activity.getResources().getDisplayMetrics().widthPixels / 1280f,
                activity.getResources().getDisplayMetrics().heightPixels / 720f);
    }

    /**
     * Clamps to at least 1, so even px(0) yields one pixel rather than zero.
     */
    int px(float value) {
        return Math.max(1, Math.round(unit * value));
    }

    /**
     * The 12 passed to activity.text is replaced at once by a pixel size, which unlike an sp size
     * does not follow the user's font scale.
     */
    TextView text(String value, float sp, int color) {
        TextView view = activity.text(value, 12, color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(sp));
        view.setIncludeFontPadding(false);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setMaxLines(1);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * icon may be null for a text-only button. setCompoundDrawables uses the drawable's own
     * bounds, which is why Icon sets its size in its constructor.
     */
    Button button(String value, String icon, Runnable action) {
        Button button = new Button(activity);
        button.setId(View.generateViewId());
        button.setText(value);
        button.setTextColor(UltraUI.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(16));
        button.setTypeface(null, Typeface.NORMAL);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(px(18), 0, px(18), 0);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setCompoundDrawablePadding(px(12));
        if (icon != null) button.setCompoundDrawables(new Icon(icon, px(22)), null, null, null);
        focus(button, false, px(24));
        button.setOnClickListener(source -> action.run());
        return button;
    }

    /**
     * Gives the view a new id, replacing any earlier one, so next-focus links must be built after
     * this call. It turns off the platform highlight on API 26+ and the state animator, leaving
     * the Surface drawable alone to show focus. The listener lifts the focused view with elevation
     * and forces a repaint.
     */
    static void focus(View view, boolean gold, float radius) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setId(View.generateViewId());
        if (Build.VERSION.SDK_INT >= 26) view.setDefaultFocusHighlightEnabled(false);
        view.setStateListAnimator(null);
        view.setBackground(new Surface(gold, radius, false));
        view.setOnFocusChangeListener((changed, hasFocus) -> {
            changed.setElevation(hasFocus ? 2f : 0f);
            changed.invalidate();
        });
    }

    /**
     * Because isStateful returns true, the view passes each drawable-state change to
     * onStateChange, which records focused and selected and then repaints.
     */
    static class Surface extends Drawable {
        final boolean gold;
        final float radius;
        final boolean transparent;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        boolean focused;
        boolean selected;

        Surface(boolean gold, float radius, boolean transparent) {
            this.gold = gold;
            this.radius = radius;
            this.transparent = transparent;
        }

        public boolean isStateful() {
            return true;
        }

        protected boolean onStateChange(int[] states) {
            focused = false;
            selected = false;
            for (int state : states) {
                if (state == android.R.attr.state_focused) focused = true;
                if (state == android.R.attr.state_selected) selected = true;
            }
            invalidateSelf();
            return true;
        }

        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            RectF card = new RectF(bounds);
            // The 1.5px inset keeps half of the widest stroke, 2.8, inside the bounds.
            card.inset(1.5f, 1.5f);
            int accent = gold ? UltraUI.GOLD : 0xffe50914;
            paint.setStyle(Paint.Style.FILL);
            if (!transparent) {
                // A vertical fill gradient whose top color changes when selected; transparent
                // skips it so only the outline draws.
                paint.setShader(new LinearGradient(0, card.top, 0, card.bottom,
                        new int[]{selected ? 0xff510b16 : 0xe8190d11, 0xe8080808}, null,
                        Shader.TileMode.CLAMP));
                canvas.drawRoundRect(card, radius, radius, paint);
                paint.setShader(null);
            }
            paint.setStyle(Paint.Style.STROKE);
            if (focused || selected) {
                // Translucent halo just inside the border
                paint.setColor((accent & 0xffffff) | 0x30000000);
                paint.setStrokeWidth(9);
                RectF halo = new RectF(card);
                halo.inset(4, 4);
                canvas.drawRoundRect(halo, radius, radius, paint);
            }
            paint.setColor(focused || selected ? accent : 0xff62404a);
            // Border weight shows state: 2.8 when focused, 2 when only selected, 1 when idle. The
            // halo and accent color appear for either state.
            paint.setStrokeWidth(focused ? 2.8f : selected ? 2f : 1f);
            canvas.drawRoundRect(card, radius, radius, paint);
        }

        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        public void setAlpha(int alpha) {}
        public void setColorFilter(ColorFilter filter) {}
        /**
         * Gives a rounded outline so elevation shadows follow the card shape.
         */
        public void getOutline(Outline outline) {
            outline.setRoundRect(getBounds(), radius);
        }
    }

    /**
     * The SRC_IN filter keeps the asset's alpha but replaces its colors with WHITE, so any tv
     * asset draws as a white silhouette at a fixed square size.
     */
    static class Icon extends Drawable {
        final String name;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Icon(String name, int size) {
            this.name = name;
            paint.setColorFilter(new PorterDuffColorFilter(UltraUI.WHITE, PorterDuff.Mode.SRC_IN));
            setBounds(0, 0, size, size);
        }
        public void draw(Canvas canvas) {
            RasterAssets.draw(canvas, RasterAssets.tv(name), new RectF(getBounds()), paint);
        }
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
        public void setAlpha(int alpha) {}
        public void setColorFilter(ColorFilter filter) {}
    }
}
