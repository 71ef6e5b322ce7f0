/*
 * Searches for videos in one of two ways. When the config holds a YouTube Data API key, it calls
 * the official API. Without a key, it fetches the public mobile results page and parses the
 * ytInitialData JSON embedded in it. search chooses the path. The official path makes a search
 * call and then a batched videos call to fill in durations and view counts. The public path walks
 * the whole parsed JSON tree and collects video objects. Static state throttles the keyless path
 * for every instance: requests are serialized under publicLock, spaced at least 3 s apart, and
 * blocked until a retry time that is set after an HTTP 429 and also persisted in prefs.
 */
package com.talvilor.maxplayultra;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideoCatalogRepository {
    /**
     * Static, so the throttle covers every instance in the process; lastPublicRequest is only read
     * and written while this lock is held.
     */
    private static final Object publicLock = new Object();
    private static long lastPublicRequest;
    /**
     * Volatile because retryAt reads it without holding publicLock; 0 means no in-memory block.
     */
    private static volatile long publicRetryAt;
    private final Repository repo;

    VideoCatalogRepository(Repository repo) {
        this.repo = repo;
    }

    boolean configured() {
        // A blank or whitespace-only key counts as not configured, which sends search down the
        // public page path.
        return !repo.config.optString("youtube_api_key", "").trim().isEmpty();
    }

    long retryAt() {
        // Uses the later of the in-memory and persisted block times, so a limit recorded before a
        // process restart still applies.
        return Math.max(publicRetryAt, repo.prefs.getLong("videos_retry_at", 0));
    }

    String homeQuery() {
        return "vídeos em alta Brasil";
    }

    /**
     * Official API calls bypass all throttling; only the keyless path is serialized and spaced.
     */
    List<VideoItem> search(String q) throws Exception {
        // Sem chave, usa a página pública: uma consulta por vez, com intervalo mínimo de 3 s
        // e respeitando o bloqueio temporário registrado após um HTTP 429.
        if (!configured()) synchronized (publicLock) {
            if (System.currentTimeMillis() < retryAt()) throw new TemporarilyLimited();
            // Example: if the last public request started 1200 ms ago, wait is 1800 ms. On the
            // first call lastPublicRequest is 0, so wait is hugely negative and there is no sleep.
            long wait = 3000 - (System.currentTimeMillis() - lastPublicRequest);
            if (wait > 0) Thread.sleep(wait);
            // This catches an interrupt that arrives when wait was not positive and no sleep ran
            // to throw.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            // Stamped before the fetch, so spacing is measured between request starts. Because the
            // lock is held through the fetch, a second caller waits until this one finishes.
            lastPublicRequest = System.currentTimeMillis();
            return searchPublicPage(q);
        }
        return searchOfficial(q);
    }

    private List<VideoItem> searchOfficial(String q) throws Exception {
        // Asks for at most 18 relevance-ordered video results; the key is sent as a query
        // parameter.
        HttpUrl.Builder b = HttpUrl.parse("https://www.googleapis.com/youtube/v3/search").newBuilder()
                .addQueryParameter("part", "snippet").addQueryParameter("type", "video").addQueryParameter("maxResults", "18")
                .addQueryParameter("order", "relevance").addQueryParameter("q", q)
                .addQueryParameter("key", repo.config.optString("youtube_api_key"));
        JSONObject root = get(b.build()); JSONArray ids = new JSONArray(); JSONArray arr = root.optJSONArray("items"); List<VideoItem> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            // Items without an id object get an empty id. They are still added if they have a
            // snippet, but they are left out of ids, so enrich never gives them a duration or
            // views.
            JSONObject ob = arr.optJSONObject(i); if (ob == null) continue; String id = ob.optJSONObject("id") == null ? "" : ob.optJSONObject("id").optString("videoId");
            if (!id.isEmpty()) ids.put(id); JSONObject sn = ob.optJSONObject("snippet"); if (sn != null) out.add(fromSnippet(id, sn));
        }
        // enrich replaces entries by index, so the list keeps the search order.
        enrich(out, ids); return out;
    }

    private List<VideoItem> searchPublicPage(String q) throws Exception {
        if (System.currentTimeMillis() < retryAt()) throw new TemporarilyLimited();
        HttpUrl url = HttpUrl.parse("https://m.youtube.com/results").newBuilder()
                .addQueryParameter("search_query", q).addQueryParameter("hl", "pt-BR").addQueryParameter("gl", "BR").build();
        Request r = new Request.Builder().url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 Chrome/120 Safari/537.36 MaxFusion/1.0")
                .header("Accept-Language", "pt-BR,pt;q=0.9,en;q=0.7").build();
        String html;
        // Derives a per-call client from repo.http so that only this request gets the 35 s overall
        // timeout; try-with-resources closes the response.
        try (Response res = repo.http.newBuilder().callTimeout(35, TimeUnit.SECONDS).build().newCall(r).execute()) {
            Log.i("VideosFeed", "Discovery HTTP " + res.code() + " host=" + res.request().url().host());
            if (res.code() == 429) {
                // Retry-After is parsed as whole seconds, with 120 as a floor. A non-numeric value
                // fails to parse and leaves 120. Example: a header of 600 gives a 600 s block, and
                // a header of 30 still gives 120 s.
                long wait = 120; try { wait = Math.max(wait, Long.parseLong(res.header("Retry-After", "120"))); } catch (NumberFormatException ignored) {}
                // Capped at one day, so a header of 200000 still yields 86400 s.
                publicRetryAt = System.currentTimeMillis() + Math.min(wait, 86400) * 1000;
                // Persisted so that retryAt honours the block after a restart; apply writes
                // asynchronously.
                repo.prefs.edit().putLong("videos_retry_at", publicRetryAt).apply();
                throw new TemporarilyLimited();
            }
            html = res.body() == null ? "" : res.body().string();
            // Any other non-success status, or an empty body, becomes a plain IOException and does
            // not set a retry block.
            if (!res.isSuccessful() || html.isEmpty()) throw new IOException("A busca de vídeos está temporariamente indisponível.");
        }
        // Captures non-greedily up to the first quote followed by a semicolon; DOTALL lets the
        // literal span lines. The capture is a single-quoted JavaScript string, so it is unescaped
        // before JSON parsing.
        Matcher m = Pattern.compile("var\\s+ytInitialData\\s*=\\s*'(.*?)';", Pattern.DOTALL).matcher(html);
        if (!m.find()) throw new IOException("O catálogo público não respondeu corretamente.");
        JSONObject root = new JSONObject(decodeJavascriptString(m.group(1)));
        List<VideoItem> out = new ArrayList<>(); Set<String> seen = new HashSet<>(); collectPublicVideos(root, out, seen);
        // Keeps the first 30 in tree-walk order; the subList is copied so the result does not keep
        // a view of the larger list.
        return out.size() <= 30 ? out : new ArrayList<>(out.subList(0, 30));
    }

    /**
     * Depth-first walk over every value in the tree. A matching object is recorded and its
     * children are still visited, so nested matches are also found. seen.add is the last test in
     * the condition, so an id is marked only when the other checks pass, and any later duplicate
     * is skipped.
     */
    private static void collectPublicVideos(Object node, List<VideoItem> out, Set<String> seen) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node; String id = o.optString("videoId", "");
            // Só aceita objetos com videoId válido e um headline, cada id uma única vez.
            if (id.matches("[A-Za-z0-9_-]{11}") && o.opt("headline") instanceof JSONObject && seen.add(id)) {
                String thumb = ""; JSONObject thumbObject = o.optJSONObject("thumbnail"); JSONArray thumbs = thumbObject == null ? null : thumbObject.optJSONArray("thumbnails");
                // Takes the last entry of the thumbnails array.
                if (thumbs != null && thumbs.length() > 0) thumb = thumbs.optJSONObject(thumbs.length() - 1).optString("url", "");
                // Description stays empty and views stay 0 here. The count is kept only as display
                // text, taken from viewCountText when that object exists and otherwise from
                // shortViewCountText.
                out.add(new VideoItem(id, runText(o.optJSONObject("headline")), runText(o.optJSONObject("shortBylineText")), "", thumb,
                        runText(o.optJSONObject("lengthText")), runText(o.optJSONObject("publishedTimeText")), 0,
                        runText(o.optJSONObject(o.optJSONObject("viewCountText") == null ? "shortViewCountText" : "viewCountText"))));
            }
            Iterator<String> keys = o.keys(); while (keys.hasNext()) collectPublicVideos(o.opt(keys.next()), out, seen);
        } else if (node instanceof JSONArray) { JSONArray a = (JSONArray) node; for (int i = 0; i < a.length(); i++) collectPublicVideos(a.opt(i), out, seen); }
    }

    // Concatena o texto de todos os runs; sem runs, usa simpleText.
    private static String runText(JSONObject o) {
        // A null input yields an empty string. A present but empty runs array also yields an empty
        // string, even when simpleText exists.
        if (o == null) return ""; JSONArray runs = o.optJSONArray("runs");
        if (runs != null) { StringBuilder b = new StringBuilder(); for (int i = 0; i < runs.length(); i++) { JSONObject run = runs.optJSONObject(i); if (run != null) b.append(run.optString("text", "")); } return b.toString(); }
        return o.optString("simpleText", "");
    }

    // Desfaz os escapes do literal JavaScript embutido na página (hexadecimais, unicode e de controle).
    private static String decodeJavascriptString(String input) {
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A backslash at the very end of the input is kept literally.
            if (c != '\\' || i + 1 >= input.length()) { out.append(c); continue; }
            char next = input.charAt(++i);
            // A \x escape consumes two hex digits, so \x41 becomes 'A'. If they are not hex,
            // parsing fails and the final append keeps just the 'x'.
            if (next == 'x' && i + 2 < input.length()) {
                try { out.append((char) Integer.parseInt(input.substring(i + 1, i + 3), 16)); i += 2; continue; }
                catch (NumberFormatException ignored) {}
            } else if (next == 'u' && i + 4 < input.length()) {
                try { out.append((char) Integer.parseInt(input.substring(i + 1, i + 5), 16)); i += 4; continue; }
                catch (NumberFormatException ignored) {}
            }
            // Any other escape keeps only the following char, so \' becomes ' and \\ becomes a
            // single backslash; only n, r and t map to control characters.
            out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next == 't' ? '\t' : next);
        }
        return out.toString();
    }

    /**
     * Extends IOException so callers can tell a rate-limit block apart from other failures while
     * still catching it as I/O.
     */
    static final class TemporarilyLimited extends IOException {
        TemporarilyLimited() { super("O YouTube limitou as consultas. Aguarde alguns minutos e tente novamente."); }
    }

    private VideoItem fromSnippet(String id, JSONObject sn) {
        JSONObject th = sn.optJSONObject("thumbnails"); String img = "";
        // Prefers maxres, then high, then medium; if none exists the thumbnail stays empty.
        if (th != null) { JSONObject o = th.optJSONObject("maxres"); if (o == null) o = th.optJSONObject("high"); if (o == null) o = th.optJSONObject("medium"); if (o != null) img = o.optString("url"); }
        // Duration stays blank and views stay 0 until enrich fills them; publishedAt is kept as
        // the raw API string.
        return new VideoItem(id, sn.optString("title"), sn.optString("channelTitle"), sn.optString("description"), img, "", sn.optString("publishedAt"), 0);
    }

    private void enrich(List<VideoItem> out, JSONArray ids) throws Exception {
        // One batched videos request covers every id, joined with commas; searchOfficial supplies
        // at most 18.
        if (ids.length() == 0) return; HttpUrl u = HttpUrl.parse("https://www.googleapis.com/youtube/v3/videos").newBuilder()
                .addQueryParameter("part", "contentDetails,statistics").addQueryParameter("id", join(ids)).addQueryParameter("key", repo.config.optString("youtube_api_key")).build();
        JSONArray arr = get(u).optJSONArray("items"); if (arr == null) return;
        // The nested scan matches each item to its detail by id and stops at the first match. The
        // rebuilt item uses the eight-argument constructor, so viewText is empty.
        for (int i = 0; i < out.size(); i++) { VideoItem old = out.get(i); for (int j = 0; j < arr.length(); j++) { JSONObject o = arr.optJSONObject(j); if (o == null || !old.id.equals(o.optString("id"))) continue;
            String dur = o.optJSONObject("contentDetails") == null ? "" : o.optJSONObject("contentDetails").optString("duration");
            // A missing statistics object or a non-numeric count leaves views at 0, because the
            // catch covers both cases.
            long views = 0; try { views = Long.parseLong(o.optJSONObject("statistics").optString("viewCount", "0")); } catch (Exception ignored) {}
            out.set(i, new VideoItem(old.id, old.title, old.channel, old.description, old.thumbnail, formatDuration(dur), old.published, views)); break; }
        }
    }

    private JSONObject get(HttpUrl u) throws Exception {
        Request r = new Request.Builder().url(u).header("User-Agent", "MaxFusion/1.0.0").build();
        try (Response res = repo.http.newBuilder().callTimeout(35, TimeUnit.SECONDS).build().newCall(r).execute()) {
            String body = res.body() == null ? "" : res.body().string();
            // On failure the body is parsed as JSON to read error.message; if the body is not
            // JSON, the parse exception propagates instead.
            if (!res.isSuccessful()) { JSONObject err = new JSONObject(body).optJSONObject("error"); throw new IOException(err == null ? "Não foi possível carregar os vídeos." : err.optString("message", "Não foi possível carregar os vídeos.")); }
            return new JSONObject(body);
        }
    }

    /**
     * Comma-separated with no trailing comma; an empty array gives an empty string.
     */
    private static String join(JSONArray a) { StringBuilder b = new StringBuilder(); for (int i = 0; i < a.length(); i++) { if (i > 0) b.append(','); b.append(a.optString(i)); } return b.toString(); }

    // Converte uma duração ISO 8601 (PT#H#M#S) em h:mm:ss ou m:ss.
    static String formatDuration(String iso) {
        // Only time-only durations match, so P1DT2H yields "". Examples: PT1H5M3S gives 1:05:03,
        // PT4M7S gives 4:07, and PT45S gives 0:45.
        if (iso == null || iso.isEmpty()) return ""; Matcher m = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?").matcher(iso);
        if (!m.matches()) return ""; long h = num(m.group(1)), min = num(m.group(2)), s = num(m.group(3));
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, min, s) : String.format(Locale.US, "%d:%02d", min, s);
    }
    /**
     * An absent group is null and counts as 0; a value too large for long also falls back to 0.
     */
    private static long num(String v) { try { return v == null ? 0 : Long.parseLong(v); } catch (Exception ignored) { return 0; } }
}
