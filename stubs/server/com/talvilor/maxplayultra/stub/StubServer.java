/*
 * Stand-in for the outside servers the app talks to, for the tests and stubs/start: the provisioning
 * panel, the Xtream-style media hosts servers.php names, the football feed, the YouTube Data API and
 * results page, and Open-Meteo's weather. One HTTPS server on the loopback's port 443 routes by Host
 * and computes every answer from the request and the files in stubs/data; times (EPG, games, dates)
 * come from the clock at request time. Trial and activation are always refused and every media
 * account check answers expired: they are licence and expiry checks, and no stand-in passes them.
 */
package com.talvilor.maxplayultra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    static final String DATA = "stubs/data/", KEYSTORE = "target/stub-server.p12";
    static final ZoneId BRT = ZoneId.of("America/Sao_Paulo");
    private static boolean started;

    /**
     * Listens on the loopback address the build's hosts file names (-Dstub.ip, 127.0.0.1 by default).
     * Once per class loader; a start that finds the port taken (another class loader, e.g. a
     * Robolectric sandbox, or another run) reuses the server already listening there.
     */
    public static synchronized void start() {
        if (started) return;
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.ip", "127.0.0.1")), 443), 50);
            char[] pass = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) { keys.load(in, pass); }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
            server.start();
        } catch (BindException taken) {
            // Already running.
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server did not start", e);
        }
        started = true;
    }

    /** One request: host without port, path, decoded query and the JSON body of a POST. */
    static final class Req {
        final String host, path; final Map<String, String> q = new HashMap<>(); final JSONObject body;
        Req(HttpExchange ex) throws Exception {
            host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getRawPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); q.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : ""); }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        }
        String p(String key) { return q.getOrDefault(key, ""); }
    }

    /** An answer: status, content type, body, and any extra headers. */
    static final class Res {
        final int code; final String type; final byte[] body; final Map<String, String> headers = new HashMap<>();
        Res(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        Res(int code, String type, String body) { this(code, type, body.getBytes(StandardCharsets.UTF_8)); }
        Res(Object json) { this(200, "application/json; charset=utf-8", json.toString()); }
        Res header(String key, String value) { headers.put(key, value); return this; }
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            Res res;
            try { res = route(new Req(ex)); } catch (Exception e) { res = error(500, e.toString()); }
            res.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.getResponseHeaders().set("Content-Type", res.type);
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(res.code, head ? -1 : res.body.length == 0 ? -1 : res.body.length);
            if (!head) ex.getResponseBody().write(res.body);
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    static Res route(Req r) throws Exception {
        // Unlike a real host, which would answer 404 for an image it does not have, any path
        // ending in .png, .jpg or .jpeg is answered here on every host, known or not, with an
        // image generated from the path. This is checked before the stub.down switch, so artwork
        // still loads while a host is switched down.
        if (r.path.matches(".*\\.(png|jpe?g)")) return image(r.path);
        // Switch a test (or -D on the command line) sets: the hosts in -Dstub.down=HOST,... answer 503, as a service that is down.
        if (List.of(System.getProperty("stub.down", "").split(",")).contains(r.host)) return error(503, "Serviço indisponível.");
        switch (r.host) {
            case "panel.example": return panel(r);
            case "feed.example": case "sports.example": return games(r);
            case "www.googleapis.com": return youtubeApi(r);
            case "m.youtube.com": return youtubePage(r);
            case "geocoding-api.open-meteo.com": return geocode(r);
            case "api.open-meteo.com": return forecast(r);
            default:
                JSONArray servers = list("panel.json", "servers");
                for (int i = 0; i < servers.length(); i++) if (r.host.equals(java.net.URI.create(servers.getJSONObject(i).getString("url")).getHost())) return media(r);
                return error(404, "Host desconhecido: " + r.host);
        }
    }

    // ---- panel.example/api ----

    static Res panel(Req r) throws Exception {
        switch (r.path) {
            case "/api/config.php": return ok(object("panel.json").getJSONObject("config"));
            case "/api/servers.php": return ok(list("panel.json", "servers"));
            // Licence check: no trial is ever granted.
            case "/api/trial.php": return new Res(new JSONObject().put("success", false)
                    .put("error", "Teste grátis indisponível para o dispositivo " + r.body.optString("friendly_device_id") + ". Fale com o suporte."));
            // Licence check: never active; the device keeps the token it sent.
            case "/api/activation.php": return ok(new JSONObject().put("active", false).put("token", r.body.optString("token")).put("revision", 0));
            case "/api/device.php": return ok(new JSONObject().put("friendly_device_id", r.body.optString("friendly_device_id")).put("token", hex(32)));
            default: return error(404, "Arquivo não encontrado.");
        }
    }

    static Res ok(Object data) throws Exception { return new Res(new JSONObject().put("success", true).put("data", data)); }

    // ---- media host: player_api.php, xmltv.php, get.php, streams ----

    static Res media(Req r) throws Exception {
        if (r.path.equals("/player_api.php")) return playerApi(r);
        if (r.path.equals("/xmltv.php")) return new Res(200, "application/xml; charset=utf-8", xmltv());
        // get.php, or a plain list address (any *.m3u path, e.g. one an activation hands out).
        if (r.path.equals("/get.php") || r.path.endsWith(".m3u")) return new Res(200, "audio/x-mpegurl; charset=utf-8", m3u(r));
        Matcher m = Pattern.compile("/(live|movie|series|timeshift)/[^/]+/[^/]+/(?:(\\d+)/[^/]+/)?([^/.]+)\\.(\\w+)").matcher(r.path);
        if (m.matches()) return stream(r, m.group(1), m.group(2), m.group(3), m.group(4));
        return error(404, "Não encontrado.");
    }

    static Res playerApi(Req r) throws Exception {
        String action = r.p("action"), id;
        long now = now();
        switch (action) {
            // Expiry check: every account is answered as expired, whatever the credentials.
            case "": return new Res(new JSONObject()
                    .put("user_info", new JSONObject().put("username", r.p("username")).put("auth", 1).put("status", "Expired")
                            .put("exp_date", String.valueOf(now / 3600 * 3600 - 86400)).put("is_trial", "0").put("active_cons", "0").put("max_connections", "1"))
                    .put("server_info", new JSONObject().put("url", r.host).put("https_port", "443").put("server_protocol", "https").put("timestamp_now", now)));
            case "get_live_categories": case "get_vod_categories": case "get_series_categories":
                return new Res(catalog(action.split("_")[1]).getJSONArray("categories"));
            case "get_live_streams": case "get_vod_streams": case "get_series":
                String kind = action.equals("get_series") ? "series" : action.split("_")[1], category = r.p("category_id");
                JSONArray out = new JSONArray();
                for (JSONObject item : items(kind)) if (category.isEmpty() || category.equals(item.optString("category_id"))) out.put(listed(kind, item, out.length() + 1));
                return new Res(out);
            case "get_vod_info":
                JSONObject movie = find("vod", "stream_id", id = r.p("vod_id"));
                if (movie == null) return new Res(new JSONObject().put("info", new JSONArray()).put("movie_data", new JSONArray()));
                JSONObject info = new JSONObject(movie.getJSONObject("info").toString()).put("movie_image", movie.optString("stream_icon"))
                        .put("name", movie.optString("name")).put("rating", movie.opt("rating")).put("genre", movie.opt("genre"));
                info.put("duration", clock(info.optLong("duration_secs")));
                return new Res(new JSONObject().put("info", info).put("movie_data", listed("vod", movie, 1)));
            case "get_series_info":
                JSONObject series = find("series", "series_id", id = r.p("series_id"));
                if (series == null) return new Res(new JSONObject().put("seasons", new JSONArray()).put("info", new JSONArray()).put("episodes", new JSONArray()));
                JSONObject episodes = series.getJSONObject("episodes"), shown = new JSONObject();
                JSONArray seasons = new JSONArray();
                for (String season : episodes.keySet()) {
                    JSONArray list = episodes.getJSONArray(season), copy = new JSONArray();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject e = new JSONObject(list.getJSONObject(i).toString()).put("season", Integer.parseInt(season)).put("episode_num", i + 1);
                        JSONObject ei = e.getJSONObject("info"); ei.put("duration", clock(ei.optLong("duration_secs")));
                        copy.put(e);
                    }
                    shown.put(season, copy);
                    seasons.put(new JSONObject().put("season_number", Integer.parseInt(season)).put("name", "Temporada " + season).put("episode_count", list.length()).put("cover", series.optString("cover")));
                }
                JSONObject sInfo = new JSONObject(series.getJSONObject("info").toString()).put("name", series.optString("name")).put("cover", series.optString("cover"))
                        .put("genre", series.opt("genre")).put("rating", series.opt("rating")).put("plot", series.opt("plot")).put("backdrop_path", series.opt("backdrop_path"));
                return new Res(new JSONObject().put("seasons", seasons).put("info", sInfo).put("episodes", shown));
            case "get_short_epg": case "get_simple_data_table":
                JSONObject channel = find("live", "stream_id", id = r.p("stream_id"));
                JSONArray listings = new JSONArray();
                boolean table = action.equals("get_simple_data_table");
                JSONObject guide = channel == null ? null : guide(channel.optString("epg_channel_id"));
                // Channels whose guide is XMLTV-only answer an empty list, as the app then reads xmltv.php.
                if (guide != null && guide.optBoolean("compact", true)) {
                    int limit = r.q.containsKey("limit") ? Integer.parseInt(r.p("limit")) : 4;
                    for (long[] slot : slots(guide, now)) {
                        if (!table && (slot[1] <= now || listings.length() >= limit)) continue;
                        JSONArray show = guide.getJSONArray("shows").getJSONArray((int) slot[2]);
                        JSONObject e = new JSONObject().put("id", String.valueOf(slot[0])).put("epg_id", id).put("channel_id", guide.getString("id"))
                                .put("title", b64(show.getString(0))).put("description", b64(show.getString(2))).put("lang", "pt")
                                .put("start", local(slot[0])).put("end", local(slot[1]))
                                .put("start_timestamp", String.valueOf(slot[0])).put("stop_timestamp", String.valueOf(slot[1]));
                        if (table) e.put("now_playing", slot[0] <= now && now < slot[1] ? 1 : 0).put("has_archive", channel.optInt("tv_archive") == 1 && slot[1] <= now ? 1 : 0);
                        listings.put(e);
                    }
                }
                return new Res(new JSONObject().put("epg_listings", listings));
            default: return error(400, "Ação desconhecida: " + action);
        }
    }

    /** A catalog item as the list actions give it: without details, with added/last_modified from its age in days. */
    static JSONObject listed(String kind, JSONObject item, int num) throws Exception {
        JSONObject o = new JSONObject(item.toString());
        o.remove("info"); o.remove("episodes"); o.remove("age");
        String added = String.valueOf(now() - item.optLong("age") * 86400);
        o.put("num", num).put(kind.equals("series") ? "last_modified" : "added", added);
        if (!kind.equals("series")) o.put("stream_type", kind.equals("vod") ? "movie" : "live");
        return o;
    }

    static JSONObject catalog(String kind) throws Exception { return object(kind + ".json"); }

    static List<JSONObject> items(String kind) throws Exception {
        JSONArray all = catalog(kind).getJSONArray("items"); List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) out.add(all.getJSONObject(i));
        return out;
    }

    static JSONObject find(String kind, String key, String id) throws Exception {
        for (JSONObject item : items(kind)) if (item.optString(key).equals(id)) return item;
        return null;
    }

    static JSONObject guide(String channel) throws Exception {
        JSONArray all = list("epg.json", "channels");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(channel)) return all.getJSONObject(i);
        return null;
    }

    /**
     * The channel's shows cycled from three hours before the current hour to twelve hours after
     * now: {start, stop, show index} in epoch seconds.
     */
    static List<long[]> slots(JSONObject guide, long now) throws Exception {
        JSONArray shows = guide.getJSONArray("shows"); List<long[]> out = new ArrayList<>();
        long t = now / 3600 * 3600 - 3 * 3600;
        for (int i = 0; t < now + 12 * 3600; i = (i + 1) % shows.length()) { long stop = t + shows.getJSONArray(i).getLong(1) * 60; out.add(new long[]{t, stop, i}); t = stop; }
        return out;
    }

    static String xmltv() throws Exception {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stub\">\n");
        JSONArray guides = list("epg.json", "channels"); long now = now();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(BRT);
        for (int i = 0; i < guides.length(); i++) x.append("<channel id=\"").append(xml(guides.getJSONObject(i).getString("id"))).append("\"><display-name>")
                .append(xml(guides.getJSONObject(i).getString("name"))).append("</display-name></channel>\n");
        for (int i = 0; i < guides.length(); i++) {
            JSONObject g = guides.getJSONObject(i);
            for (long[] slot : slots(g, now)) {
                JSONArray show = g.getJSONArray("shows").getJSONArray((int) slot[2]);
                x.append("<programme start=\"").append(f.format(Instant.ofEpochSecond(slot[0]))).append("\" stop=\"").append(f.format(Instant.ofEpochSecond(slot[1])))
                        .append("\" channel=\"").append(xml(g.getString("id"))).append("\"><title lang=\"pt\">").append(xml(show.getString(0)))
                        .append("</title><desc lang=\"pt\">").append(xml(show.getString(2))).append("</desc></programme>\n");
            }
        }
        return x.append("</tv>\n").toString();
    }

    /** The same catalog as an M3U list, with the /live/, /movie/ and /series/ addresses of this host. */
    static String m3u(Req r) throws Exception {
        String base = "https://" + r.host, user = "/" + seg(r.p("username")) + "/" + seg(r.p("password")) + "/", live = r.p("output").equals("m3u8") ? "m3u8" : "ts";
        StringBuilder m = new StringBuilder("#EXTM3U url-tvg=\"" + base + "/xmltv.php?username=" + seg(r.p("username")) + "&password=" + seg(r.p("password")) + "\"\n");
        for (String kind : new String[]{"live", "vod", "series"}) {
            Map<String, String> groups = new HashMap<>();
            JSONArray cats = catalog(kind).getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++) groups.put(cats.getJSONObject(i).getString("category_id"), cats.getJSONObject(i).getString("category_name"));
            for (JSONObject item : items(kind)) {
                String group = groups.getOrDefault(item.optString("category_id"), "");
                if (kind.equals("series")) {
                    JSONObject episodes = item.getJSONObject("episodes");
                    for (String season : episodes.keySet()) for (int i = 0; i < episodes.getJSONArray(season).length(); i++) {
                        JSONObject e = episodes.getJSONArray(season).getJSONObject(i);
                        String name = String.format("%s S%02d E%02d", item.getString("name"), Integer.parseInt(season), i + 1);
                        extinf(m, "", name, item.optString("cover"), group).append(base).append("/series").append(user).append(e.getString("id")).append('.').append(e.getString("container_extension")).append('\n');
                    }
                } else {
                    extinf(m, item.optString("epg_channel_id"), item.getString("name"), item.optString("stream_icon"), group).append(base)
                            .append(kind.equals("live") ? "/live" : "/movie").append(user).append(item.getString("stream_id")).append('.')
                            .append(kind.equals("live") ? live : item.getString("container_extension")).append('\n');
                }
            }
        }
        return m.toString();
    }

    static StringBuilder extinf(StringBuilder m, String id, String name, String logo, String group) {
        return m.append("#EXTINF:-1 tvg-id=\"").append(id).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"").append(logo)
                .append("\" group-title=\"").append(group).append("\",").append(name).append('\n');
    }

    /**
     * A few null TS packets (or, for .m3u8, a one-segment playlist) and the item's length in
     * X-Content-Duration: a movie's or episode's duration_secs, a day for live, the asked minutes
     * for catch-up.
     */
    static Res stream(Req r, String kind, String minutes, String id, String ext) throws Exception {
        long seconds;
        if (kind.equals("timeshift")) seconds = Long.parseLong(minutes) * 60;
        else if (kind.equals("live")) seconds = find("live", "stream_id", id) == null ? -1 : 86400;
        else if (kind.equals("movie")) { JSONObject m = find("vod", "stream_id", id); seconds = m == null ? -1 : m.getJSONObject("info").getLong("duration_secs"); }
        else {
            seconds = -1;
            for (JSONObject s : items("series")) for (String season : s.getJSONObject("episodes").keySet()) {
                JSONArray list = s.getJSONObject("episodes").getJSONArray(season);
                for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("id").equals(id)) seconds = list.getJSONObject(i).getJSONObject("info").getLong("duration_secs");
            }
        }
        if (seconds < 0 || (kind.equals("timeshift") && find("live", "stream_id", id) == null)) return error(404, "Stream não encontrado.");
        if (ext.equals("m3u8")) return new Res(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + r.path.replace(".m3u8", ".ts") + "\n")
                .header("X-Content-Duration", String.valueOf(seconds));
        byte[] ts = new byte[188 * 4];
        for (int i = 0; i < ts.length; i++) ts[i] = (byte) (i % 188 == 0 ? 0x47 : i % 188 == 1 ? 0x1f : i % 188 == 3 ? 0x10 : 0xff);
        return new Res(200, ext.equals("ts") ? "video/mp2t" : "video/" + ext, ts).header("X-Content-Duration", String.valueOf(seconds));
    }

    // ---- feed.example/jogos.json ----

    /**
     * Each game's kickoff is now plus "min" minutes, or day "dia" (0 today, 1 tomorrow) at "hora",
     * in São Paulo; the date, status and score follow from the clock. ?data=hoje|amanha keeps one day.
     */
    static Res games(Req r) throws Exception {
        if (!r.path.equals("/jogos.json")) return error(404, "Não encontrado.");
        JSONArray all = list("games.json", "games"), out = new JSONArray();
        ZonedDateTime now = ZonedDateTime.now(BRT);
        for (int i = 0; i < all.length(); i++) {
            JSONObject g = new JSONObject(all.getJSONObject(i).toString());
            ZonedDateTime kickoff = g.has("min") ? now.plusMinutes(g.getLong("min")).truncatedTo(ChronoUnit.HOURS).plusMinutes(now.plusMinutes(g.getLong("min")).getMinute() / 5 * 5)
                    : ZonedDateTime.of(now.toLocalDate().plusDays(g.getLong("dia")), LocalTime.parse(g.getString("hora")), BRT);
            long played = java.time.Duration.between(kickoff, now).toMinutes();
            long day = kickoff.toLocalDate().toEpochDay() - now.toLocalDate().toEpochDay();
            String date = day == 0 ? "hoje" : day == 1 ? "amanhã" : day == -1 ? "ontem" : kickoff.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            if (!r.p("data").isEmpty() && !fold(date).equals(fold(r.p("data")))) continue;
            String status = played < 0 ? "Agendado" : played <= 45 ? played + "'" : played <= 60 ? "Intervalo" : played <= 110 ? (played - 15) + "'" : "Encerrado";
            if (played < 0) { g.put("placar_time1", ""); g.put("placar_time2", ""); }
            g.remove("min"); g.remove("dia"); g.remove("hora");
            out.put(g.put("data_jogo", date).put("horario", kickoff.format(DateTimeFormatter.ofPattern("HH:mm"))).put("status", status));
        }
        return new Res(out);
    }

    // ---- www.googleapis.com/youtube/v3 and m.youtube.com/results ----

    static Res youtubeApi(Req r) throws Exception {
        if (r.p("key").isEmpty()) return new Res(400, "application/json; charset=utf-8", new JSONObject().put("error", new JSONObject().put("code", 400).put("message", "Chave de API ausente.")).toString());
        JSONArray out = new JSONArray();
        // The YouTube Data API requires part and returns only the parts it names. Here part is
        // never read: a search item always carries id and snippet, and a videos item always
        // carries contentDetails and statistics.
        if (r.path.equals("/youtube/v3/search")) {
            int max = r.q.containsKey("maxResults") ? Integer.parseInt(r.p("maxResults")) : 5;
            for (JSONObject v : videos(r.p("q"))) if (out.length() < max) out.put(new JSONObject().put("kind", "youtube#searchResult")
                    .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", v.getString("id")))
                    .put("snippet", new JSONObject().put("publishedAt", Instant.ofEpochSecond(now() - v.getLong("age") * 86400).toString())
                            .put("title", v.getString("title")).put("description", v.getString("description")).put("channelTitle", v.getString("channel"))
                            .put("thumbnails", new JSONObject().put("medium", thumb(v, 320, 180)).put("high", thumb(v, 480, 360)))));
        } else if (r.path.equals("/youtube/v3/videos")) {
            List<String> ids = List.of(r.p("id").split(","));
            for (JSONObject v : videos("")) if (ids.contains(v.getString("id"))) out.put(new JSONObject().put("kind", "youtube#video").put("id", v.getString("id"))
                    .put("contentDetails", new JSONObject().put("duration", java.time.Duration.ofSeconds(v.getLong("seconds")).toString()))
                    .put("statistics", new JSONObject().put("viewCount", String.valueOf(v.getLong("views")))));
        } else return error(404, "Não encontrado.");
        // The YouTube Data API's list answer also carries etag, pageInfo and, where there are more
        // results, nextPageToken. This answer has only kind and items, so paging through results
        // is not possible here.
        return new Res(new JSONObject().put("kind", "youtube#listResponse").put("items", out));
    }

    static JSONObject thumb(JSONObject v, int w, int h) throws Exception {
        return new JSONObject().put("url", "https://img.example/" + w + "x" + h + "/video-" + v.getString("id") + ".png").put("width", w).put("height", h);
    }

    /** The results page: the matches in ytInitialData, a single-quoted JS string with ' written \x27. */
    static Res youtubePage(Req r) throws Exception {
        if (!r.path.equals("/results")) return error(404, "Não encontrado.");
        // Switch a test sets: with -Dstub.limit=SECONDS the page is limited, 429 with that Retry-After.
        if (!System.getProperty("stub.limit", "").isEmpty()) return error(429, "Too Many Requests").header("Retry-After", System.getProperty("stub.limit"));
        JSONArray found = new JSONArray();
        for (JSONObject v : videos(r.p("search_query"))) {
            long age = v.getLong("age"), s = v.getLong("seconds");
            found.put(new JSONObject().put("videoWithContextRenderer", new JSONObject().put("videoId", v.getString("id")).put("headline", runs(v.getString("title")))
                    .put("shortBylineText", runs(v.getString("channel"))).put("lengthText", runs(s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format("%d:%02d", s / 60, s % 60)))
                    .put("publishedTimeText", runs(age == 0 ? "hoje" : age == 1 ? "há 1 dia" : "há " + age + " dias"))
                    .put("shortViewCountText", runs(String.format(java.util.Locale.ROOT, "%,d visualizações", v.getLong("views")).replace(',', '.')))
                    .put("thumbnail", new JSONObject().put("thumbnails", new JSONArray().put(thumb(v, 320, 180)).put(thumb(v, 480, 360))))));
        }
        String data = new JSONObject().put("contents", new JSONObject().put("sectionListRenderer", new JSONObject().put("contents",
                new JSONArray().put(new JSONObject().put("itemSectionRenderer", new JSONObject().put("contents", found)))))).toString()
                .replace("\\", "\\\\").replace("'", "\\x27").replace("\n", "\\n");
        // The page is only a title and one script holding ytInitialData, far less than the real
        // results page. Whatever parses it can only rely on that variable, not on any other
        // markup.
        return new Res(200, "text/html; charset=utf-8", "<!DOCTYPE html><html lang=\"pt-BR\"><head><title>" + xml(r.p("search_query")) + " - YouTube</title></head><body>"
                + "<script>var ytInitialData = '" + data + "';</script></body></html>");
    }

    static JSONObject runs(String text) throws Exception { return new JSONObject().put("runs", new JSONArray().put(new JSONObject().put("text", text))); }

    /**
     * Videos matching the query: those holding any of its words of four or more letters in title,
     * channel or tags, most matches first; an empty query gives all.
     */
    static List<JSONObject> videos(String query) throws Exception {
        JSONArray all = list("videos.json", "videos"); List<JSONObject> out = new ArrayList<>(); List<Integer> score = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject v = all.getJSONObject(i); String text = fold(v.getString("title") + " " + v.getString("channel") + " " + v.getString("tags"));
            int hits = 0;
            for (String word : fold(query).split("[^a-z0-9]+")) if (word.length() >= 4 && text.contains(word)) hits++;
            if (hits == 0 && !query.isBlank()) continue;
            int at = 0; while (at < score.size() && score.get(at) >= hits) at++;
            out.add(at, v); score.add(at, hits);
        }
        return out;
    }

    // ---- Open-Meteo ----

    static Res geocode(Req r) throws Exception {
        if (!r.path.equals("/v1/search")) return error(404, "Not found");
        JSONArray cities = list("weather.json", "cities"), out = new JSONArray();
        int count = r.q.containsKey("count") ? Integer.parseInt(r.p("count")) : 10;
        for (int i = 0; i < cities.length() && out.length() < count; i++) {
            JSONObject c = cities.getJSONObject(i);
            // Open-Meteo's geocoding also reads language and returns more fields per place, such
            // as country_code, admin1 and elevation. Here a place is a city from weather.json
            // whose accent-folded, lower-cased name starts with the trimmed query. Each result has
            // only id (its position in the file plus one), name, coordinates, timezone and a fixed
            // country of Brasil, whatever language is asked.
            if (!r.p("name").isBlank() && fold(c.getString("name")).startsWith(fold(r.p("name")).trim()))
                out.put(new JSONObject().put("id", i + 1).put("name", c.getString("name")).put("latitude", c.getDouble("latitude")).put("longitude", c.getDouble("longitude"))
                        .put("country", "Brasil").put("timezone", c.getString("timezone")));
        }
        JSONObject answer = new JSONObject().put("generationtime_ms", 0.1);
        return new Res(out.length() == 0 ? answer : answer.put("results", out));
    }

    /** The nearest city's current weather; is_day from its local hour now. Only the asked "current" fields. */
    static Res forecast(Req r) throws Exception {
        if (!r.path.equals("/v1/forecast")) return error(404, "Not found");
        double lat = Double.parseDouble(r.p("latitude")), lon = Double.parseDouble(r.p("longitude"));
        JSONArray cities = list("weather.json", "cities"); JSONObject best = null;
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.getJSONObject(i);
            // Open-Meteo computes weather for the point asked. Here the answer is the stored
            // values of the city in weather.json nearest to that point, by plain distance in
            // degrees. For example, a point between two cities takes whichever is closer, even if
            // it is hundreds of kilometres away.
            if (best == null || Math.hypot(c.getDouble("latitude") - lat, c.getDouble("longitude") - lon) < Math.hypot(best.getDouble("latitude") - lat, best.getDouble("longitude") - lon)) best = c;
        }
        // The time and hour come from the chosen city's own zone. The request's timezone parameter
        // is ignored, whereas Open-Meteo reports times in GMT unless timezone is given.
        ZonedDateTime local = ZonedDateTime.now(ZoneId.of(best.getString("timezone")));
        JSONObject current = new JSONObject().put("time", local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))).put("interval", 900);
        for (String field : r.p("current").split(",")) {
            // Open-Meteo derives is_day from the sun's position at the point. Here it is 1 only
            // from 06:00 up to 17:59 local time in the city's zone, whatever the season or
            // latitude.
            if (field.equals("is_day")) current.put(field, local.getHour() >= 6 && local.getHour() < 18 ? 1 : 0);
            else if (best.has(field)) current.put(field, best.get(field));
        }
        // Open-Meteo also returns generationtime_ms, utc_offset_seconds, elevation and
        // current_units, and snaps the coordinates to its grid. Here the asked latitude and
        // longitude are echoed as given, and any current field the city does not store is left out
        // rather than answered.
        return new Res(new JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", best.getString("timezone")).put("current", current));
    }

    // ---- images ----

    /**
     * A PNG generated from the path: WxH from a "/WxH/" segment (default 320x180), a vertical
     * gradient of a colour taken from the path's hash.
     */
    static Res image(String path) throws Exception {
        Matcher m = Pattern.compile("/(\\d{1,4})x(\\d{1,4})/").matcher(path);
        boolean sized = m.find();
        int w = sized ? Integer.parseInt(m.group(1)) : 320, h = sized ? Integer.parseInt(m.group(2)) : 180;
        float hue = (path.hashCode() & 0xffff) / 65535f;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            int rgb = java.awt.Color.HSBtoRGB(hue, 0.6f, 0.9f - 0.6f * y / h);
            for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Res(200, "image/png", png.toByteArray());
    }

    // ---- helpers ----

    static long now() { return System.currentTimeMillis() / 1000; }
    /** A data file; its "about" key says what it stands in for and is not served. */
    static JSONObject object(String file) throws Exception { JSONObject o = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA + file)), StandardCharsets.UTF_8)); o.remove("about"); return o; }
    static JSONArray list(String file, String key) throws Exception { return object(file).getJSONArray(key); }
    static Res error(int code, String text) { return new Res(code, "application/json; charset=utf-8", new JSONObject(Map.of("error", text)).toString()); }
    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    static String seg(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }
    static String b64(String s) { return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }
    static String local(long seconds) { return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(BRT).format(Instant.ofEpochSecond(seconds)); }
    static String clock(long s) { return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60); }
    static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    static String fold(String s) { return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(); }
    static String hex(int bytes) { byte[] raw = new byte[bytes]; new SecureRandom().nextBytes(raw); StringBuilder b = new StringBuilder(); for (byte x : raw) b.append(String.format("%02x", x)); return b.toString(); }
}
