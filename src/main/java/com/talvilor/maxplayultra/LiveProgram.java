/*
 * Picks, from an EPG JSON array, the listing airing at a given epoch second and the earliest one
 * starting after it, reading timestamps given in seconds or milliseconds. Accessors give the
 * current title, an HH:mm start–end range and a progress value from 0 to 1000. Static helpers map
 * a video height or a channel name to a quality label. Each instance is a fixed snapshot, and
 * LiveControls builds a new one on every update.
 */
package com.talvilor.maxplayultra;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Busca a programação atual, valida os timestamps e calcula o progresso seguro para a barra.
final class LiveProgram {
    final long now;
    final JSONObject current;
    final JSONObject next;
    final long start;
    final long end;

    LiveProgram(JSONArray listings, long now) {
        this.now = now;
        JSONObject foundCurrent = null, foundNext = null;
        long foundStart = 0, foundEnd = 0, nextStart = Long.MAX_VALUE;
        if (listings != null) {
            for (int i = 0; i < listings.length(); i++) {
                JSONObject item = listings.optJSONObject(i);
                if (item == null) continue;
                long s = timestamp(item, "start_timestamp");
                long e = timestamp(item, "stop_timestamp");
                // stop_timestamp is used first, and end_timestamp only when stop_timestamp reads
                // as 0.
                if (e == 0) e = timestamp(item, "end_timestamp");
                if (s <= 0 || e <= s) continue;
                // When listings overlap, the one with the latest start wins, and ties go to the
                // later item. For now=1000, [900,1100] and [950,1050] give the second one.
                if (s <= this.now && this.now < e && s >= foundStart) {
                    foundCurrent = item; foundStart = s; foundEnd = e;
                }
                // The next listing is the one with the smallest start strictly after now; among
                // equal starts, the first one found is kept.
                if (s > this.now && s < nextStart) { foundNext = item; nextStart = s; }
            }
        }
        current = foundCurrent; next = foundNext; start = foundStart; end = foundEnd;
    }

    static long timestamp(JSONObject item, String field) {
        // Numbers and strings are both read through toString(). Signs, decimals or exponent forms
        // fail the digit check and give 0.
        Object raw = item.opt(field);
        if (raw == null) return 0;
        String text = raw.toString();
        // Timestamps precisam ser apenas dígitos.
        if (!text.matches("[0-9]{1,18}")) return 0;
        try {
            long value = Long.parseLong(text);
            if (value > 253402300799000L) return 0; // após o ano 9999
            // Values above 10^11 are treated as milliseconds, so 1700000000000 becomes 1700000000,
            // while 1700000000 stays as it is.
            return value > 100_000_000_000L ? value / 1000L : value;
        } catch (NumberFormatException e) { return 0; }
    }

    boolean available() { return current != null; }
    int progress() {
        if (!available()) return 0;
        // Since the constructor guarantees end > start, the division is safe. For start 1000, end
        // 4600 and now 2800: 1800×1000/3600 = 500.
        return (int) Math.max(0, Math.min(1000, ((now - start) * 1000L) / (end - start)));
    }
    String title() { return current == null ? "Programação indisponível" : Repository.decode(current.optString("title", "Programação indisponível")); }
    String nextTitle() { return next == null ? "Programação indisponível" : Repository.decode(next.optString("title", "Programação indisponível")); }
    String time() { return available() ? clock(start) + " – " + clock(end) : ""; }
    /**
     * Formats in the device's default locale and time zone.
     */
    static String clock(long timestamp) { return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timestamp * 1000L)); }

    /**
     * Lower bounds: 2160 gives 4K, 1080 FHD, 720 HD, and anything else SD. For example, 1440 gives
     * FHD and 576 gives SD.
     */
    static String quality(int height) {
        if (height <= 0) return "—";
        if (height >= 2160) return "4K";
        if (height >= 1080) return "FHD";
        if (height >= 720) return "HD";
        return "SD";
    }

    // Deduz a qualidade a partir do identificador informado no nome do canal.
    static String declaredQuality(String name) {
        // The rules are tried from highest to lowest quality and match whole words only, so "FHD"
        // does not trigger the HD rule. "CANAL 4K HD" gives 4K, and a name with no tag gives an
        // empty string.
        String value = name.toUpperCase(Locale.ROOT);
        if (value.matches(".*\\b(4K|UHD)\\b.*")) return "4K";
        if (value.matches(".*\\b(FHD|1080P)\\b.*")) return "FHD";
        if (value.matches(".*\\b(HD|720P)\\b.*")) return "HD";
        if (value.matches(".*\\bSD\\b.*")) return "SD";
        return "";
    }
}
