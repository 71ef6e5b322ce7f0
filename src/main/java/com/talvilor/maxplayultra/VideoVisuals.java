/*
 * Draws the icons, focus frames and background for a dark, red-accented video screen. ActionIcon
 * works in a 32-unit grid scaled to its bounds. Outline, ThumbnailFocus and SearchBorder are
 * stateful: onStateChange only invalidates, and draw reads getState() afresh, so focus, press or
 * selection changes appear on the next frame.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

final class VideoVisuals {
    /**
     * Opaque ARGB colours; RED marks focused or selected state.
     */
    static final int WHITE = 0xFFF7F7F7, MUTED = 0xFFB7B2B5, RED = 0xFFFF1025;
    /**
     * Only three kinds are drawn locally, and all others go to CineStyle.Icon in WHITE. A null
     * kind throws NullPointerException from equals.
     */
    static Drawable actionIcon(String kind,int s){ return (kind.equals("fullscreen")||kind.equals("more")||kind.equals("layers"))?new ActionIcon(kind,s):new CineStyle.Icon(kind,s,WHITE); }
    /**
     * Any kind other than "more" or "layers" draws the fullscreen mark: one corner arrow mirrored
     * into four quadrants by scale(±1,±1) about (16,16). With both signs 1 its corner lands at
     * (29,29) and the diagonal runs in to (21,21); with both -1 the corner lands at (3,3). In
     * "layers" the third line stops at x=13, leaving room for the plus.
     */
    static final class ActionIcon extends Drawable{ final String kind; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); ActionIcon(String kind,int s){this.kind=kind;setBounds(0,0,s,s);} @Override public void draw(Canvas c){c.save();c.translate(getBounds().left,getBounds().top);c.scale(getBounds().width()/32f,getBounds().height()/32f);p.setColor(WHITE);p.setStrokeWidth(2f);p.setStyle(Paint.Style.STROKE);if(kind.equals("more")){p.setStyle(Paint.Style.FILL);for(int x:new int[]{6,16,26})c.drawCircle(x,16,2.5f,p);}else if(kind.equals("layers")){for(int y:new int[]{7,14,21})c.drawLine(3,y,y==21?13:25,y,p);c.drawLine(23,18,23,30,p);c.drawLine(17,24,29,24,p);}else for(int x=0;x<2;x++)for(int y=0;y<2;y++){int sx=x==0?-1:1,sy=y==0?-1:1;int sv=c.save();c.translate(16,16);c.scale(sx,sy);Path ar=new Path();ar.moveTo(5,13);ar.lineTo(13,13);ar.lineTo(13,5);c.drawPath(ar,p);c.drawLine(13,13,5,5,p);c.restoreToCount(sv);}c.restore();}
    @Override public void setAlpha(int a){p.setAlpha(a);} @Override public void setColorFilter(ColorFilter f){p.setColorFilter(f);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;} }
    static class Outline extends Drawable { final float r; final boolean primary; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); Outline(float r,boolean primary){this.r=r;this.primary=primary;}
        @Override public boolean isStateful(){return true;} @Override protected boolean onStateChange(int[] s){invalidateSelf();return true;}
        /**
         * Focused or pressed counts as highlighted. The halo stacks three translucent strokes of
         * width 12, 9 and 6 px, so alpha builds toward the border line, and a 3 px red border
         * follows; otherwise only a 1 px dim border is drawn.
         */
        @Override public void draw(Canvas c){boolean f=false;for(int v:getState())if(v==android.R.attr.state_focused||v==android.R.attr.state_pressed)f=true;RectF b=new RectF(getBounds());b.inset(3,3);p.setStyle(Paint.Style.FILL);p.setColor(f?0xFF650009:0xC0191014);if(primary)c.drawRoundRect(b,r,r,p);p.setStyle(Paint.Style.STROKE);if(f)for(int i=4;i>1;i--){p.setColor(0x22FF1025);p.setStrokeWidth(i*3);c.drawRoundRect(b,r,r,p);}p.setColor(f?RED:0xFF58313A);p.setStrokeWidth(f?3:1);c.drawRoundRect(b,r,r,p);p.setStyle(Paint.Style.FILL);}
        /**
         * Gives the view the rounded shape for shadows; alpha and colour filters are ignored.
         */
        @Override public void getOutline(android.graphics.Outline o){o.setRoundRect(getBounds(),r);}@Override public void setAlpha(int a){}@Override public void setColorFilter(ColorFilter f){}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}}
    /**
     * Draws only while selected, not when focused. Insetting by half the stroke keeps the stroke
     * inside bounds, so s=4 insets 2 px on each side.
     */
    static final class ThumbnailFocus extends Drawable { final float r,s; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); ThumbnailFocus(float r,float s){this.r=r;this.s=s;} @Override public boolean isStateful(){return true;} @Override protected boolean onStateChange(int[] st){invalidateSelf();return true;} @Override public void draw(Canvas c){boolean f=false;for(int v:getState())f|=v==android.R.attr.state_selected;if(!f)return;RectF b=new RectF(getBounds());b.inset(s/2,s/2);p.setStyle(Paint.Style.STROKE);p.setColor(RED);p.setStrokeWidth(s);c.drawRoundRect(b,r,r,p);} @Override public void setAlpha(int a){}@Override public void setColorFilter(ColorFilter f){}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}}
    static final class SearchBorder extends Drawable { final float r,s; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); SearchBorder(float r,float s){this.r=r;this.s=s;} @Override public boolean isStateful(){return true;} @Override protected boolean onStateChange(int[] st){invalidateSelf();return true;} @Override public void draw(Canvas c){boolean f=false;for(int v:getState())f|=v==android.R.attr.state_focused;RectF b=new RectF(getBounds());b.inset(s/2,s/2);p.setStyle(Paint.Style.FILL);p.setColor(0xE0181014);c.drawRoundRect(b,r,r,p);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(s);p.setColor(f?RED:0xFF75313B);c.drawRoundRect(b,r,r,p);} @Override public void setAlpha(int a){}@Override public void setColorFilter(ColorFilter f){}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}}
    /**
     * The shader is rebuilt on each draw to fit the current size, and null positions space the
     * three stops evenly. At w=1000 the ribbon spans x 720–860 at the top and 120–300 at the
     * bottom.
     */
    static class Background extends View { final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); Background(Context c){super(c);} @Override protected void onDraw(Canvas c){float w=getWidth(),h=getHeight();p.setShader(new LinearGradient(0,0,w,h,new int[]{0xFF210004,0xFF080405,0xFF160002},null,Shader.TileMode.CLAMP));c.drawRect(0,0,w,h,p);p.setShader(null);p.setColor(0xFF360005);Path ribbon=new Path();ribbon.moveTo(w*.72f,0);ribbon.lineTo(w*.86f,0);ribbon.lineTo(w*.30f,h);ribbon.lineTo(w*.12f,h);ribbon.close();c.drawPath(ribbon,p);} }
    /**
     * Adds nothing to FusionStyle.Brand; it only exposes that class under this one.
     */
    static class Brand extends FusionStyle.Brand {
        Brand(Context c) { super(c); }
    }
}
