/*
 * Calls the rules directly with fixed inputs: LiveProgram's choice of the current and next
 * programme with its time, progress and quality labels, LiveReconnect's retry waits, Repository's
 * XMLTV parsing and time reading, and Repository's catch-up address and guide for a playlist
 * session. NOW is a fixed epoch in seconds and the listings are built relative to it, so results
 * do not depend on the wall clock. The catch-up test changes the default time zone and restores it
 * in finally, because other tests in the same JVM read it.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Base64;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules under the live jobs: the programme now and next, reconnect waits, XMLTV, catch-up addresses, live history. */
public class LiveRulesTest extends AppCase {
    static final long NOW = 1_700_000_000L;

    /**
     * Takes Object for the times, so a test can pass numbers, numeric strings or decimals as
     * timestamps.
     */
    static JSONObject show(Object start, Object stop, String title) throws Exception { return new JSONObject().put("start_timestamp", start).put("stop_timestamp", stop).put("title", title); }
    /**
     * Encodes UTF-8 as Base64 the way titles travel, so accented titles round-trip.
     */
    static String b64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }

    /** The latest-starting programme that covers now, the earliest valid one after it; bad timestamps and empty spans are skipped. */
    @Test public void liveProgramPicksTheCurrentAndNextProgramme() throws Exception {
        // Longo covers now, but Jornal da Manhã starts later and also covers now, given as a
        // string, so it is current. Depois is given in milliseconds with end_timestamp and becomes
        // next. Decimal would start sooner, at NOW+450, so the decimal string is rejected; Vazio,
        // Negativo and the bare string are skipped.
        JSONArray listings = new JSONArray()
                .put(show(NOW - 1800, NOW + 1800, "Longo"))
                .put(show(String.valueOf(NOW - 300), NOW + 300, b64("Jornal da Manhã")))
                .put(new JSONObject().put("start_timestamp", (NOW + 600) * 1000).put("end_timestamp", NOW + 1200).put("title", "Depois"))
                .put(show(NOW + 400, NOW + 400, "Vazio")).put(show(NOW + 450 + ".0", NOW + 900, "Decimal")).put(show(-5, NOW + 900, "Negativo"))
                .put("não é programa");
        LiveProgram program = new LiveProgram(listings, NOW);
        assertEquals("Jornal da Manhã", program.title());
        assertEquals("Depois", program.nextTitle());
        assertEquals(LiveProgram.clock(NOW - 300) + " – " + LiveProgram.clock(NOW + 300), program.time());
        // 300 s of a 600 s programme have passed, so progress is 500 on a scale of a thousand.
        assertEquals(500, program.progress());
        LiveProgram none = new LiveProgram(new JSONArray().put(show(NOW - 900, NOW, "Acabou")), NOW);
        assertFalse(none.available());
        // A programme ending exactly at NOW does not cover now, so the titles fall back to the
        // unavailable text, the time is empty and progress is 0.
        assertEquals("Programação indisponível|Programação indisponível||0", none.title() + "|" + none.nextTitle() + "|" + none.time() + "|" + none.progress());
        assertEquals(0, LiveProgram.timestamp(new JSONObject().put("t", "253402300799001"), "t"));
        // A timestamp out of range and a missing key both give 0.
        assertEquals(0, LiveProgram.timestamp(new JSONObject(), "t"));
    }

    /** Badges: the declared quality of a channel name (whole words) and the quality of a video height. */
    @Test public void qualityBadges() {
        String[][] names = {{"ESPN 4K", "4K"}, {"Canal UHD", "4K"}, {"Rede Sol FHD", "FHD"}, {"Filmes 1080p", "FHD"}, {"TV Aurora HD", "HD"}, {"Canal Norte SD", "SD"}, {"HDTV Brasil", ""}, {"Planeta Kids", ""}};
        // Matching is by whole words: HDTV gives no badge, while UHD counts as 4K and 1080p as
        // FHD.
        for (String[] name : names) assertEquals(name[0], name[1], LiveProgram.declaredQuality(name[0]));
        // Only these heights are checked: 2160, 1080, 720 and 480 give their badges, and 0 gives a
        // dash.
        assertEquals("4K FHD HD SD —", LiveProgram.quality(2160) + " " + LiveProgram.quality(1080) + " " + LiveProgram.quality(720) + " " + LiveProgram.quality(480) + " " + LiveProgram.quality(0));
    }

    @Test public void reconnectWaitsGrowToThirtySeconds() {
        long[] waits = new long[8];
        // Attempts -1 to 6 fill slots 0 to 7: -1 and 0 both wait 1000 ms, the wait then doubles to
        // 8000, is held at 15000, and after that at 30000.
        for (int attempt = -1; attempt < 7; attempt++) waits[attempt + 1] = LiveReconnect.retryDelay(attempt);
        assertEquals("[1000, 1000, 2000, 4000, 8000, 15000, 30000, 30000]", java.util.Arrays.toString(waits));
    }

    /** Only the wanted channel's programmes with both times valid and stop after start; titles and descriptions travel Base64, blank descriptions are left out. */
    @Test public void xmltvKeepsTheWantedChannelsValidProgrammes() throws Exception {
        // Four programmes: a blank description, stop before start, another channel, and an ISO
        // start with a stop that has no zone.
        String xml = "<?xml version=\"1.0\"?><tv>"
                + "<programme start=\"20240101120000 +0000\" stop=\"20240101130000 +0000\" channel=\"a.br\"><title>Notícias &amp; Tempo</title><desc> </desc></programme>"
                + "<programme start=\"20240101130000 +0000\" stop=\"20240101120000 +0000\" channel=\"a.br\"><title>Ao contrário</title></programme>"
                + "<programme start=\"20240101120000 +0000\" stop=\"20240101130000 +0000\" channel=\"b.br\"><title>Outro canal</title></programme>"
                + "<programme start=\"2024-01-01T13:00:00Z\" stop=\"20240101150000\" channel=\"a.br\"><title>Tarde</title><desc>Filme</desc></programme></tv>";
        JSONArray entries = Repository.parseXmltv(xml, "a.br");
        // The reversed programme and the other channel's programme are dropped.
        assertEquals(2, entries.length());
        JSONObject first = entries.getJSONObject(0), second = entries.getJSONObject(1);
        // 12:00 at +0000 is 1704110400; the &amp; entity is decoded, and the blank description is
        // left out entirely.
        assertEquals("1704110400 1704114000 Notícias & Tempo false", first.getLong("start_timestamp") + " " + first.getLong("stop_timestamp") + " " + Repository.decode(first.getString("title")) + " " + first.has("description"));
        // The ISO start with Z gives 1704114000, and the stop with no zone is read as UTC, 15:00,
        // which is 1704121200.
        assertEquals("1704114000 1704121200 Tarde Filme", second.getLong("start_timestamp") + " " + second.getLong("stop_timestamp") + " " + Repository.decode(second.getString("title")) + " " + Repository.decode(second.getString("description")));
        // An empty channel id or an empty document yields no entries.
        assertEquals(0, Repository.parseXmltv(xml, "").length() + Repository.parseXmltv("", "a.br").length());
        // 12:00 at +0200 is 10:00 UTC, 7200 s before 1704110400; at -0300 it is 15:00 UTC. Spaces
        // are trimmed, while month 13, the 1960 time, words and null all give 0.
        String[][] times = {{"20240101120000 +0200", "1704103200"}, {"20240101120000", "1704110400"}, {"2024-01-01T12:00:00+02:00", "1704103200"}, {"2024-01-01T12:00:00Z", "1704110400"},
                {" 20240101120000 -0300 ", "1704121200"}, {"20241301120000", "0"}, {"19600101000000", "0"}, {"amanhã", "0"}, {null, "0"}};
        for (String[] time : times) assertEquals(time[0], Long.parseLong(time[1]), Repository.xmltvTime(time[0]));
    }

    /** Catch-up: the start in the device's zone and the length in minutes, user and password as path segments; a playlist session has no guide. */
    @Test public void catchupUrlAndPlaylistGuide() throws Exception {
        Repository r = repo();
        r.server = "https://iptv.example"; r.username = "ana maria"; r.password = "p+w/1";
        Repository.Item channel = new Repository.Item("live", new JSONObject().put("stream_id", 101).put("name", "TV Aurora HD").put("epg_channel_id", "aurora.br"));
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
            // 1704110400 is 12:00 UTC, which is 09:00 at -03:00 in São Paulo. The space in the
            // user name becomes %20, the plus and slash in the password become %2B and %2F, and 90
            // is the length in minutes.
            assertEquals("https://iptv.example/timeshift/ana%20maria/p%2Bw%2F1/90/2024-01-01:09-00/101.ts", r.catchupUrl(channel, 1704110400, 90));
        } finally { TimeZone.setDefault(zone); }
        r.m3u = M3U; // a playlist session never asks the server for a guide
        // Neither kind of guide request returns entries for a playlist session.
        assertEquals(0, r.epg(channel, false).length() + r.epg(channel, true).length());
    }
}
