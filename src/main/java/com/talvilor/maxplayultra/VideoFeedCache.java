/*
 * Caches search results per query in two layers. One is a static in-memory LRU map of at most 18
 * entries. The other is a JSON object stored in SharedPreferences under videos_feed_cache and
 * trimmed to 18 queries by oldest stored time. The prefs-taking get and stale check memory first
 * and fall back to disk. A disk row is reloaded into memory with its original timestamp, so its
 * age is not reset. Every entry point synchronizes on the class, which guards the shared map.
 */
package com.talvilor.maxplayultra;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideoFeedCache {
    /**
     * One hour in milliseconds.
     */
    private static final long TTL = 60 * 60 * 1000;
    /**
     * accessOrder true makes iteration start at the least recently accessed key, so removing the
     * first key evicts the LRU entry; get counts as an access.
     */
    private static final LinkedHashMap<String, Entry> entries =
            new LinkedHashMap<String, Entry>(16, 0.75f, true);

    static synchronized List<VideoItem> get(String query) {
        Entry e = entries.get(query);
        // Returns a copy so callers cannot change the cached list. Expired entries are not removed
        // here.
        return e != null && System.currentTimeMillis() - e.time < TTL ? new ArrayList<>(e.items) : null;
    }

    /**
     * Updates memory only; the three-argument put also writes to disk.
     */
    static synchronized void put(String query, List<VideoItem> items) {
        entries.put(query, new Entry(items));
        while (entries.size() > 18) entries.remove(entries.keySet().iterator().next());
    }

    static synchronized List<VideoItem> get(String query, android.content.SharedPreferences prefs) {
        return read(query, prefs, TTL);
    }

    // Aceita entradas com até 24 horas, além do TTL normal de uma hora.
    static synchronized List<VideoItem> stale(String query, android.content.SharedPreferences prefs) {
        return read(query, prefs, 24 * 60 * 60 * 1000L);
    }

    /**
     * Runs under the class lock because it is called only from synchronized methods. Example: an
     * entry 3 h old is returned by stale but not by get, since 3 h is past the 1 h TTL but within
     * 24 h.
     */
    private static List<VideoItem> read(String query, android.content.SharedPreferences prefs, long maxAge) {
        Entry e = entries.get(query);
        if (e != null && System.currentTimeMillis() - e.time < maxAge) return new ArrayList<>(e.items);
        // Any malformed row, such as one missing items or an id, makes the whole read return null
        // rather than a partial list.
        try {
            JSONObject all = new JSONObject(prefs.getString("videos_feed_cache", "{}"));
            JSONObject row = all.optJSONObject(query); if (row == null || System.currentTimeMillis() - row.optLong("time") >= maxAge) return null;
            JSONArray a = row.getJSONArray("items"); List<VideoItem> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) { JSONObject o = a.getJSONObject(i); out.add(new VideoItem(o.getString("id"), o.optString("title"), o.optString("channel"), o.optString("description"), o.optString("thumbnail"), o.optString("duration"), o.optString("published"), o.optLong("views"), o.optString("viewText"))); }
            // Keeps the disk timestamp, so a reloaded entry expires on its original schedule.
            entries.put(query, new Entry(out, row.getLong("time")));
            while (entries.size() > 18) entries.remove(entries.keySet().iterator().next());
            return out;
        } catch (Exception ignored) { return null; }
    }

    static synchronized void put(String query, List<VideoItem> items, android.content.SharedPreferences prefs) {
        // Memory is updated first, so a later disk failure still leaves the in-memory entry.
        put(query, items);
        try {
            JSONObject all = new JSONObject(prefs.getString("videos_feed_cache", "{}"));
            JSONArray a = new JSONArray(); for (VideoItem v : items) a.put(new JSONObject().put("id", v.id).put("title", v.title).put("channel", v.channel).put("description", v.description).put("thumbnail", v.thumbnail).put("duration", v.duration).put("published", v.published).put("views", v.views).put("viewText", v.viewText));
            all.put(query, new JSONObject().put("time", System.currentTimeMillis()).put("items", a));
            // Evicts by smallest stored time rather than by access order; a row without a time
            // reads as 0 and goes first.
            while (all.length() > 18) {
                String oldest = null; long time = Long.MAX_VALUE; Iterator<String> it = all.keys();
                while (it.hasNext()) { String k = it.next(); long t = all.getJSONObject(k).optLong("time"); if (t < time) { time = t; oldest = k; } }
                if (oldest == null) break; all.remove(oldest);
            }
            // The whole JSON is rewritten on each put; any failure is swallowed.
            prefs.edit().putString("videos_feed_cache", all.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Copies the list on construction, so later changes made by the caller do not reach the cache.
     */
    private static final class Entry { final long time; final List<VideoItem> items; Entry(List<VideoItem> items) { this(items, System.currentTimeMillis()); } Entry(List<VideoItem> items, long time) { this.time = time; this.items = new ArrayList<>(items); } }
}
