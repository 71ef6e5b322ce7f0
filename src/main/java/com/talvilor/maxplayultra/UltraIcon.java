package com.talvilor.maxplayultra;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * One of the RasterAssets.ultra glyphs as a Drawable. The colour picks the PNG variant (white,
 * green, gold or muted) when drawn, so a later UltraUI.configure is followed.
 */
final class UltraIcon extends Drawable {
    final String name;
    final int color;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    UltraIcon(String name, int size, int color) {
        this.name = name;
        this.color = color;
        // Preset because setCompoundDrawables uses the drawable's existing bounds.
        setBounds(0, 0, size, size);
    }

    public void draw(Canvas canvas) {
        RasterAssets.draw(canvas, RasterAssets.ultra(name, color), new RectF(getBounds()), paint);
    }

    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setAlpha(int alpha) {}
    public void setColorFilter(ColorFilter filter) {}
}
