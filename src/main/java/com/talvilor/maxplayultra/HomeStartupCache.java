/*
 * Serializes home-screen content into a size-capped JSON snapshot stamped with a version, save
 * time and scope key, and accepts it back only when every check passes. Policy builds the scope
 * key from the account and the sorted hidden and adult category sets, so changing any filter
 * invalidates earlier snapshots. read walks four sections, caps their sizes and asks Policy.allows
 * about each entry, rejecting the whole snapshot on the first failure rather than dropping items;
 * categoryIds supplies the ids for those checks.
 */
package com.talvilor.maxplayultra;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeStartupCache {
    static final String PREF = "home_startup_snapshot_v1";
    /**
     * Bodies longer than 262,144 characters are neither written nor read.
     */
    static final int MAX_CHARS = 256 * 1024;
    static final long MAX_AGE = 24L * 60 * 60 * 1000;

    /**
     * Returns an empty string, not null, when the body exceeds MAX_CHARS or JSON building fails.
     */
    static String write(Policy policy, JSONObject home, long saved) {
        try {
            String body = new JSONObject().put("version", 1).put("scope", policy.key)
                    .put("saved", saved).put("home", home).toString();
            return body.length() <= MAX_CHARS ? body : "";
        } catch (JSONException ignored) {
            return "";
        }
    }

    /**
     * Returns null on any missing field, wrong type, limit breach, scope mismatch or policy
     * refusal; a missing key throws JSONException, which is also mapped to null.
     */
    static JSONObject read(Policy policy, String body, long now) {
        if (body == null || body.isEmpty() || body.length() > MAX_CHARS) return null;
        try {
            JSONObject root = new JSONObject(body);
            // A negative age, meaning a save time later than now, is rejected along with anything
            // older than MAX_AGE.
            long age = now - root.getLong("saved");
            if (root.getInt("version") != 1 || !policy.key.equals(root.getString("scope"))
                    || age < 0 || age > MAX_AGE) return null;
            JSONObject home = root.getJSONObject("home");
            for (String section : new String[]{"features", "recent", "series", "kids"}) {
                JSONArray source = home.getJSONArray(section);
                // Caps are features 6, recent 40, series and kids 20, so 21 series entries reject
                // the snapshot.
                int limit = section.equals("features") ? 6 : section.equals("recent") ? 40 : 20;
                if (source.length() > limit) return null;
                for (int index = 0; index < source.length(); index++) {
                    JSONObject entry = source.getJSONObject(index);
                    JSONObject item = entry.getJSONObject("item");
                    String kind = entry.getString("kind");
                    // Series entries use series_id and others stream_id, each falling back to id;
                    // with none of them the id is empty and read fails.
                    String id = item.optString(kind.equals("series") ? "series_id" : "stream_id",
                            item.optString("id"));
                    if (id.isEmpty() || !policy.allows(kind, item.optString("name",
                            item.optString("title")), categoryIds(item))) return null;
                }
            }
            if (home.getJSONObject("details").length() > 6) return null;
            return home;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Merges category_id, a single value or an array, with the optional category_ids array; JSON
     * null and empty scalars are skipped and duplicates collapse, so category_id 5 plus
     * category_ids [5, 9] gives {5, 9}.
     */
    static Set<String> categoryIds(JSONObject item) {
        Set<String> ids = new HashSet<>();
        Object value = item.opt("category_id");
        if (value instanceof JSONArray) addIds(ids, (JSONArray) value);
        else if (value != null && value != JSONObject.NULL && !value.toString().isEmpty()) ids.add(value.toString());
        addIds(ids, item.optJSONArray("category_ids"));
        return ids;
    }

    private static void addIds(Set<String> target, JSONArray values) {
        if (values == null) return;
        for (int index = 0; index < values.length(); index++) target.add(values.optString(index));
    }

    static final class Policy {
        final String key;
        final Set<String> hiddenMovieCategories, hiddenSeriesCategories, adultCategories;
        final Set<String> movieAdult, seriesAdult;
        final Map<String, String> movieNames, seriesNames;

        Policy(String account, Set<String> hiddenMovieCategories, Set<String> hiddenSeriesCategories,
                Set<String> adultCategories,
                Map<String, String> movieNames, Map<String, String> seriesNames) {
            // TreeSet copies sort the ids, so key comes out the same for equal sets given in any
            // order.
            this.hiddenMovieCategories = new TreeSet<>(hiddenMovieCategories);
            this.hiddenSeriesCategories = new TreeSet<>(hiddenSeriesCategories);
            this.adultCategories = new TreeSet<>(adultCategories);
            this.movieNames = new HashMap<>(movieNames);
            this.seriesNames = new HashMap<>(seriesNames);
            movieAdult = adultIds(movieNames);
            seriesAdult = adultIds(seriesNames);
            key = new JSONArray().put(account).put(new JSONArray(this.hiddenMovieCategories))
                    .put(new JSONArray(this.hiddenSeriesCategories))
                    .put(new JSONArray(this.adultCategories)).put(new JSONArray(movieAdult))
                    .put(new JSONArray(seriesAdult)).toString();
        }

        static Set<String> adultIds(Map<String, String> names) {
            Set<String> ids = new TreeSet<>();
            for (Map.Entry<String, String> entry : names.entrySet()) {
                if (Rules.adult(entry.getValue())) ids.add(entry.getKey());
            }
            return ids;
        }

        /**
         * Only movie and series kinds pass, and only when Rules.adult does not flag the title and
         * the categories share nothing with the kind's hidden ids, the adult ids or the kind's
         * adult-named ids; an empty category set passes those tests.
         */
        boolean allows(String kind, String title, Set<String> categories) {
            if (!(kind.equals("movie") || kind.equals("series")) || Rules.adult(title)) return false;
            Set<String> blocked = kind.equals("movie") ? hiddenMovieCategories : hiddenSeriesCategories;
            Set<String> kindAdult = kind.equals("movie") ? movieAdult : seriesAdult;
            return Collections.disjoint(categories, blocked) && Collections.disjoint(categories, adultCategories)
                    && Collections.disjoint(categories, kindAdult);
        }

        /**
         * Joins names found in the kind's map with spaces in set order, skipping unknown ids; trim
         * removes the trailing space, and no matches give an empty string.
         */
        String categoryName(String kind, Set<String> categories) {
            Map<String, String> names = kind.equals("movie") ? movieNames : seriesNames;
            StringBuilder value = new StringBuilder();
            for (String id : categories) {
                String name = names.get(id);
                if (name != null) value.append(name).append(' ');
            }
            return value.toString().trim();
        }
    }
}
