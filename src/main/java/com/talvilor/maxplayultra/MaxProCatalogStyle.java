/*
 * Supplies the catalog screen's palette and three drawing pieces: a full-size backdrop view
 * painted with a diagonal gradient, a stateful rounded Drawable whose fill, border and glow switch
 * on focus or selection, and a Brand subclass. Surface holds only two state flags. They are set in
 * onStateChange and read in draw, so a change in the host view's state is what repaints it.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

// Colors, backdrop and rounded surfaces for the catalog screen.
final class MaxProCatalogStyle {
    /**
     * Packed ARGB ints, where the leading ff byte makes each color fully opaque.
     */
    static final int BLACK = 0xff090708;
    static final int RED = 0xffe50914;
    static final int MUTED = 0xffc4bfc2;
    static final int WHITE = 0xfff5f2f3;


    static final class Background extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Background(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(BLACK);
            // A new gradient is built on every draw and runs from corner (0,0) to (width,height),
            // so it always matches the current size. With null positions, the three colors are
            // spaced evenly.
            paint.setShader(new LinearGradient(
                0, 0,
                getWidth(), getHeight(),
                new int[]{0xff180307, 0xff080708, 0xff120204},
                null,
                Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setShader(null);
        }
    }

    static final class Surface extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final float radius;
        boolean focused;
        boolean selected;

        Surface(float radius) {
            this.radius = radius;
        }

        /**
         * Returning true makes the framework pass the host view's drawable state to onStateChange.
         * Without it, focus and selection would never reach the flags.
         */
        @Override public boolean isStateful() {
            return true;
        }

        /**
         * Both flags are reset and rebuilt from the whole array on each call, so a state that is
         * no longer present turns its flag off. Returning true reports that the drawable changed.
         */
        @Override protected boolean onStateChange(int[] states) {
            focused = false;
            selected = false;
            for (int state : states) {
                focused |= state == android.R.attr.state_focused;
                selected |= state == android.R.attr.state_selected;
            }
            invalidateSelf();
            return true;
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            RectF rect = new RectF(bounds);
            // Insetting by 1.5px keeps the centered stroke inside the bounds, since half of the
            // widest stroke (2.5px) is only 1.25px.
            rect.inset(1.5f, 1.5f);
            boolean active = focused || selected;
            paint.setStyle(Paint.Style.FILL);
            // Vertical gradient from the top to the bottom of the inset rect. The inactive colors
            // use the dd alpha byte, so they are partly see-through, which matches the TRANSLUCENT
            // result of getOpacity.
            paint.setShader(new LinearGradient(
                0, rect.top,
                0, rect.bottom,
                active ? new int[]{RED, 0xff6e060d} : new int[]{0xdd1b0b0f, 0xdd090708},
                null,
                Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(active ? RED : 0xff54272e);
            paint.setStrokeWidth(active ? 2.5f : 1f);
            // Only the active border gets a glow. The shadow layer is cleared right after drawing
            // because this paint is reused, and a later inactive draw must not inherit it.
            if (active) {
                paint.setShadowLayer(10f, 0f, 0f, 0x99e50914);
                canvas.drawRoundRect(rect, radius, radius, paint);
                paint.clearShadowLayer();
            } else {
                canvas.drawRoundRect(rect, radius, radius, paint);
            }
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override public void setAlpha(int alpha) {
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
        }

        /**
         * The outline follows the full bounds with the same radius, not the inset rect, so
         * outline-based shadows or clipping take the rounded shape.
         */
        @Override public void getOutline(Outline outline) {
            outline.setRoundRect(getBounds(), radius);
        }
    }

    static final class Brand extends FusionStyle.Brand {
        Brand(Context context) {
            super(context);
        }
    }

}
