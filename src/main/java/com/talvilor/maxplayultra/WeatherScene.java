package com.talvilor.maxplayultra;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** Backdrop of the weather card, drawn in HomeWeather's 760×100 design space. */
final class WeatherScene {
    static void draw(Canvas canvas, Paint paint, boolean day, String icon) {
        // The paint is shared with HomeWeather, which sets its own colours after this. Opaque, so a
        // colour left from the last frame does not fade the backdrop.
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xffffffff);
        RasterAssets.draw(canvas, day ? R.drawable.fusion_weather_day : R.drawable.fusion_weather_night,
                new RectF(0, 0, 760, 100), paint);
        // Overcast, wet or foggy readings grey the sky so the clear-sky art does not contradict them.
        if (!icon.equals("sun") && !icon.equals("moon") && !icon.equals("unknown")) {
            paint.setColor(0x66323a46); canvas.drawRect(0, 0, 760, 100, paint);
        }
    }
}
