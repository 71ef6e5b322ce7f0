/*
 * Shows an image placed by its own matrix and darkens the image's left edge with a gradient band.
 * frame() recomputes the matrix and band whenever the drawable or the view size changes, and
 * onDraw paints the band over the drawn image.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Imagem de fundo enquadrada por matriz, com atenuação na borda esquerda
 * da imagem.
 */
final class CineBackdrop extends ImageView {
    /**
     * Paint for the left-edge gradient; its shader is rebuilt on each draw.
     */
    final Paint fade = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * When true, wide images cover the whole view instead of fitting inside it.
     */
    final boolean fillScreen;
    float fadeStart;
    float fadeWidth;

    CineBackdrop(Context context) {
        this(context, false);
    }

    CineBackdrop(Context context, boolean fillScreen) {
        super(context);
        this.fillScreen = fillScreen;
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        frame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        frame();
    }

    void frame() {
        Drawable drawable = getDrawable();
        // Needs a laid-out view and a drawable with a known intrinsic size; otherwise the previous
        // matrix and fade are left as they were.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0) return;
        float aspect = drawable.getIntrinsicWidth()
                / (float) drawable.getIntrinsicHeight();
        float scale;
        float x;
        float y;
        // Images less than 1.3 times as wide as tall are treated as posters. E.g. a 600×900 image
        // in a 1920×1080 view: scale = min(1.2, 1152/600) = 1.2, so the image is 720 px wide and x
        // = 1478.4 - 360 = 1118.4.
        if (aspect < 1.3f) {
            // Pôster vertical: centrado na parte direita da tela.
            scale = Math.min(getHeight() / (float) drawable.getIntrinsicHeight(),
                    getWidth() * 0.60f / drawable.getIntrinsicWidth());
            x = getWidth() * 0.77f - drawable.getIntrinsicWidth() * scale / 2f;
            y = (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f;
        } else if (fillScreen) {
            // Cover scaling, centred horizontally and pinned to the top, so the bottom may be
            // cropped and x may be negative.
            scale = Math.max(getWidth() / (float) drawable.getIntrinsicWidth(),
                    getHeight() / (float) drawable.getIntrinsicHeight());
            x = (getWidth() - drawable.getIntrinsicWidth() * scale) / 2f;
            y = 0f;
        } else {
            // Imagem horizontal encaixada e alinhada à borda direita.
            scale = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(),
                    getHeight() / (float) drawable.getIntrinsicHeight());
            x = getWidth() - drawable.getIntrinsicWidth() * scale;
            y = (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f;
        }
        // The fade starts at the image's left edge, clamped to the view, and spans 28% of the
        // scaled width (201.6 px in the poster example).
        fadeStart = Math.max(0, x);
        fadeWidth = drawable.getIntrinsicWidth() * scale * 0.28f;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(x, y);
        setImageMatrix(matrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // fadeWidth stays 0 until frame has placed a drawable.
        if (fadeWidth <= 0) return;
        // The gradient runs from opaque near-black to the same colour with zero alpha.
        fade.setShader(new LinearGradient(fadeStart, 0, fadeStart + fadeWidth, 0,
                new int[]{0xff080808, 0x080808},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(fadeStart, 0, fadeStart + fadeWidth, getHeight(), fade);
    }
}
