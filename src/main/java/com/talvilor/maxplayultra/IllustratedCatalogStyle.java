/*
 * Supplies hand-drawn catalog graphics: Icon paints a named glyph, Surface paints a card
 * background that changes with focused and selected state, and Title draws a KiDS or ANIMES
 * heading. Icon and Surface derive a scale factor from their bounds so shapes and stroke widths
 * grow with the drawable. Each class keeps one Paint per instance, so every drawing path sets the
 * style, colour, shader or alignment it needs and resets what later draws rely on.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Drawn icons, card surfaces and section titles for the catalog screens. */
final class IllustratedCatalogStyle {
    /**
     * Surface's focus glow uses the same RGB as RED.
     */
    static final int GOLD = 0xffffdc47, RED = 0xffff293a;
    static final int PINK = 0xffdc7cff;

    /**
     * Draws in a 48 by 48 unit square scaled by the bounds' width; the constructor gives it square
     * bounds of the given size.
     */
    static class Icon extends Drawable {
        final String name; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Icon(String name, int size) { this.name = name; setBounds(0, 0, size, size); }
        @Override public void draw(Canvas c) {
            c.save();
            c.translate(getBounds().left, getBounds().top);
            float s = getBounds().width() / 48f; c.scale(s, s);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GOLD);
            if (name.equals("fav") || name.equals("star")) {
                Path p = new Path();
                // Ten vertices 36 degrees apart starting straight up, alternating radius 22 and 10
                // around (24, 24): i = 0 gives (24, 2), and odd i give the inner corners of a
                // five-pointed star.
                for (int i = 0; i < 10; i++) {
                    double a = -Math.PI / 2 + i * Math.PI / 5;
                    float r = i % 2 == 0 ? 22 : 10;
                    float x = 24 + (float) Math.cos(a) * r, y = 24 + (float) Math.sin(a) * r;
                    if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
                }
                p.close(); c.drawPath(p, paint);
            } else if (name.equals("all")) {
                paint.setColor(0xffefffff);
                // Four 16-unit rounded squares at 6 and 27 on each axis form a two-by-two grid
                // with a 5-unit gap.
                for (int x : new int[]{6, 27}) for (int y : new int[]{6, 27}) c.drawRoundRect(x, y, x + 16, y + 16, 4, 4, paint);
            } else if (name.equals("resume")) {
                paint.setColor(0xffd78bff); c.drawRoundRect(3, 14, 45, 44, 5, 5, paint);
                // The strip turns 12 degrees counterclockwise about its lower-left corner; save
                // and restore limit the rotation to the strip and its dark bars at x 8, 21 and 34.
                c.save(); c.rotate(-12, 3, 14); c.drawRoundRect(3, 4, 45, 14, 3, 3, paint);
                paint.setColor(0xff37244c);
                for (int x = 8; x < 44; x += 13) c.drawRect(x, 4, x + 5, 14, paint); c.restore();
                paint.setColor(0xff301844); Path play = new Path();
                play.moveTo(19, 22); play.lineTo(32, 29); play.lineTo(19, 37); play.close();
                c.drawPath(play, paint);
            } else {
                // Any other name draws a centred character, falling back to ✦ in PINK for names
                // not listed.
                String emoji = name.equals("infantis") ? "😃" : (name.equals("aventuras") || name.equals("romance")) ? "♥" :
                        name.equals("animais") ? "🐾" : name.equals("fantasia") ? "🧙" : name.equals("comedia") ? "🎮" :
                        name.equals("acao") ? "⚔" : name.equals("misterio") ? "🔍" : "✦";
                paint.setColor(name.equals("acao") ? 0xffff797c : (name.equals("romance") || name.equals("aventuras")) ? 0xffff5594 : name.equals("comedia") ? RED : PINK);
                paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(39);
                // Alignment goes back to LEFT because the paint is reused.
                paint.setTextAlign(Paint.Align.CENTER); c.drawText(emoji, 24, 39, paint); paint.setTextAlign(Paint.Align.LEFT);
            }
            c.restore();
        }
        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter f) { }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /** Rounded card background with a glow while focused or selected. */
    static class Surface extends Drawable {
        final float radius; final boolean poster; final int edge;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        boolean focus, selected;
        /**
         * edge colours the border while the surface is neither focused nor selected.
         */
        Surface(float radius, boolean poster, int edge) { this.radius = radius; this.poster = poster; this.edge = edge; }
        @Override public boolean isStateful() { return true; }
        /**
         * Both flags are rebuilt from the full state set on every change; returning true tells the
         * framework the appearance changed.
         */
        @Override protected boolean onStateChange(int[] states) {
            focus = selected = false;
            for (int state : states) {
                focus |= state == android.R.attr.state_focused;
                selected |= state == android.R.attr.state_selected;
            }
            invalidateSelf(); return true;
        }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds(); RectF rect = new RectF(bounds);
            // s scales the inset and strokes from a 58-unit card height or a 180-unit poster
            // width, floored at .65: a 116-high card gives 2, a 30-high one .65.
            float s = Math.max(.65f, rect.height() / 58f);
            if (poster) s = Math.max(.65f, rect.width() / 180f);
            rect.inset(2 * s, 2 * s); boolean lit = focus || selected;
            paint.setStyle(Paint.Style.FILL);
            // Poster surfaces get no fill, only glow and border.
            if (!poster) {
                paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                        lit ? new int[]{0xf0e50914, 0xf0780610} : new int[]{0xe026101a, 0xd422141b},
                        null, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(rect, radius, radius, paint); paint.setShader(null);
            }
            if (lit) {
                // Glow rings run from widest to narrowest, from stroke 9s at alpha 22 down to 3s
                // at alpha 52, so the centred strokes overlap and brighten toward the border line.
                for (int i = 4; i >= 1; i--) {
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth((2 * i + 1) * s);
                    paint.setColor(((22 + 10 * (4 - i)) << 24) | 0xff293a);
                    canvas.drawRoundRect(rect, radius, radius, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((lit ? 2.4f : 1.3f) * s);
            paint.setColor(lit ? 0xffffeff1 : edge);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter f) { }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        /**
         * The outline uses the uninset bounds, so shadows and clipping follow the full rectangle.
         */
        @Override public void getOutline(Outline outline) { outline.setRoundRect(getBounds(), radius); }
    }

    /**
     * Heading whose text is 80% of the view height and is squeezed horizontally, never stretched,
     * to fit the width.
     */
    static class Title extends View {
        final boolean kids; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Title(Context context, boolean kids) {
            super(context); this.kids = kids;
            setContentDescription(kids ? "KIDS" : "ANIMES");
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c); float w = getWidth(), h = getHeight();
            String s = kids ? "KiDS" : "ANIMES";
            paint.setTypeface(Typeface.create(kids ? "sans-serif-rounded" : "sans-serif-black",
                    kids ? Typeface.BOLD : Typeface.BOLD_ITALIC));
            paint.setTextSize(h * .8f); float tw = paint.measureText(s);
            c.save(); c.scale(Math.min(1f, w / tw), 1f);
            // ascent is negative, so this baseline centres the ascent-to-descent box in the view.
            float y = (h - paint.ascent() - paint.descent()) / 2f;
            paint.setShadowLayer(4, 0, 2, 0x88041c52);
            if (kids) {
                int[] colors = {0xffff68e5, 0xffff9bda, 0xffffd43f, 0xff16e9fa};
                // Each of the four letters gets its own colour and advances x by its own width;
                // colors needs one entry per letter of the string.
                float x = 0; for (int i = 0; i < s.length(); i++) {
                    String one = s.substring(i, i + 1); paint.setColor(colors[i]);
                    c.drawText(one, x, y, paint); x += paint.measureText(one);
                }
            } else {
                paint.setShader(new LinearGradient(0, 0, tw, h, new int[]{0xffe7ffff, 0xffa1c9ff, 0xffff7de9}, null, Shader.TileMode.CLAMP));
                c.drawText(s, 0, y, paint); paint.setShader(null);
            }
            // The shadow is cleared so the next draw starts without it.
            paint.clearShadowLayer(); c.restore();
        }
    }
}
