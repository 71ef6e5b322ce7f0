package com.talvilor.maxplayultra;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Current weather for the panel's weather_city from Open-Meteo, which needs no key: the city is
 * geocoded, then its current conditions fetched. The last reading is kept in the preferences so
 * the card has data at once after a restart.
 */
final class WeatherStore {
    /**
     * HomeWeather calls refresh on every update and update again from done, so a reading younger
     * than FRESH, or a failure younger than RETRY, starts no fetch. Readings older than STALE are
     * no longer shown.
     */
    private static final long FRESH = 30 * 60_000L, RETRY = 5 * 60_000L, STALE = 3 * 3_600_000L;
    final SharedPreferences prefs; final ExecutorService io; final OkHttpClient http = new OkHttpClient();
    /** Read on the main thread while the fetch runs on io. */
    volatile boolean loading;
    private String tried = ""; private long triedAt;

    WeatherStore(SharedPreferences prefs, ExecutorService io) { this.prefs = prefs; this.io = io; }

    /** done runs on the io thread, and only after a fetch this call started has ended. */
    void refresh(String city, Runnable done) {
        long now = System.currentTimeMillis();
        JSONObject saved = saved(city);
        if (city.isEmpty() || loading || (saved != null && now - saved.optLong("at") < FRESH)
                || (city.equals(tried) && now - triedAt < RETRY)) return;
        tried = city; triedAt = now; loading = true;
        io.execute(() -> {
            try {
                JSONObject place = get("https://geocoding-api.open-meteo.com/v1/search?name=" + Repository.segment(city)
                        + "&count=1&language=pt&format=json").getJSONArray("results").getJSONObject(0);
                JSONObject current = get("https://api.open-meteo.com/v1/forecast?latitude=" + place.getDouble("latitude")
                        + "&longitude=" + place.getDouble("longitude")
                        + "&current=temperature_2m,weather_code,is_day&timezone=auto").getJSONObject("current");
                prefs.edit().putString("weather_reading", new JSONObject().put("query", city).put("city", place.optString("name", city))
                        .put("temperature", current.getDouble("temperature_2m")).put("code", current.getInt("weather_code"))
                        .put("day", current.optInt("is_day", 1) == 1).put("at", System.currentTimeMillis()).toString()).apply();
            } catch (Exception ignored) {
                // Without a new reading the card keeps an older one, or shows "Clima indisponível".
            } finally { loading = false; done.run(); }
        });
    }

    private JSONObject get(String url) throws Exception {
        try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            return new JSONObject(response.body().string());
        }
    }

    /** The stored reading when it was taken for this very city, else null. */
    private JSONObject saved(String city) {
        try { JSONObject saved = new JSONObject(prefs.getString("weather_reading", "{}")); return city.equals(saved.optString("query", null)) ? saved : null; }
        catch (JSONException e) { return null; }
    }

    /** The reading to show for city, or null when there is none or it is older than STALE. */
    WeatherData visible(String city) {
        JSONObject saved = saved(city);
        if (saved == null || System.currentTimeMillis() - saved.optLong("at") > STALE) return null;
        return new WeatherData(saved.optString("city", city), saved.optDouble("temperature"), saved.optInt("code", -1), saved.optBoolean("day", true));
    }
}
