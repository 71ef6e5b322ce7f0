/*
 * Reads an M3U playlist into the catalog shapes Repository builds its items from, so playlist
 * mode looks like a media server to every screen. Every entry carries its address as direct_url,
 * which playUrl prefers: in this mode Repository has no server path to build one from.
 */
package com.talvilor.maxplayultra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class M3uParser {
    /**
     * items: kind (live, movie, series) to entries in playlist order. categories: kind to
     * category id to name, in first-seen order, with an entry for every kind in items.
     */
    static final class Result {
        final Map<String, List<JSONObject>> items = new LinkedHashMap<>();
        final Map<String, Map<String, String>> categories = new LinkedHashMap<>();
    }

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");
    // "Show S01 E02", "Show - S1E2" or "Show 1x02": the series name, then season and episode.
    private static final Pattern EPISODE = Pattern.compile("(?i)^(.*?)[\\s._-]*\\b(?:S(\\d{1,3})[\\s._-]?E(\\d{1,4})|(\\d{1,2})x(\\d{1,3}))\\b");
    private static final Pattern EXTENSION = Pattern.compile("\\.([A-Za-z0-9]{2,5})$");

    /**
     * The kind comes from the address: /movie/ and /series/ as a media server's get.php writes
     * them, anything else is live. Names come from the text after the #EXTINF comma, else
     * tvg-name; the image from tvg-logo, the category from group-title and the EPG channel from
     * tvg-id. Episodes are grouped into one series per category and name, with episodes keyed by
     * season as get_series_info gives them.
     */
    static Result parse(String playlist) throws JSONException {
        Result result = new Result();
        Map<String, JSONObject> series = new HashMap<>();
        Map<String, String> attributes = new HashMap<>();
        String title = "";
        for (String raw : (Iterable<String>) playlist.lines()::iterator) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF:")) {
                attributes.clear();
                Matcher m = ATTRIBUTE.matcher(line);
                while (m.find()) attributes.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2).trim());
                // Attribute values may hold commas, so the title is looked for once they are gone.
                String rest = ATTRIBUTE.matcher(line).replaceAll("");
                title = rest.indexOf(',') < 0 ? "" : rest.substring(rest.indexOf(',') + 1).trim();
                continue;
            }
            if (line.isEmpty() || line.startsWith("#")) continue;
            String path = line.replaceAll("[?#].*", ""), kind = path.contains("/movie/") ? "movie" : path.contains("/series/") ? "series" : "live";
            String name = !title.isEmpty() ? title : attributes.getOrDefault("tvg-name", ""), logo = attributes.getOrDefault("tvg-logo", "");
            if (name.isEmpty()) name = "Sem título";
            String group = attributes.getOrDefault("group-title", "");
            if (group.isEmpty()) group = "Sem categoria";
            // Ids are derived from the address and the group name, so favourites, history and
            // hidden categories still match after the playlist is read again.
            String category = Repository.hash(kind + "|" + group).substring(0, 12), id = Repository.hash(line).substring(0, 16);
            result.categories.computeIfAbsent(kind, k -> new LinkedHashMap<>()).putIfAbsent(category, group);
            List<JSONObject> items = result.items.computeIfAbsent(kind, k -> new ArrayList<>());
            Matcher extension = EXTENSION.matcher(path);
            JSONObject entry = new JSONObject().put("name", name).put("direct_url", line);
            if (extension.find() && !kind.equals("live")) entry.put("container_extension", extension.group(1));
            if (kind.equals("live")) items.add(entry.put("stream_id", id).put("stream_icon", logo).put("category_id", category).put("epg_channel_id", attributes.getOrDefault("tvg-id", "")));
            else if (kind.equals("movie")) items.add(entry.put("stream_id", id).put("stream_icon", logo).put("category_id", category));
            else {
                Matcher episode = EPISODE.matcher(name);
                boolean numbered = episode.find() && !episode.group(1).trim().isEmpty();
                String show = numbered ? episode.group(1).trim() : name, key = category + "|" + show;
                JSONObject owner = series.get(key);
                if (owner == null) {
                    owner = new JSONObject().put("series_id", Repository.hash(key).substring(0, 16)).put("name", show).put("cover", logo).put("category_id", category).put("episodes", new JSONObject());
                    series.put(key, owner); items.add(owner);
                }
                if (owner.optString("cover").isEmpty()) owner.put("cover", logo);
                String season = numbered ? String.valueOf(Integer.parseInt(episode.group(2) != null ? episode.group(2) : episode.group(4))) : "1";
                JSONObject seasons = owner.getJSONObject("episodes");
                JSONArray list = seasons.optJSONArray(season);
                if (list == null) seasons.put(season, list = new JSONArray());
                int number = numbered ? Integer.parseInt(episode.group(3) != null ? episode.group(3) : episode.group(5)) : list.length() + 1;
                list.put(entry.put("id", id).put("title", name).put("episode_num", number).put("season", season).put("info", new JSONObject().put("movie_image", logo)));
            }
            attributes.clear(); title = "";
        }
        return result;
    }
}
