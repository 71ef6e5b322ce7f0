/*
 * Checks the pure rules under the catalogs one at a time by feeding small inputs to their static
 * helpers or to a freshly built index and asserting exact results. Items and snapshots come from
 * lenient org.json text with unquoted keys and values. The tests cover word folding and adult or
 * anime matching, completion and extension defaults, server address normalizing, catalog
 * selection, M3U parsing, the Home startup snapshot's acceptance rules and the kids judgment. The
 * last test uses the app's live repository and prefs, so its category and pref writes land on
 * shared state.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules under Home, search, the catalogs, the PIN and Kids. */
public class CatalogRulesTest extends AppCase {
    /**
     * Wraps lenient JSON as a movie item; org.json accepts the unquoted keys and strings used
     * throughout.
     */
    static Repository.Item movie(String json) throws Exception { return new Repository.Item("movie", new JSONObject(json)); }

    @Test public void foldAndTheAdultAndAnimeWords() {
        // Accents fold and case lowers, but inner double spaces stay, so the output is not
        // whitespace-collapsed.
        assertEquals("acao  kids", Rules.fold("Ação  Kids"));
        assertEquals("", Rules.fold(null));
        for (String name : new String[]{"Filmes ERÓTICOS", "Adultos XXX", "Canal +18", "18+ Noite", "Playboy TV"}) assertTrue(name, Rules.adult(name));
        // "Xxxtreme" is not adult although it begins with xxx, so matching works on whole words
        // rather than substrings.
        assertFalse(Rules.adult("Xxxtreme Sports") || Rules.adult("Esportes"));
        assertTrue(Rules.anime("ANIMES") && Rules.anime("Otaku TV"));
        // "Animação" is not anime even though it shares the "anim" stem.
        assertFalse(Rules.anime("Animação"));
    }

    @Test public void completedExtensionAndServerAddress() throws Exception {
        // The threshold sits at 95%: 95 of 100 completes, 94 does not, and a zero or negative
        // duration never completes.
        assertTrue(Rules.completed(95, 100));
        assertFalse(Rules.completed(94, 100) || Rules.completed(10, 0) || Rules.completed(10, -1));
        // Null, JSON null, blanks and the literal text "null" all fall back to mp4; real values
        // are trimmed.
        for (Object blank : new Object[]{null, JSONObject.NULL, "  ", "null"}) assertEquals("mp4", Rules.mediaExtension(blank));
        assertEquals("mkv", Rules.mediaExtension(" mkv "));
        // A missing scheme becomes http; the query, fragment, trailing slash and outer spaces are
        // dropped while the port and path stay.
        assertEquals("http://iptv.example:8080/xc", Rules.normalizeServer(" iptv.example:8080/xc/?a=1#f "));
        // Scheme and host are both lowercased here.
        assertEquals("https://iptv.example", Rules.normalizeServer("HTTPS://IPTV.example/"));
        // Normalizing an already normalized address leaves it unchanged.
        assertEquals("http://iptv.example:8080/xc", Rules.normalizeServer(Rules.normalizeServer("iptv.example:8080/xc/")));
        // A scheme with no host is refused with an IOException rather than returned.
        assertThrows(IOException.class, () -> Rules.normalizeServer("http://"));
    }

    @Test public void catalogIndexSelectsByCategoryGenreKidsAndAnime() throws Exception {
        // Each item stores categories differently: an array category_id, a plain category_id with
        // a top-level genre, and category_ids with a nested info.genre.
        Repository.Item riso = movie("{stream_id:1,name:Riso,category_id:[c1,c2]}"), luta = movie("{stream_id:2,name:Luta,category_id:c3,genre:'Ação'}"),
                sonho = movie("{stream_id:3,name:Sonho,category_ids:[c5],info:{genre:Anime}}");
        List<Repository.Item> items = List.of(riso, luta, sonho);
        List<Repository.Category> groups = new ArrayList<>();
        for (String[] c : new String[][]{{"c1", "Comédias"}, {"c2", "Kids"}, {"c3", "Animes"}, {"c4", "Otaku"}, {"c5", "Drama"}}) groups.add(new Repository.Category(c[0], c[1]));
        CatalogIndex index = new CatalogIndex(items, groups);
        assertEquals(List.of(riso), index.select("c2", false));
        // "fav" hands back the very same list instance, not a filtered copy.
        assertSame(items, index.select("fav", false));
        // With the flag set, riso, which kids() accepts, drops out of every selection: c1 becomes
        // empty and "all" keeps only luta and sonho.
        assertEquals(List.of(luta), index.select("c3", true));
        assertEquals(List.of(), index.select("c1", true));
        assertEquals(List.of(luta, sonho), index.select("all", true));
        // Genre keys match through category names or genre fields: riso through "Comédias", luta
        // through genre "Ação", sonho through category "Drama".
        assertTrue(index.genre("fusion-genre:comedia", riso) && index.genre("fusion-genre:acao", luta) && index.genre("fusion-genre:drama", sonho));
        assertFalse(index.genre("fusion-genre:acao", riso) || index.genre("fusion-genre:nada", riso));
        assertTrue(index.kids(riso));
        assertFalse(index.kids(luta));
        // With an empty set the index prefers c3; once c3 is in the set it returns null instead of
        // c4.
        assertEquals("c3", index.preferredAnime(Set.of()).id);
        assertNull(index.preferredAnime(Set.of("c3")));
        List<String> kids = new ArrayList<>(), general = new ArrayList<>();
        for (String[] c : CatalogGenres.choices(true)) kids.add(c[0]);
        for (String[] c : CatalogGenres.choices(false)) general.add(c[0]);
        // Kids genre choices come in this fixed order, starting with infantis.
        assertEquals(List.of("infantis", "animais", "acao", "aventuras", "comedia", "fantasia", "misterio", "romance"), kids);
        assertTrue(general.get(0).equals("acao") && general.contains("faroeste") && !general.contains("infantis"));
        // The drama pattern needs a word boundary, so "melodrama" does not match.
        assertFalse(CatalogGenres.WORDS.get("drama").matcher("melodrama").find());
    }

    @Test public void m3uParserSplitsKindsCategoriesAndEpisodes() throws Exception {
        // Six entries: one live, two movies, one of them without group or title, and three series
        // lines.
        String list = "#EXTM3U\n#EXTINF:-1 tvg-id=\"aurora\" tvg-logo=\"http://l/a.png\" group-title=\"Abertos, HD\",TV Aurora\nhttp://h/live/u/p/1.ts\n"
                + "#EXTINF:-1 group-title=\"Filmes\",Horizonte\nhttp://h/movie/u/p/7.mkv?token=1\n#EXTINF:-1 tvg-name=\"Sem Nome\"\nhttp://h/movie/u/p/8\n"
                + "#EXTINF:-1 group-title=\"Séries\",Cidade S01 E02\nhttp://h/series/u/p/11.mp4\n#EXTINF:-1 group-title=\"Séries\",Cidade 2x01\nhttp://h/series/u/p/12.mp4\n"
                + "#EXTINF:-1 group-title=\"Séries\",Especial\nhttp://h/series/u/p/13.mp4\n";
        M3uParser.Result result = M3uParser.parse(list);
        // Kinds come out in the order live, movie, series.
        assertEquals(List.of("live", "movie", "series"), new ArrayList<>(result.items.keySet()));
        JSONObject live = result.items.get("live").get(0), film = result.items.get("movie").get(0), bare = result.items.get("movie").get(1);
        // tvg-id, tvg-logo and the URL map onto epg_channel_id, stream_icon and direct_url.
        assertEquals("TV Aurora|aurora|http://l/a.png|http://h/live/u/p/1.ts", live.getString("name") + "|" + live.getString("epg_channel_id") + "|" + live.getString("stream_icon") + "|" + live.getString("direct_url"));
        // The comma inside the quoted group-title stays; only the comma after the attributes
        // splits off the name.
        assertEquals("Abertos, HD", result.categories.get("live").get(live.getString("category_id")));
        assertEquals("mkv", film.getString("container_extension"));
        // With no title, tvg-name is used; a URL without an extension sets no container_extension;
        // no group gives "Sem categoria".
        assertEquals("Sem Nome|false|Sem categoria", bare.getString("name") + "|" + bare.has("container_extension") + "|" + result.categories.get("movie").get(bare.getString("category_id")));
        // Parsing the same text again yields the same stream_id, so ids are stable across
        // refreshes.
        assertEquals(film.getString("stream_id"), M3uParser.parse(list).items.get("movie").get(0).getString("stream_id"));
        List<JSONObject> series = result.items.get("series");
        // "S01 E02" and "2x01" both fold into one series "Cidade"; "Especial" has no episode
        // marker and stays separate.
        assertEquals("Cidade|Especial", series.get(0).getString("name") + "|" + series.get(1).getString("name"));
        JSONObject seasons = series.get(0).getJSONObject("episodes");
        // Seasons are keyed by number as strings: Cidade gets season 1 episode 2 and season 2
        // episode 1.
        assertEquals(2, seasons.getJSONArray("1").getJSONObject(0).getInt("episode_num"));
        assertEquals("http://h/series/u/p/12.mp4", seasons.getJSONArray("2").getJSONObject(0).getString("direct_url"));
        // An entry without a marker defaults to season 1, episode 1.
        assertEquals(1, series.get(1).getJSONObject("episodes").getJSONArray("1").getJSONObject(0).getInt("episode_num"));
    }

    @Test public void homeStartupCacheKeepsOnlyAFreshSnapshotOfTheSamePolicy() throws Exception {
        HomeStartupCache.Policy policy = new HomeStartupCache.Policy("conta", Set.of("h"), Set.of(), Set.of("a"), Map.of("m1", "Ação", "m2", "Adultos"), Map.of("s1", "Drama"));
        // Category "h" passes a series but blocks a movie; "Adultos", "a", any live item and an
        // XXX title are refused.
        assertTrue(policy.allows("movie", "Filme", Set.of("m1")) && policy.allows("series", "Filme", Set.of("h")));
        assertFalse(policy.allows("movie", "Filme", Set.of("h")) || policy.allows("movie", "Filme", Set.of("m2")) || policy.allows("movie", "Filme", Set.of("a"))
                || policy.allows("live", "Filme", Set.of()) || policy.allows("series", "Filme XXX", Set.of("s1")));
        // Unknown id "x" is skipped and the known m1's name is returned.
        assertEquals("Ação", policy.categoryName("movie", Set.of("m1", "x")));
        // A fixed clock keeps every age comparison below deterministic.
        long now = 1_700_000_000_000L;
        String body = HomeStartupCache.write(policy, home("{stream_id:1,name:Filme,category_id:m1}", 1), now);
        assertNotNull(HomeStartupCache.read(policy, body, now + 1000));
        HomeStartupCache.Policy other = new HomeStartupCache.Policy("outra", Set.of("h"), Set.of(), Set.of("a"), Map.of("m1", "Ação", "m2", "Adultos"), Map.of("s1", "Drama"));
        // Rejected: older than MAX_AGE, read before it was written, a refused category, a missing
        // stream_id, and seven features where one passes.
        for (String[] stale : new String[][]{{body, "" + (now + HomeStartupCache.MAX_AGE + 1)}, {body, "" + (now - 1)},
                {HomeStartupCache.write(policy, home("{stream_id:1,name:Filme,category_id:m2}", 1), now), "" + now},
                {HomeStartupCache.write(policy, home("{name:Filme,category_id:m1}", 1), now), "" + now},
                {HomeStartupCache.write(policy, home("{stream_id:1,name:Filme}", 7), now), "" + now}})
            assertNull(stale[0], HomeStartupCache.read(policy, stale[0], Long.parseLong(stale[1])));
        // A snapshot written under one policy is rejected by a policy with a different first
        // value.
        assertNull(HomeStartupCache.read(other, body, now));
        // A body over MAX_CHARS is not written at all; the result is empty.
        assertEquals("", HomeStartupCache.write(policy, new JSONObject().put("x", "y".repeat(HomeStartupCache.MAX_CHARS)), now));
        // Ids from category_id and category_ids merge into one set; JSON null adds nothing.
        assertEquals(Set.of("a", "b", "c"), HomeStartupCache.categoryIds(new JSONObject("{category_id:[a,b],category_ids:[c]}")));
        assertEquals(Set.of(), HomeStartupCache.categoryIds(new JSONObject().put("category_id", JSONObject.NULL)));
    }
    /**
     * Builds a snapshot with the given number of copies of one movie and empty recent, series,
     * kids and details sections.
     */
    static JSONObject home(String item, int features) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < features; i++) list.put(new JSONObject().put("kind", "movie").put("item", new JSONObject(item)));
        return new JSONObject().put("features", list).put("recent", new JSONArray()).put("series", new JSONArray()).put("kids", new JSONArray()).put("details", new JSONObject());
    }

    @Test public void homeDataKidsJudgesCategoryGenresNamesAndTheAdultVeto() throws Exception {
        // Category names alone decide with no item: "Infantis" counts, "Kidsplay" does not.
        assertTrue(HomeData.kids(null, "Desenhos Infantis"));
        assertFalse(HomeData.kids(null, "Kidsplay"));
        // Each case splits on "|", with -1 keeping an empty category; genre 10762 alone, 10751
        // with a family name, or a known title qualifies.
        for (String kids : new String[]{"{name:Aventura}|Infantil", "{name:X,genre_ids:[10762]}|", "{name:'Família Radical',genre_ids:[10751]}|", "{name:'Peppa Pig'}|"})
            assertTrue(kids, HomeData.kids(new JSONObject(kids.split("\\|")[0]), kids.split("\\|", -1)[1]));
        // Any adult sign vetoes even a kids category; 10751 without a family name, "Kids Club" and
        // the plot do not qualify.
        for (String not : new String[]{"{name:'Desenhos XXX'}|Infantil", "{name:X,adult:true}|Kids", "{name:X,info:{genre:'Erótico'}}|Kids", "{name:X,genre_ids:[10751]}|",
                "{name:'Kids Club'}|", "{name:X,plot:'para crianças'}|"})
            assertFalse(not, HomeData.kids(new JSONObject(not.split("\\|")[0]), not.split("\\|", -1)[1]));
    }

    /** Items may sit in several categories: an adult or hidden one among them counts. */
    @Test public void repositoryGuardsAndHidesEveryCategoryOfAnItem() throws Exception {
        Repository repo = repo();
        repo.categories.put("movie", List.of(new Repository.Category("1", "Ação"), new Repository.Category("2", "Adultos XXX"), new Repository.Category("3", "Drama")));
        Repository.Item guarded = movie("{stream_id:9,name:Filme,category_id:['1','2']}"), plain = movie("{stream_id:8,name:Filme,category_id:['1','3']}");
        // Names of all the item's categories are joined with a space.
        assertEquals("Ação Adultos XXX", repo.categoryName(guarded));
        assertTrue(repo.adult(guarded));
        assertFalse(repo.adult(plain) || repo.hidden(plain));
        // Marks category 3 as adult and hidden for movies through prefs, so plain now fails both
        // checks.
        repo.prefs.edit().putStringSet("adult_categories", Set.of("3")).putStringSet("hidden_movie", Set.of("3")).commit();
        assertTrue(repo.adult(plain) && repo.hidden(plain));
        // Guarded sits in 1 and 2, not 3, so the hidden set leaves it visible.
        assertFalse(repo.hidden(guarded));
    }
}
