/*
 * Custom drawables and helpers that give views a red-accented, remote-navigable look: gradient
 * rounded backgrounds with glow edges, line icons on a 32-unit grid, and a fading side panel.
 * focus and focusOnly make a view focusable by key navigation but not in touch mode, install a
 * Surface background, turn off the platform focus highlight and state list animator, and scale the
 * view up slightly while it holds focus. Surface and Menu read the drawable state at draw time, so
 * their look follows focus, selection and press. Icon and Rail ignore state and draw only from
 * their bounds. Every drawable here ignores alpha and color filters and reports itself
 * translucent.
 */
package com.talvilor.maxplayultra;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

final class CineStyle {
    /**
     * Opaque ARGB colors; RED is the accent for Menu's lit background, every highlighted Surface
     * stroke and glow, and the Rail edge.
     */
    static final int BLACK = 0xFF080808;
    static final int WHITE = 0xFFFAFAFA;
    static final int MUTED = 0xFFCCCCCC;
    static final int RED = 0xFFE50914;

    /**
     * Gives the view a fresh generated id and replaces any existing focus listener and background;
     * with primary true the red fill and edge show even while the view is unfocused.
     */
    static void focus(View v, float radius, int edge, boolean primary) {
        v.setId(View.generateViewId());
        v.setFocusable(true);
        v.setFocusableInTouchMode(false);
        v.setClickable(true);
        v.setBackground(new Surface(radius, edge, primary, false));
        // Removing the state list animator leaves the scale animation below as the only motion on
        // focus or press.
        v.setStateListAnimator(null);
        // The default focus highlight exists only from API 26, hence the guard; left on, it would
        // draw over the custom Surface.
        if (Build.VERSION.SDK_INT >= 26) v.setDefaultFocusHighlightEnabled(false);
        // On focus the view grows to 101.8% over 120 ms and shrinks back on blur; invalidate asks
        // for a redraw of the state-driven background.
        v.setOnFocusChangeListener((x, f) -> {
            x.animate().scaleX(f ? 1.018f : 1f).scaleY(f ? 1.018f : 1f).setDuration(120).start();
            x.invalidate();
        });
    }

    /**
     * Same setup as focus, but the Surface draws nothing until the view is focused or pressed,
     * then shows the red gradient fill with a white edge and red glow.
     */
    static void focusOnly(View v, float radius, int edge) {
        v.setId(View.generateViewId());
        v.setFocusable(true);
        v.setFocusableInTouchMode(false);
        v.setClickable(true);
        v.setBackground(new Surface(radius, edge, true, false, true));
        v.setStateListAnimator(null);
        if (Build.VERSION.SDK_INT >= 26) v.setDefaultFocusHighlightEnabled(false);
        v.setOnFocusChangeListener((x, f) -> {
            x.animate().scaleX(f ? 1.018f : 1f).scaleY(f ? 1.018f : 1f).setDuration(120).start();
            x.invalidate();
        });
    }

    /**
     * Background for menu entries that stays fully transparent at rest and shows a red-edged
     * primary Surface when focused, selected or pressed.
     */
    static final class Menu extends Drawable {
        final Surface lit;

        Menu(float radius) {
            lit = new Surface(radius, RED, true, false);
        }

        @Override public boolean isStateful() { return true; }

        @Override protected boolean onStateChange(int[] state) {
            // The inner Surface reads its own state in draw, so the state must be copied onto it
            // here or it would never draw as focused.
            lit.setState(state);
            invalidateSelf();
            return true;
        }

        /**
         * Any one of focused, selected or pressed lights the entry; bounds are copied to the inner
         * Surface on each draw so it tracks resizes.
         */
        @Override public void draw(Canvas c) {
            boolean active = false;
            for (int s : getState()) {
                active |= s == android.R.attr.state_focused
                    || s == android.R.attr.state_selected
                    || s == android.R.attr.state_pressed;
            }
            if (active) {
                lit.setBounds(getBounds());
                lit.draw(c);
            }
        }

        /**
         * Alpha and color filters are ignored; translucent opacity is reported because parts of
         * the bounds stay transparent.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    static final class Surface extends Drawable {
        /**
         * Corner radius, also the basis of the stroke unit u in draw; edge is the resting stroke
         * color; outline skips the fill; focusOnly hides everything unless focused or pressed.
         */
        final float radius;
        final int edge;
        final boolean primary;
        final boolean outline;
        final boolean focusOnly;
        /**
         * One Paint is reused across draws, so draw resets style, alpha and shader before each
         * use.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Surface(float radius, int edge, boolean primary, boolean outline) {
            this(radius, edge, primary, outline, false);
        }

        Surface(float radius, int edge, boolean primary, boolean outline,
                boolean focusOnly) {
            this.radius = radius;
            this.edge = edge;
            this.primary = primary;
            this.outline = outline;
            this.focusOnly = focusOnly;
        }

        @Override public boolean isStateful() { return true; }

        @Override protected boolean onStateChange(int[] state) {
            invalidateSelf();
            return true;
        }

        /**
         * Pressed is treated the same as focused, while selected only switches to the red palette
         * and never to the white focus edge.
         */
        @Override public void draw(Canvas c) {
            boolean focus = false, selected = false;
            for (int s : getState()) {
                focus |= s == android.R.attr.state_focused
                    || s == android.R.attr.state_pressed;
                selected |= s == android.R.attr.state_selected;
            }
            Rect b = getBounds();
            RectF r = new RectF(b);
            // The unit u scales strokes with the corner radius but never drops below 0.7 px:
            // radius 24 gives u 1.5 and an inset of 2.25 px, radius 8 gives u 0.7 and an inset of
            // 1.05 px.
            float u = Math.max(.7f, radius / 16f);
            // The inset is larger than half the final edge stroke (2.1u / 2), so that stroke stays
            // inside the bounds.
            r.inset(u * 1.5f, u * 1.5f);
            p.setStyle(Paint.Style.FILL);
            p.setAlpha(255);
            if (!focusOnly || focus) {
                if (!outline) {
                    // Primary or selected gets a three-stop bright-to-dark red, focus alone a
                    // two-stop dark red, and the resting state a semi-transparent near-black; null
                    // positions spread the stops evenly from top to bottom.
                    p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                        primary || selected
                            ? new int[]{0xFFF71323, 0xFF85000A, 0xFF300206}
                            : focus
                                ? new int[]{0xFF5A080D, 0xFF180507}
                                : new int[]{0xCA100D0E, 0xD3080808},
                        null, Shader.TileMode.CLAMP));
                    c.drawRoundRect(r, radius, radius, p);
                    // Clearing the shader keeps the gradient off the strokes that follow.
                    p.setShader(null);
                }
                p.setStyle(Paint.Style.STROKE);
                int stroke = focus || primary || selected ? RED : edge;
                if (focus || primary || selected) {
                    // Soft glow: several wide, faint strokes beneath the edge
                    for (int i = 4; i >= 2; i--) {
                        p.setColor(RED);
                        // setColor also replaces the paint's alpha, so the faint alpha must be set
                        // after the color.
                        p.setAlpha(24);
                        p.setStrokeWidth(i * 2.2f * u);
                        c.drawRoundRect(r, radius, radius, p);
                    }
                }
                // Focus gives a white edge at 2.1u; otherwise the edge is red for primary or
                // selected, or the edge color at 1u, and alpha is forced to full even if edge
                // carries its own.
                p.setColor(focus ? 0xFFFFFFFF : stroke);
                p.setAlpha(255);
                p.setStrokeWidth(u * (focus ? 2.1f : 1f));
                c.drawRoundRect(r, radius, radius, p);
                // Style goes back to fill, matching what the next draw expects.
                p.setStyle(Paint.Style.FILL);
            }
        }

        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * The view outline uses the full bounds, not the inset rectangle, with the same corner
         * radius.
         */
        @Override public void getOutline(Outline o) { o.setRoundRect(getBounds(), radius); }
    }

    /**
     * Named line icons drawn at size x size pixels; names without a case get a plain circle, and a
     * null name throws when the switch runs.
     */
    static final class Icon extends Drawable {
        final String name;
        final int color;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Icon(String name, int size, int color) {
            this.name = name;
            this.color = color;
            setBounds(0, 0, size, size);
        }

        /**
         * Draws an open polyline from x,y pairs; it needs an even count of at least two values,
         * since an odd count reads past the end of the array.
         */
        void line(Canvas c, float... pts) {
            Path path = new Path();
            path.moveTo(pts[0], pts[1]);
            for (int i = 2; i < pts.length; i += 2) path.lineTo(pts[i], pts[i + 1]);
            c.drawPath(path, p);
        }

        // Icons are drawn on a 32x32 grid scaled to the bounds
        @Override public void draw(Canvas c) {
            // Translate and scale map the 32-unit grid onto the bounds, so the 2-unit stroke grows
            // with size: at 48 px the factor is 1.5 and the stroke is 3 px.
            c.save();
            c.translate(getBounds().left, getBounds().top);
            c.scale(getBounds().width() / 32f, getBounds().height() / 32f);
            p.setColor(color);
            p.setStrokeWidth(2.0f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStyle(Paint.Style.STROKE);
            switch (name) {
                case "youtube": {
                    // This icon uses fixed red and white fills and ignores the color passed to the
                    // constructor.
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(0xFFFF0000);
                    c.drawRoundRect(new RectF(0, 4, 32, 28), 6, 6, p);
                    p.setColor(0xFFFFFFFF);
                    Path path=new Path();path.moveTo(13,10);path.lineTo(23,16);path.lineTo(13,22);path.close();
                    c.drawPath(path, p);
                    break;
                }
                case "home":
                    line(c, 3, 14, 16, 3, 29, 14);
                    line(c, 7, 12, 7, 28, 13, 28, 13, 19, 19, 19, 19, 28, 25, 28, 25, 12);
                    break;
                case "search":
                    c.drawCircle(13, 13, 9, p);
                    line(c, 20, 20, 29, 29);
                    break;
                case "back":
                    line(c, 21, 5, 10, 16, 21, 27);
                    line(c, 10, 16, 29, 16);
                    break;
                case "explore":
                    c.drawCircle(16, 16, 13, p);
                    line(c, 22, 9, 18, 19, 9, 23, 13, 13, 22, 9);
                    break;
                case "heart":
                    Path heart=new Path();heart.moveTo(16,28);
                    heart.cubicTo(-8,12,4,-3,16,9);heart.cubicTo(28,-3,40,12,16,28);
                    c.drawPath(heart,p);
                    break;
                case "clock":
                    c.drawCircle(16, 16, 13, p);
                    line(c, 16, 7, 16, 17, 23, 21);
                    break;
                case "profile":
                    c.drawCircle(16, 9, 6, p);
                    // The oval reaches past the grid, but only its top half from 180 to 360
                    // degrees is drawn, spanning y 19 to 29 as the shoulders.
                    c.drawArc(new RectF(4, 19, 28, 39), 180, 180, false, p);
                    break;
                case "settings":
                    Path gear=new Path();
                    // There are 32 vertices at pi/16 steps, at radius 14 when i%4 is 0 or 3 and 11
                    // otherwise, so outer points pair up into 8 flat-topped teeth.
                    for(int i=0;i<32;i++){double a=Math.PI*i/16;float r=i%4==0||i%4==3?14:11;
                    float x=16+(float)Math.cos(a)*r,y=16+(float)Math.sin(a)*r;
                    if(i==0)gear.moveTo(x,y);else gear.lineTo(x,y);}
                    gear.close();c.drawPath(gear,p);c.drawCircle(16,16,5,p);
                    break;
                case "grid":
                    for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++)
                        c.drawRoundRect(new RectF(5 + x * 12, 5 + y * 12, 15 + x * 12, 15 + y * 12), 2, 2, p);
                    break;
                case "lock":
                    c.drawRoundRect(new RectF(7, 14, 25, 28), 2, 2, p);
                    c.drawArc(new RectF(10, 5, 22, 19), 180, 180, false, p);
                    break;
                case "palette":
                    c.drawCircle(15, 16, 12, p);
                    c.drawCircle(21, 9, 1.5f, p);
                    c.drawCircle(12, 10, 1.5f, p);
                    c.drawCircle(8, 16, 1.5f, p);
                    c.drawCircle(14, 25, 1.5f, p);
                    break;
                case "bell":
                    Path bell=new Path();bell.moveTo(5,24);bell.quadTo(9,20,9,12);
                    bell.cubicTo(9,2,23,2,23,12);bell.quadTo(23,20,27,24);bell.close();
                    c.drawPath(bell,p);c.drawArc(new RectF(12,23,20,30),0,180,false,p);line(c,16,2,16,4);
                    break;
                case "plus": line(c, 16, 5, 16, 27); line(c, 5, 16, 27, 16); break;
                case "check": line(c, 6, 16, 13, 23, 27, 8); break;
                case "play":
                    // Filled triangle; the style is reset at the top of every draw, so this change
                    // does not leak into later icons.
                    p.setStyle(Paint.Style.FILL);
                    Path tri=new Path();tri.moveTo(7,3);tri.lineTo(28,16);tri.lineTo(7,29);tri.close();
                    c.drawPath(tri,p);
                    break;
                case "info": c.drawCircle(16, 16, 13, p); line(c, 16, 14, 16, 23); c.drawCircle(16, 8, 1, p); break;
                case "arrow": line(c, 12, 6, 22, 16, 12, 26); break;
                case "tv": c.drawRoundRect(new RectF(3, 10, 29, 29), 3, 3, p); line(c, 9, 3, 16, 9, 23, 3); break;
                case "headphones":
                    c.drawArc(new RectF(5, 4, 27, 27), 180, 180, false, p);
                    line(c, 5, 16, 5, 24, 10, 24, 10, 17);
                    line(c, 27, 16, 27, 24, 22, 24, 22, 17);
                    break;
                case "swap":
                    line(c, 5, 10, 27, 10, 21, 4); line(c, 27, 10, 21, 16);
                    line(c, 27, 22, 5, 22, 11, 16); line(c, 5, 22, 11, 28);
                    break;
                case "trash":
                    c.drawRoundRect(new RectF(8, 8, 24, 28), 2, 2, p);
                    line(c, 5, 8, 27, 8); line(c, 12, 4, 20, 4);
                    line(c, 13, 12, 13, 24); line(c, 19, 12, 19, 24);
                    break;
                case "refresh":
                    c.drawArc(new RectF(5, 5, 27, 27), 35, 285, false, p);
                    line(c, 26, 5, 27, 13, 19, 11);
                    break;
                case "film":
                    c.drawRoundRect(new RectF(3, 12, 29, 29), 2, 2, p);
                    line(c, 3, 12, 2, 5, 27, 1, 29, 9, 3, 12);
                    line(c, 8, 4, 12, 10); line(c, 18, 3, 22, 9);
                    line(c, 12, 17, 21, 21, 12, 25, 12, 17);
                    break;
                case "layers":
                    line(c, 2, 10, 16, 3, 30, 10, 16, 17, 2, 10);
                    line(c, 2, 17, 16, 24, 30, 17);
                    line(c, 2, 23, 16, 30, 30, 23);
                    break;
                case "game":
                    c.drawRoundRect(new RectF(2, 7, 30, 27), 8, 8, p);
                    line(c, 8, 13, 8, 21); line(c, 4, 17, 12, 17);
                    c.drawCircle(22, 13, 1, p); c.drawCircle(26, 19, 1, p);
                    break;
                case "kids":
                    c.drawCircle(6, 6, 4, p); c.drawCircle(26, 6, 4, p);
                    c.drawCircle(16, 17, 13, p); c.drawCircle(11, 14, 1, p); c.drawCircle(21, 14, 1, p);
                    c.drawArc(new RectF(10, 17, 22, 25), 0, 180, false, p);
                    break;
                case "epg":
                    // Rows at y 8, 16 and 24, each a dot followed by a line.
                    for (int y = 8; y <= 24; y += 8) { c.drawCircle(6, y, 1.5f, p); line(c, 11, y, 28, y); }
                    break;
                case "audio":
                    // The speaker body is filled, then the style returns to stroke for the
                    // sound-wave arc.
                    p.setStyle(Paint.Style.FILL);
                    Path speaker=new Path();speaker.moveTo(4,13);speaker.lineTo(10,13);
                    speaker.lineTo(18,6);speaker.lineTo(18,26);speaker.lineTo(10,19);speaker.lineTo(4,19);speaker.close();
                    c.drawPath(speaker,p);p.setStyle(Paint.Style.STROKE);
                    c.drawArc(new RectF(15,8,29,24),-55,110,false,p);
                    break;
                case "cup":
                    line(c, 8, 3, 24, 3, 24, 14, 20, 21, 12, 21, 8, 14, 8, 3);
                    line(c, 8, 6, 2, 6, 2, 15, 10, 17); line(c, 24, 6, 30, 6, 30, 15, 22, 17);
                    line(c, 16, 21, 16, 28); line(c, 8, 29, 24, 29);
                    break;
                default: c.drawCircle(16, 16, 11, p); break;
            }
            c.restore();
        }

        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Rounded panel that is nearly opaque dark at the top and fades to transparent at the bottom,
     * with a red edge that fades out the same way.
     */
    static final class Rail extends Drawable {
        final float radius;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Rail(float radius) {
            this.radius = radius;
        }

        @Override public void draw(Canvas c) {
            RectF r = new RectF(getBounds());
            r.inset(1, 1);
            p.setStyle(Paint.Style.FILL);
            // The fill stays dense down to 54% of the height, drops to about 58% alpha at 78%, and
            // is fully clear at the bottom.
            p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                new int[]{0xEE080406, 0xE9080506, 0x95080506, 0x00080506},
                new float[]{0, .54f, .78f, 1}, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, radius, radius, p);
            p.setStyle(Paint.Style.STROKE);
            // The edge width follows the radius with a 1 px floor: radius 30 gives 2 px.
            p.setStrokeWidth(Math.max(1, radius / 15f));
            // The red edge is solid at the top, partly transparent at half height and clear from
            // 83% down, since CLAMP holds the last stop.
            p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                new int[]{RED, 0xAAE50914, 0x00E50914},
                new float[]{0, .5f, .83f}, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, radius, radius, p);
            // The shader is cleared so the reused Paint starts the next draw without a stale
            // gradient.
            p.setShader(null);
        }

        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
