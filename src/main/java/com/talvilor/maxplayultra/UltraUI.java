/*
 * Holds the shared palette, small view helpers, and custom-drawn views for nav icons, the
 * backdrop, home cards and a crown. Colors come from FusionStyle: GREEN and GOLD are mutable
 * statics that configure refreshes, while WHITE, MUTED and BLACK are fixed once the class loads.
 * focus and button give views a rounded box whose fill, border, elevation and scale change on
 * focus, and linkRow chains left and right focus across a row.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class UltraUI {
    static int GREEN = FusionStyle.PRIMARY;
    /**
     * Holds the primary value until configure replaces it with FusionStyle.GOLD.
     */
    static int GOLD = FusionStyle.PRIMARY;
    static final int WHITE = FusionStyle.WHITE;
    static final int MUTED = FusionStyle.MUTED;
    static final int BLACK = FusionStyle.BLACK;

    /**
     * FusionStyle.configure must run first so the two copies below read its updated values. Views
     * that read GREEN or GOLD at draw or focus time pick up the change on their next repaint.
     */
    static void configure(JSONObject config) {
        FusionStyle.configure(config);
        GREEN = FusionStyle.PRIMARY;
        GOLD = FusionStyle.GOLD;
    }

    /**
     * Returns the fallback for a missing or empty key, for any of the six listed hex strings
     * (compared case-insensitively with Locale.ROOT), or for text that Color.parseColor rejects.
     * Otherwise it returns the parsed ARGB value, so "#ff0000" gives 0xffff0000.
     */
    static int themeColor(JSONObject config, String key, int fallback) {
        String value = config.optString(key, "");
        if (value.isEmpty() || Arrays.asList("#54e5ac", "#55e6ac", "#17c98d", "#ffca69", "#d9ac52", "#e9bf70").contains(value.toLowerCase(Locale.ROOT)))
            return fallback;
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    static int dp(Context context, float value) {
        return Viewport.px(context, value);
    }

    /**
     * The stroke is a fixed 1 pixel regardless of density, while radius is used in pixels as
     * passed.
     */
    static GradientDrawable box(int color, int stroke, float radius) {
        GradientDrawable box = new GradientDrawable();
        box.setColor(color);
        box.setCornerRadius(radius);
        box.setStroke(1, stroke);
        return box;
    }

    /**
     * Each focus change builds a new box and reads GOLD at that moment, so a theme change shows on
     * the next focus. The 1.025 scale grows the view around its pivot, which is its center by
     * default, over 130 ms.
     */
    static void focus(View view) {
        view.setId(View.generateViewId());
        view.setFocusable(true);
        view.setClickable(true);
        view.setBackground(box(0xdd140e10, 0xff573035, dp(view.getContext(), 8)));
        view.setOnFocusChangeListener((target, focused) -> {
            target.setBackground(box(focused ? 0xff440910 : 0xdd140e10, focused ? GOLD : 0xff573035, dp(target.getContext(), 8)));
            target.setElevation(dp(target.getContext(), focused ? 8 : 0));
            target.animate().scaleX(focused ? 1.025f : 1f).scaleY(focused ? 1.025f : 1f).setDuration(130).start();
        });
    }

    /**
     * setTextSize here takes sp, so these sizes follow the user's font scale.
     */
    static TextView text(Context context, String value, float size, int color) {
        TextView text = new Viewport.Text(context);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setFontFeatureSettings("kern");
        return text;
    }

    /**
     * Text is 13sp with 12dp by 6dp padding. focus assigns a fresh id, so any linkRow over this
     * button must run after it is built.
     */
    static Button button(Context context, String label, Runnable action) {
        Button button = new Viewport.Action(context);
        button.setText(label);
        button.setTextColor(WHITE);
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6));
        focus(button);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Points each view's left and right focus at its neighbours by id, and the end views point at
     * themselves so sideways focus stays in the row. For a, b and c, a's left is a and c's right
     * is c. Ids must be final before the call.
     */
    static void linkRow(View... views) {
        for (int i = 0; i < views.length; i++) {
            views[i].setNextFocusLeftId(views[Math.max(0, i - 1)].getId());
            views[i].setNextFocusRightId(views[Math.min(views.length - 1, i + 1)].getId());
        }
    }

    static class Brand extends FusionStyle.Brand {
        Brand(Context context) { super(context); }
    }

    /**
     * The focus listener only invalidates, so onDraw can pick the focused or unfocused asset from
     * isFocused.
     */
    static class NavIcon extends View {
        final int icon;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        NavIcon(Context context, int icon, String description) {
            super(context);
            this.icon = icon;
            setId(View.generateViewId());
            setFocusable(true);
            setClickable(true);
            setContentDescription(description);
            setOnFocusChangeListener((view, focused) -> { invalidate(); });
        }
        @Override protected void onDraw(Canvas canvas) {
            // Draws in the largest centered square; a 120×80 view gives an 80px square starting
            // 20px from the left.
            float size = Math.min(getWidth(), getHeight());
            float left = (getWidth() - size) / 2f;
            float top = (getHeight() - size) / 2f;
            RasterAssets.draw(canvas, RasterAssets.nav(icon, isFocused()), new RectF(left, top, left + size, top + size), paint);
        }
    }

    /**
     * Paints black, then stretches the bitmap over the whole view without keeping its aspect
     * ratio. When the bitmap is null, only black shows.
     */
    static class Background extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Bitmap image = RasterAssets.bitmap(R.drawable.cine_background);
        Background(Context context) { super(context); }
        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(BLACK);
            if (image != null) canvas.drawBitmap(image, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        }
    }

    static class HomeCard extends View {
        final int index;
        final String label;
        final Bitmap art;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        HomeCard(Context context, int index, String label) {
            super(context);
            this.index = index;
            this.label = label;
            this.art = RasterAssets.bitmap(RasterAssets.home(index));
            setContentDescription(label);
            setId(View.generateViewId());
            setFocusable(true);
            setClickable(true);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            if (Build.VERSION.SDK_INT >= 26) setDefaultFocusHighlightEnabled(false);
            setOnFocusChangeListener((view, focused) -> {
                animate().scaleX(focused ? 1.035f : 1f).scaleY(focused ? 1.035f : 1f).setDuration(150).start();
                invalidate();
            });
        }
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), inset = dp(getContext(), 5), radius = dp(getContext(), 12);
            RectF card = new RectF(inset, inset, w - inset, h - inset);
            boolean focused = isFocused();
            paint.setShader(null);
            paint.setColor(BLACK);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(card, radius, radius, paint);
            paint.clearShadowLayer();
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(card, radius, radius, Path.Direction.CW);
            // The clip keeps the art and the bottom fade inside the rounded corners. restore
            // removes it before the border is stroked.
            canvas.clipPath(clip);
            if (art != null) canvas.drawBitmap(art, null, card, paint);
            // Fades from transparent at 45% of the height to opaque at the bottom, so the label at
            // 89% stands out over the art.
            paint.setShader(new LinearGradient(0, h * .45f, 0, h,
                    new int[]{0x00000000, 0xdd000000, 0xff000000}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(card, paint);
            paint.setShader(null);
            canvas.restore();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(getContext(), focused ? 2.5f : 0.6f));
            paint.setColor(focused ? GOLD : 0xff6d2028);
            canvas.drawRoundRect(card, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            // Placement is proportional: the icon sits 10% from the left and 62% down and is 26%
            // of the width square, and the label baseline is at 89% of the height. A 300×400 card
            // puts a 78px icon at 30,248.
            float left = w * .10f, icon = w * .26f, top = h * .62f;
            RasterAssets.draw(canvas, RasterAssets.homeIcon(index, focused), new RectF(left, top, left + icon, top + icon), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(WHITE);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextSize(w * .112f);
            canvas.drawText(label, left, h * .89f, paint);
            // The accent bar reads GOLD or GREEN at draw time, so it follows both focus and theme
            // changes.
            paint.setColor(focused ? GOLD : GREEN);
            canvas.drawRoundRect(new RectF(left, h * .930f, left + w * .150f, h * .943f), 4, 4, paint);
        }
    }

    /**
     * Decorative only, so it is hidden from accessibility, and the crown asset is stretched to the
     * view bounds.
     */
    static class Crown extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Crown(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            RasterAssets.draw(canvas, R.drawable.ic_crown, new RectF(0, 0, getWidth(), getHeight()), paint);
        }
    }
}
