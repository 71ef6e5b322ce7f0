/*
 * Holds the app's color palette and the custom-drawn widgets that use it. configure reads color
 * strings from a JSON config into the static palette, with built-in defaults. It must run before
 * views read PRIMARY, SECONDARY or GOLD, because Surface and Category keep the color they were
 * given. focus turns a view into a focusable card whose Surface background redraws on focus or
 * press. Category rings a square content frame with glowing circles and clips it to a circle.
 * Crown draws a fixed gold crown, and Brand draws a remote logo loaded with Glide, or a vector
 * mark while none is loaded.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class FusionStyle {
    /**
     * Palette entries are ARGB ints; configure reassigns only PRIMARY, SECONDARY and GOLD, while
     * BLACK, WHITE and MUTED keep these values.
     */
    static int PRIMARY = 0xffe50914;
    static int SECONDARY = 0xffa90912;
    /**
     * This copies PRIMARY's starting value and is not a link: reassigning PRIMARY later does not
     * move GOLD.
     */
    static int GOLD = PRIMARY;
    static int BLACK = 0xff080808;
    static int WHITE = 0xfffafafa;
    static int MUTED = 0xffcccccc;
    static final int SUBSCRIPTION_GOLD = 0xffffd765;

    /**
     * A null config resets all three colors to their defaults, since color then sees an empty
     * value.
     */
    static void configure(JSONObject config) {
        PRIMARY = color(config, "primary_color", 0xffe50914);
        SECONDARY = color(config, "secondary_color", 0xffa90912);
        // GOLD must be set after PRIMARY. A missing or rejected focus_color falls back to the newly
        // configured primary color, not the previous one.
        GOLD = color(config, "focus_color", PRIMARY);
    }

    // Empty values and the listed colors keep the fallback.
    private static int color(JSONObject configuration, String key, int fallback) {
        // An empty default plus trim means an absent key and a whitespace-only value both end up
        // empty.
        String value = configuration == null ? "" : configuration.optString(key, "").trim();
        // The value is lowercased before the lookup, so hex digits in either case match the list.
        if (value.isEmpty()
            || Arrays.asList(
                    "#00d8ff",
                    "#168bff",
                    "#7854ff",
                    "#fbff00",
                    "#00bfff",
                    "#54e5ac",
                    "#55e6ac",
                    "#17c98d"
                ).contains(value.toLowerCase(Locale.ROOT))) {
            return fallback;
        }
        try {
            // Color.parseColor accepts #RRGGBB, #AARRGGBB and some color names, so "#ff0000" gives
            // 0xffff0000; anything else throws IllegalArgumentException, which is caught below to
            // keep the fallback.
            return Color.parseColor(value);
        } catch (IllegalArgumentException invalidColor) {
            return fallback;
        }
    }

    /**
     * The generated id replaces any id the view already had, and this focus listener replaces any
     * earlier one.
     */
    static void focus(View view, int accent, float radius) {
        view.setId(View.generateViewId());
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setClickable(true);
        view.setBackground(new Surface(accent, radius, false));
        // On API 26 and later the system focus highlight is turned off, so only the Surface glow
        // and the scale show focus.
        if (Build.VERSION.SDK_INT >= 26) {
            view.setDefaultFocusHighlightEnabled(false);
        }
        view.setOnFocusChangeListener((changedView, focused) -> {
            // A focused view grows to 1.018 times its size, about 1.8% larger, over 120 ms and
            // shrinks back to 1 on blur.
            changedView.animate()
                    .scaleX(focused ? 1.018f : 1f)
                    .scaleY(focused ? 1.018f : 1f)
                    .setDuration(120L)
                    .start();
            changedView.invalidate();
        });
    }

    /**
     * Rounded-rectangle background that reads its host's drawable state: focused or pressed counts
     * as engaged. borderOnly skips the gradient fill, and primary gives the resting state the
     * strong fill and a brighter border.
     */
    static final class Surface extends Drawable {
        final int color;
        final float radius;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final boolean borderOnly;
        final boolean primary;

        Surface(int color, float radius, boolean borderOnly) {
            this(color, radius, borderOnly, false);
        }

        Surface(int color, float radius, boolean borderOnly, boolean primary) {
            this.color = color;
            this.radius = radius;
            this.borderOnly = borderOnly;
            this.primary = primary;
        }

        @Override
        public boolean isStateful() {
            // Returning true makes the host pass drawable state changes here; otherwise focus and
            // press would never change the look.
            return true;
        }

        @Override
        protected boolean onStateChange(int[] ignored) {
            // Returning true tells the host the appearance changed, and invalidateSelf schedules
            // the redraw.
            invalidateSelf();
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            boolean engaged = false;
            for (int state : getState()) {
                if (state == android.R.attr.state_focused || state == android.R.attr.state_pressed) {
                    engaged = true;
                }
            }
            RectF rect = new RectF(getBounds());
            // The inset grows with the corner radius but never drops below 0.7: radius 22 gives 1,
            // radius 11 gives 0.7 instead of 0.5, and radius 44 gives 2.
            float scale = Math.max(.7f, radius / 22f);
            rect.inset(scale, scale);
            paint.setStyle(Paint.Style.FILL);
            if (!borderOnly) {
                // A card that is neither engaged nor primary gets the translucent dark pair;
                // otherwise it gets the opaque pair. The gradient runs vertically from rect.top to
                // rect.bottom, and null positions spread the two colors evenly.
                boolean quiet = !engaged && !primary;
                int[] gradient = quiet
                        ? new int[]{0xeb180e10, 0xef080808}
                        : new int[]{0xff920913, 0xff240609};
                paint.setShader(new LinearGradient(
                        0,
                        rect.top,
                        0,
                        rect.bottom,
                        gradient,
                        null,
                        Shader.TileMode.CLAMP
                ));
                canvas.drawRoundRect(rect, radius, radius, paint);
                // The shader is cleared so the stroke passes below paint a plain color.
                paint.setShader(null);
            }
            paint.setStyle(Paint.Style.STROKE);
            // An engaged card gets 4 passes, a resting border-only or primary card gets 3 and any
            // other card gets 1. Passes go from widest to narrowest: halos are level*2.4*scale
            // wide and the edge is 1.7*scale. At scale 1, an engaged card draws halos of 9.6, 7.2
            // and 4.8 at alpha 24, then the edge at alpha 255.
            int glowLevels = engaged ? 4 : (borderOnly || primary ? 3 : 1);
            for (int level = glowLevels; level >= 1; level--) {
                float width = (level == 1 ? 1.7f : level * 2.4f) * scale;
                paint.setStrokeWidth(width);
                // setColor also resets the alpha to the color's own alpha, so it must come before
                // setAlpha on every pass.
                paint.setColor(color);
                paint.setAlpha(level == 1
                        ? (engaged || primary ? 255 : 200)
                        : (engaged ? 24 : 16));
                canvas.drawRoundRect(rect, radius, radius, paint);
            }
            // Leaves the shared Paint at full alpha and FILL style after the stroke passes.
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void setAlpha(int ignored) {
        }

        @Override
        public void setColorFilter(ColorFilter ignored) {
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because the resting fill and the halos are partly transparent and the
            // rounded corners leave pixels uncovered.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Children go into content, a centered square whose side is the smaller view dimension;
     * dispatchDraw draws glow rings around it and clips it to a circle.
     */
    static final class Category extends FrameLayout {
        final int color;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final FrameLayout content;

        Category(Context context, int color) {
            super(context);
            this.color = color;
            setWillNotDraw(false);
            setClipChildren(false);
            setClipToPadding(false);
            content = new FrameLayout(context);
            // content starts at 0x0 and gets its real size only in onSizeChanged.
            addView(content, new LayoutParams(0, 0, Gravity.CENTER));
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            LayoutParams params = (LayoutParams) content.getLayoutParams();
            // A 300x200 view gives a 200x200 content square centered in it.
            params.width = params.height = Math.min(width, height);
            content.setLayoutParams(params);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // The radius is 0.445 of the smaller side: 200 gives 89, and the widest halo,
            // 5*0.025*89 = 11.1 px wide, reaches about 94.6 px from the center, which is inside
            // the 100 px half-side.
            float radius = Math.min(getWidth(), getHeight()) * .445f;
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            paint.setStyle(Paint.Style.STROKE);
            // Four halo passes, level*0.025*radius wide with alpha 35 when this view has focus and
            // 22 otherwise, then a solid ring 0.028 or 0.021 of the radius wide.
            for (int level = 5; level >= 1; level--) {
                paint.setColor(color);
                paint.setAlpha(level == 1
                        ? 255
                        : (isFocused() ? 35 : 22));
                paint.setStrokeWidth((level == 1
                        ? (isFocused() ? .028f : .021f)
                        : level * .025f) * radius);
                canvas.drawCircle(centerX, centerY, radius, paint);
            }
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.FILL);
            // The clip sits 2 px inside the ring's center line, so children drawn after the rings
            // don't cover the thin solid ring; save and restoreToCount keep the clip from
            // affecting later drawing.
            int saved = canvas.save();
            Path clip = new Path();
            clip.addCircle(centerX, centerY, radius - 2f, Path.Direction.CW);
            canvas.clipPath(clip);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    /**
     * The crown is drawn on a 60x60 grid stretched to the view, with x and y scaled separately, so
     * a view that isn't square distorts it. It always uses SUBSCRIPTION_GOLD, never the
     * configurable palette.
     */
    static final class Crown extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Crown(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(getWidth() / 60f, getHeight() / 60f);
            paint.setColor(SUBSCRIPTION_GOLD);
            Path path = new Path();
            path.moveTo(8, 20);
            path.lineTo(19, 30);
            path.lineTo(30, 10);
            path.lineTo(41, 30);
            path.lineTo(52, 20);
            path.lineTo(46, 44);
            path.lineTo(14, 44);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawRoundRect(new RectF(14, 48, 46, 52), 2, 2, paint);
            for (float[] point : new float[][]{{8, 18}, {30, 8}, {52, 18}}) {
                canvas.drawCircle(point[0], point[1], 3, paint);
            }
            canvas.restore();
        }
    }

    /**
     * Shows the configured logo, or a built-in vector mark until one is loaded. The view listens
     * for preference changes only while attached and reloads when the logo URL or revision
     * changes.
     */
    static class Brand extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Drawable remoteLogo;
        CustomTarget<Drawable> logoTarget;
        String logoKey = "";
        final SharedPreferences.OnSharedPreferenceChangeListener brandListener =
            (preferences, key) -> {
                if ("support_config".equals(key)) {
                    // Only the "support_config" key triggers a refresh, and post runs it on the
                    // view's UI thread.
                    post(this::refreshLogo);
                }
            };

        Brand(Context context) {
            super(context);
            setContentDescription("NOVA TV");
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Registers here and unregisters on detach; detaching also resets logoKey, so a view
            // attached again always starts a new load.
            repository().prefs.registerOnSharedPreferenceChangeListener(brandListener);
            refreshLogo();
        }

        @Override
        protected void onDetachedFromWindow() {
            repository().prefs.unregisterOnSharedPreferenceChangeListener(brandListener);
            if (logoTarget != null) {
                Glide.with(getContext().getApplicationContext()).clear(logoTarget);
            }
            logoTarget = null;
            logoKey = "";
            remoteLogo = null;
            super.onDetachedFromWindow();
        }

        private Repository repository() {
            // Works only when the application context is an UltraApp; any other context makes this
            // cast throw ClassCastException.
            return ((UltraApp) getContext().getApplicationContext()).repository;
        }

        void refreshLogo() {
            Repository repository = repository();
            String url = BrandSource.resolve(repository.config.optString("logo"), "https://brand.example");
            // The key pairs the URL with the logo_revision value: raising the revision changes the
            // key, which forces a reload and gives Glide a new signature, so a cached image isn't
            // reused.
            String key = url + "|" + repository.config.optString("logo_revision");
            if (key.equals(logoKey)) {
                return;
            }
            logoKey = key;
            if (logoTarget != null) {
                Glide.with(getContext().getApplicationContext()).clear(logoTarget);
            }
            // Dropping the old logo first lets the vector mark show while the new image loads, or
            // for good when the URL is empty.
            remoteLogo = null;
            invalidate();
            setContentDescription(repository.config.optString("app_name", "NOVA TV"));
            if (url.isEmpty()) {
                return;
            }
            // requested is captured so that a slower, older load finishing after a newer refresh
            // is dropped by the key check in onResourceReady.
            String requested = key;
            // Glide is asked for an image sized to fit 640x400.
            logoTarget = new CustomTarget<Drawable>(640, 400) {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    if (requested.equals(logoKey)) {
                        remoteLogo = resource;
                        invalidate();
                    }
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    // Glide calls this when the target is cleared, so the view stops drawing a
                    // drawable it no longer owns.
                    remoteLogo = null;
                    invalidate();
                }
            };
            Glide.with(getContext().getApplicationContext())
                    .load(url)
                    .signature(new ObjectKey(key))
                    .into(logoTarget);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (remoteLogo != null) {
                // Fit-inside scale, where Math.max(1, ...) guards against an intrinsic size of 0
                // or -1. A 640x400 logo in a 320x100 view gives min(0.5, 0.25) = 0.25, so it draws
                // at 160x100 from x 80 to 240.
                float scale = Math.min(
                        getWidth() / (float) Math.max(1, remoteLogo.getIntrinsicWidth()),
                        getHeight() / (float) Math.max(1, remoteLogo.getIntrinsicHeight())
                );
                int width = Math.round(remoteLogo.getIntrinsicWidth() * scale);
                int height = Math.round(remoteLogo.getIntrinsicHeight() * scale);
                remoteLogo.setBounds(
                        (getWidth() - width) / 2,
                        (getHeight() - height) / 2,
                        (getWidth() + width) / 2,
                        (getHeight() + height) / 2
                );
                remoteLogo.draw(canvas);
                return;
            }
            // The vector mark is designed in a 160x100 box, scaled uniformly to fit and centered;
            // a 320x100 view gives scale 1 and a shift of 80 px in x.
            float scale = Math.min(getWidth() / 160f, getHeight() / 100f);
            canvas.save();
            canvas.translate(
                    (getWidth() - 160f * scale) / 2f,
                    (getHeight() - 100f * scale) / 2f
            );
            canvas.scale(scale, scale);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            Path path = new Path();
            path.moveTo(40, 4);
            path.lineTo(80, 31);
            path.lineTo(120, 4);
            path.lineTo(120, 70);
            path.lineTo(101, 70);
            path.lineTo(101, 35);
            path.lineTo(80, 49);
            path.lineTo(59, 35);
            path.lineTo(59, 70);
            path.lineTo(40, 70);
            path.close();
            canvas.drawPath(path, paint);
            // The triangle is drawn after the white shape, so it lies on top of it.
            paint.setColor(0xffff1027);
            Path play = new Path();
            play.moveTo(83, 25);
            play.lineTo(108, 42);
            play.lineTo(83, 58);
            play.close();
            canvas.drawPath(play, paint);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextSize(25);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("NOVA  TV", 80, 96, paint);
            // Resets the text alignment, which this Paint keeps between draws.
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.restore();
        }
    }
}
