/*
 * Custom view that shows the time and date beside weather from a WeatherStore, drawing a full card
 * or, when compact is set, a smaller header. update formats the clock, asks the store to refresh
 * for the configured city, and copies either the visible data or a loading or unavailable
 * placeholder into the string fields the draw methods read. Both layouts draw in a fixed design
 * unit space scaled to the view.
 */
package com.talvilor.maxplayultra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Home clock and weather card; draws a smaller header layout when {@code compact} is set. */
final class HomeWeather extends View {
    final MainActivity activity;
    final WeatherStore store;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    String time = "", date = "", temperature = "--°C", city = "", icon = "unknown";
    String condition = "Carregando";
    boolean day, compact, unavailable;

    HomeWeather(MainActivity activity) { this(activity, activity.repo.weatherStore); }

    HomeWeather(MainActivity activity, WeatherStore store) {
        super(activity);
        this.activity = activity; this.store = store;
        setTag("home-weather");
        setBackground(UltraUI.box(0xd0040b16, 0xff2b436a, activity.dp(13f)));
        update();
    }

    void update() {
        boolean use12 = activity.repo.prefs.getBoolean("clock12", false);
        Date now = new Date();
        // The US locale fixes the digits and the AM/PM marker; the date uses Brazilian Portuguese,
        // with abbreviation dots removed and the text upper-cased.
        time = new SimpleDateFormat(use12 ? "hh:mm a" : "HH:mm", Locale.US).format(now);
        date = new SimpleDateFormat("EEE, dd MMM yyyy", new Locale("pt", "BR")).format(now)
                .replace(".", "").toUpperCase(Locale.ROOT);
        String configuredCity = activity.repo.config.optString("weather_city", "").trim();
        // The refresh callback posts to activity.main before touching the view, and the attachment
        // check keeps a detached view from rerunning update.
        store.refresh(configuredCity, () -> activity.main.post(() -> {
            if (isAttachedToWindow()) update();
        }));
        WeatherData data = store.visible(configuredCity);
        // Unavailable only when the store has no data and is not loading.
        unavailable = data == null && !store.loading;
        if (data != null) {
            day = data.day;
            temperature = Math.round(data.temperature) + "°C";
            city = data.city.toUpperCase(new Locale("pt", "BR"));
            icon = data.icon(); condition = data.condition();
        } else {
            // Without data the temperature reads --°C while loading and is blank otherwise, and
            // the city falls back to the configured name.
            temperature = store.loading ? "--°C" : ""; city = configuredCity.toUpperCase(new Locale("pt", "BR"));
            icon = "unknown"; condition = store.loading ? "Carregando" : "Clima indisponível";
        }
        setContentDescription(time + ", " + date + ", " + temperature + ", " +
                condition + ", " + city);
        invalidate();
    }

    void text(Canvas canvas, String value, float x, float y, float size, float maxWidth,
              int color, boolean bold) {
        // The shared paint is reset here because callers leave stroke style and colour behind.
        paint.setColor(color); paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD
                : Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(size);
        float measured = paint.measureText(value);
        // Scales the size by the overflow ratio: a 300-unit width at size 39 with maxWidth 260
        // redraws at 33.8.
        if (measured > maxWidth) paint.setTextSize(size * maxWidth / measured);
        canvas.drawText(value, x, y, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (compact) { drawHeader(canvas); return; }

        canvas.save();
        // The card is laid out in 760 by 100 units, with width and height scaled independently; on
        // a 380 by 50 view everything draws at half size.
        canvas.scale(getWidth() / 760f, getHeight() / 100f);
        Path card = new Path();
        card.addRoundRect(new RectF(2, 2, 758, 98), 20, 20, Path.Direction.CW);
        // The clip keeps the scene background inside the rounded corners.
        canvas.clipPath(card);
        WeatherScene.draw(canvas, paint, day, icon);

        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4); paint.setColor(FusionStyle.PRIMARY);
        canvas.drawCircle(57, 50, 27, paint);
        canvas.drawLine(57, 50, 57, 32, paint);
        canvas.drawLine(57, 50, 71, 58, paint);
        paint.setStyle(Paint.Style.FILL);
        text(canvas, time, 114, 49, 39, 260, FusionStyle.WHITE, true);
        text(canvas, date, 114, 76, 17, 292, FusionStyle.WHITE, false);

        Bitmap symbol = RasterAssets.bitmap(RasterAssets.weather(icon));
        // Only the top 82% of the weather bitmap is drawn, stretched into the destination
        // rectangle.
        canvas.drawBitmap(symbol, new Rect(0, 0, symbol.getWidth(),
                Math.round(symbol.getHeight() * .82f)),
                new RectF(455, 16, 522, 79), paint);

        if (unavailable) text(canvas, "Clima indisponível", 535, 50, 18, 208, FusionStyle.MUTED, false);
        else {
            text(canvas, temperature, 535, 45, 29, 190, FusionStyle.WHITE, true);
            text(canvas, condition, 535, 69, 16, 207, FusionStyle.WHITE, false);
        }
        canvas.restore();
    }

    void drawHeader(Canvas canvas) {
        canvas.save();
        // The header uses 354 by 63 units with no scene or clip, and always draws temperature and
        // condition, so missing data shows a blank or --°C value with its status text.
        canvas.scale(getWidth() / 354f, getHeight() / 63f);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); paint.setColor(CineStyle.RED);
        canvas.drawCircle(23, 29, 19, paint);
        canvas.drawLine(23, 29, 23, 17, paint); canvas.drawLine(23, 29, 32, 34, paint);
        paint.setStyle(Paint.Style.FILL);
        text(canvas, time, 62, 30, 29, 133, CineStyle.WHITE, true);
        text(canvas, date, 62, 52, 13, 139, CineStyle.WHITE, false);
        Bitmap symbol = RasterAssets.bitmap(RasterAssets.weather(icon));
        canvas.drawBitmap(symbol, new Rect(0, 0, symbol.getWidth(),
                Math.round(symbol.getHeight() * .82f)), new RectF(210, 6, 253, 48), paint);
        text(canvas, temperature, 264, 28, 25, 88, CineStyle.WHITE, true);
        text(canvas, condition, 264, 50, 14, 88, CineStyle.MUTED, false);
        canvas.restore();
    }
}
