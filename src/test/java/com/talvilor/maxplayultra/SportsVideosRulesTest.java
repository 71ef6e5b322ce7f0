package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.talvilor.maxplayultra.SportsData.Game;
import com.talvilor.maxplayultra.SportsData.Phase;
import com.talvilor.maxplayultra.stub.StubServer;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules under football and videos: feed phases, dates, merge, filter, featured and channel matching; video sources, limit, cache and embed. */
public class SportsVideosRulesTest extends AppCase {
    static final long NOW = at(5, 20, 0);

    static long at(int day, int hour, int minute) { return ZonedDateTime.of(2025, 3, day, hour, minute, 0, 0, SportsData.ZONE).toInstant().toEpochMilli(); }

    static JSONObject game(String competition, String home, String date, String time, String status) throws Exception {
        return new JSONObject().put("competicao", competition).put("time1", home).put("time2", "Rival").put("data_jogo", date).put("horario", time).put("status", status);
    }

    static List<String> names(List<Game> games) { List<String> out = new ArrayList<>(); for (Game g : games) out.add(g.home + " " + g.status); return out; }

    @Test public void phasesDatesAndLabels() throws Exception {
        // The finished words are tested first, so a final whistle with its minutes is not live.
        for (String s : new String[]{"Fim de jogo 90 min", "Encerrado", "FT", "Full time"}) assertEquals(s, Phase.FINISHED, SportsData.phase(s));
        for (String s : new String[]{"37'", "45 min", "Intervalo", "HT", "2 tempo", "PRORROGAÇÃO", "Pênaltis", "Ao vivo"}) assertEquals(s, Phase.LIVE, SportsData.phase(s));
        for (String s : new String[]{"", " Agendado ", "Não iniciado", "NS"}) assertEquals(s, Phase.UPCOMING, SportsData.phase(s));
        assertEquals(Phase.OTHER, SportsData.phase("Adiado"));
        assertEquals(at(5, 16, 0), SportsData.kickoff("hoje", "16:00", NOW));
        assertEquals(at(6, 9, 5), SportsData.kickoff("Amanhã", "9:05", NOW));
        assertEquals(at(4, 21, 30), SportsData.kickoff("ontem", "21:30", NOW));
        assertEquals(at(7, 21, 30), SportsData.kickoff("07/03", "21:30", NOW));
        assertEquals(at(8, 0, 0), SportsData.kickoff("08/03/2025", "0:00", NOW));
        assertEquals(at(9, 18, 0), SportsData.kickoff("2025-03-09", "18:00", NOW));
        assertEquals(Long.MAX_VALUE, SportsData.kickoff("hoje", "16h", NOW));
        assertEquals(Long.MAX_VALUE, SportsData.kickoff("sábado", "16:00", NOW));
        // when() is relative to today in São Paulo; an unknown kickoff keeps the feed's text.
        Game tomorrow = new Game(game("Copa", "A", "amanhã", "16:00", "").put("placar_time1", "2").put("placar_time2", "1"), System.currentTimeMillis());
        assertEquals("Amanhã • 16:00 2 - 1", tomorrow.when() + " " + tomorrow.versus());
        Game unknown = new Game(game("Copa", "A", "a definir", "16:00", "").put("placar_time1", "2").put("placar_time2", "-"), NOW);
        assertEquals("a definir • 16:00 VS", unknown.when() + " " + unknown.versus());
    }

    @Test public void feedParseMergeFilterAndFeatured() throws Exception {
        assertTrue(SportsData.parse("[]", NOW).isEmpty());
        assertThrows(JSONException.class, () -> SportsData.parse("[{\"time1\":\"Sozinho\"}]", NOW));
        // A later entry with the same id replaces the first in its place; one without both teams is dropped.
        List<Game> today = SportsData.parse(new JSONArray().put(game("Copa", "Alfa", "hoje", "21:00", "Agendado")).put(new JSONObject().put("time1", "Beta"))
                .put(game("Liga", "Gama", "hoje", "19:30", "37'")).put(game("Copa", "Alfa", "hoje", "21:00", "Adiado")).toString(), NOW);
        assertEquals(List.of("Alfa Adiado", "Gama 37'"), names(today));
        // Tomorrow's order stays, today's version wins on a shared id ("05/03" is today), today-only games go last.
        List<Game> tomorrow = SportsData.parse(new JSONArray().put(game("Liga", "Gama", "05/03", "19:30", "Agendado"))
                .put(game("Liga", "Delta", "amanhã", "16:00", "")).put(game("Copa", "Eta", "a definir", "", "")).put(game("Liga", "Zeta", "hoje", "13:00", "Encerrado")).toString(), NOW);
        List<Game> all = SportsData.merge(today, tomorrow);
        assertEquals(List.of("Gama 37'", "Delta ", "Eta ", "Zeta Encerrado", "Alfa Adiado"), names(all));
        assertEquals(List.of("Gama 37'"), names(SportsData.filter(all, "live", "")));
        assertEquals(List.of("Delta ", "Eta "), names(SportsData.filter(all, "upcoming", "")));
        assertEquals(List.of("Zeta Encerrado"), names(SportsData.filter(all, "finished", "")));
        assertEquals(List.of("Alfa Adiado", "Eta "), names(SportsData.filter(all, "leagues", "Copa")));
        assertEquals(List.of("Zeta Encerrado", "Gama 37'", "Alfa Adiado", "Delta ", "Eta "), names(SportsData.filter(all, "leagues", "")));
        // Live first, then upcoming still ahead, then upcoming past its kickoff; ties to the earliest.
        assertEquals("Gama", SportsData.featured(all, NOW).home);
        List<Game> upcoming = SportsData.parse(new JSONArray().put(game("Liga", "Passado", "hoje", "18:00", "Agendado"))
                .put(game("Liga", "Depois", "hoje", "22:00", "")).put(game("Liga", "Antes", "hoje", "21:00", "")).toString(), NOW);
        assertEquals("Antes", SportsData.featured(upcoming, NOW).home);
        assertEquals("Passado", SportsData.featured(upcoming.subList(0, 1), NOW).home);
        assertNull(SportsData.featured(List.of(), NOW));
    }

    @Test public void channelMatching() throws Exception {
        List<Repository.Item> live = new ArrayList<>();
        String[] names = {"Sport TV 1 FHD", "SporTV HD", "SporTV", "BR: SporTV 2", "ESPN+ HD", "ESPN HD", "Canal Premiere", "Premiere Clubes", "SporTV"};
        for (int i = 0; i < names.length; i++) live.add(new Repository.Item("live", new JSONObject().put("stream_id", i < 8 ? i : 2).put("name", names[i])));
        SportsData.ChannelIndex index = new SportsData.ChannelIndex(live);
        String[][] cases = {{"SporTV", "SporTV|SporTV HD|Sport TV 1 FHD"}, {"SPORTV 2", "BR: SporTV 2"}, {"ESPN+", "ESPN+ HD"}, {"ESPN 1", "ESPN HD"},
                {"Premiere", "Canal Premiere|Premiere Clubes"}, {"Canal Estádio", ""}};
        for (String[] c : cases) {
            List<String> found = new ArrayList<>();
            for (Repository.Item item : index.match(c[0])) found.add(item.name);
            assertEquals(c[0], c[1], String.join("|", found));
        }
    }

    @Test public void videoSourcesAndLimit() throws Exception {
        StubServer.start();
        Repository repo = repo();
        VideoCatalogRepository videos = new VideoCatalogRepository(repo);
        // The public page: ytInitialData unescaped (' comes as \x27), texts from runs, the last thumbnail.
        VideoItem page = videos.search("forró").get(0);
        assertEquals("Receita da vó: bolo de fubá 'sem erro' com forró de fundo|Forró Raiz|7:00|há 5 dias|98.000 visualizações|0|",
                String.join("|", page.title, page.channel, page.duration, page.published, page.viewText, "" + page.views, page.description));
        assertTrue(page.thumbnail.endsWith("/480x360/video-mU2music002.png"));
        // The Data API: a search, then one videos call for durations and counts.
        repo.config.put("youtube_api_key", "chave");
        VideoItem api = videos.search("forró").get(0);
        assertEquals("mU2music002|7:00|98000|Uma tarde de forró e bolo de fubá.", String.join("|", api.id, api.duration, "" + api.views, api.description));
        assertTrue(api.published.matches("\\d{4}-\\d\\d-\\d\\dT.*") && api.thumbnail.contains("/480x360/"));
        assertEquals("1:05:03 0:45 ", VideoCatalogRepository.formatDuration("PT1H5M3S") + " " + VideoCatalogRepository.formatDuration("PT45S") + " " + VideoCatalogRepository.formatDuration("P1DT2H"));
        // A 429 blocks the public page for Retry-After, at least 120 s and at most a day, kept in the prefs.
        repo.config.remove("youtube_api_key");
        for (String[] limit : new String[][]{{"30", "120000"}, {"200000", "86400000"}}) {
            unblock();
            System.setProperty("stub.limit", limit[0]);
            long start = System.currentTimeMillis();
            assertThrows(VideoCatalogRepository.TemporarilyLimited.class, () -> videos.search("samba"));
            assertEquals(Long.parseLong(limit[1]), videos.retryAt() - start, 5000);
            assertEquals(videos.retryAt(), repo.prefs.getLong("videos_retry_at", 0));
        }
        // While blocked no request is made (the page would answer now), and the Data API is not blocked.
        System.clearProperty("stub.limit");
        assertThrows(VideoCatalogRepository.TemporarilyLimited.class, () -> videos.search("samba"));
        repo.config.put("youtube_api_key", "chave");
        assertFalse(videos.search("samba").isEmpty());
    }

    @Test public void feedCacheAndEmbed() throws Exception {
        SharedPreferences prefs = repo().prefs;
        List<VideoItem> items = List.of(new VideoItem("abcdefghijk", "T", "C", "D", "t.png", "1:00", "hoje", 5, "5 mil"));
        VideoFeedCache.put("rules:a", items, prefs);
        assertEquals("5 mil", VideoFeedCache.get("rules:a", prefs).get(0).viewText);
        // A row 3 h old is only stale, one of 25 h is gone, and a reloaded row keeps its age.
        long now = System.currentTimeMillis();
        JSONObject disk = new JSONObject(prefs.getString("videos_feed_cache", "{}"));
        for (Object[] row : new Object[][]{{"rules:old", 3}, {"rules:ancient", 25}})
            disk.put((String) row[0], new JSONObject().put("time", now - (int) row[1] * 3_600_000L).put("items", new JSONArray().put(new JSONObject().put("id", "x").put("title", "Velho"))));
        prefs.edit().putString("videos_feed_cache", disk.toString()).commit();
        assertNull(VideoFeedCache.get("rules:old", prefs));
        assertEquals("Velho", VideoFeedCache.stale("rules:old", prefs).get(0).title);
        assertNull(VideoFeedCache.get("rules:old", prefs));
        assertNull(VideoFeedCache.stale("rules:ancient", prefs));
        // 18 queries at most, in memory and on disk, the oldest going first.
        for (int i = 0; i < 20; i++) VideoFeedCache.put("rules:" + i, items, prefs);
        disk = new JSONObject(prefs.getString("videos_feed_cache", "{}"));
        assertEquals(18, disk.length());
        assertFalse(disk.has("rules:ancient") || disk.has("rules:old"));
        assertNull(VideoFeedCache.get("rules:a", prefs));
        assertEquals("T", VideoFeedCache.get("rules:19", prefs).get(0).title);

        String html = YouTubeEmbed.html("abcDEF_12-x", "com.talvilor.maxplayultra");
        assertTrue(html.contains("src='https://www.youtube.com/embed/abcDEF_12-x?enablejsapi=1&origin=https://com.talvilor.maxplayultra&autoplay=1"));
        // An id that could leave the attribute gets the fallback page, before the origin is checked.
        assertTrue(YouTubeEmbed.html("abc'><x y=1", null).contains("Vídeo indisponível."));
        assertThrows(IllegalArgumentException.class, () -> YouTubeEmbed.origin("example.com/x?"));
        assertEquals(YouTubeEmbed.errorMessage(101), YouTubeEmbed.errorMessage(150));
        assertTrue(YouTubeEmbed.errorMessage(999).endsWith("(código 999)."));
    }
}
