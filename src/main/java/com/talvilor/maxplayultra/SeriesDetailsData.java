package com.talvilor.maxplayultra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A series detail (get_series_info, or the playlist item itself) split for the series screens.
 * Built on a worker thread and only read afterwards.
 */
final class SeriesDetailsData {
    private static final Pattern CLOCK = Pattern.compile("(\\d+):(\\d{2}):(\\d{2})");
    /** Never null; an absent or non-object info reads as empty. */
    final JSONObject info;
    /** Never null: "" when there is no image. The poster falls back to the catalog item's image. */
    final String backdrop, poster;
    /** Season keys in display order. Every one has an entry in episodes. */
    final List<String> seasons = new ArrayList<>();
    final Map<String, List<JSONObject>> episodes = new HashMap<>();

    SeriesDetailsData(JSONObject detail, String image, String id, String name, String category) throws JSONException {
        JSONObject value = detail.optJSONObject("info");
        info = value == null ? new JSONObject() : value;
        backdrop = HomeData.backdrop(info);
        String cover = first(info, "cover", "movie_image");
        poster = cover.isEmpty() ? image : cover;
        JSONObject bySeason = detail.optJSONObject("episodes");
        if (bySeason != null) for (Iterator<String> keys = bySeason.keys(); keys.hasNext(); ) {
            String season = keys.next(); JSONArray items = bySeason.optJSONArray(season);
            if (items == null) continue;
            // Tagged like MainActivity.restoreEpisodeQueue does, so history matches the episode to
            // its series (series_id) and hidden/adult checks see the series category.
            List<JSONObject> values = new ArrayList<>();
            for (int n = 0; n < items.length(); n++) { JSONObject json = items.optJSONObject(n);
                if (json != null) values.add(json.put("series_id", id).put("series_name", name).put("category_id", category).put("season", season)); }
            seasons.add(season); episodes.put(season, values);
        }
        // Numeric when both keys parse, else as strings, the same order as the player queue.
        seasons.sort((a, b) -> { try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); } catch (NumberFormatException exception) { return a.compareTo(b); } });
    }

    /** First non-empty value among keys, trimmed, with "null" read as empty; source may be null. */
    static String first(JSONObject source, String... keys) { return HomeScreen.first(source, keys); }

    /**
     * Display text such as "45 min" from info.duration_secs, an "hh:mm:ss" duration or a bare
     * number of minutes. Other text with a non-zero digit is shown as it is; "" means unknown,
     * which lets the screen ask EpisodeDurations.
     */
    static String duration(JSONObject episode) {
        JSONObject info = episode.optJSONObject("info");
        String text = first(info, "duration_secs");
        long seconds = text.matches("\\d+") ? Long.parseLong(text) : 0;
        text = first(info, "duration");
        if (text.isEmpty()) text = first(episode, "duration");
        Matcher clock = CLOCK.matcher(text);
        if (seconds <= 0 && clock.matches()) seconds = Long.parseLong(clock.group(1)) * 3600 + Long.parseLong(clock.group(2)) * 60 + Long.parseLong(clock.group(3));
        else if (seconds <= 0 && text.matches("\\d+")) seconds = Long.parseLong(text) * 60;
        if (seconds <= 0) return clock.matches() || !text.matches(".*[1-9].*") ? "" : text;
        return Math.max(1, Math.round(seconds / 60f)) + " min";
    }

    /** The episode's own still, else the series backdrop, else the poster. */
    String thumbnail(JSONObject episode) {
        String image = first(episode.optJSONObject("info"), "movie_image", "cover_big");
        if (image.isEmpty()) image = first(episode, "stream_icon", "cover");
        return !image.isEmpty() ? image : backdrop.isEmpty() ? poster : backdrop;
    }
}
