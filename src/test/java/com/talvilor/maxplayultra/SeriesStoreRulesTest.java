/*
 * Checks the data rules directly, without driving screens. It covers how SeriesDetailsData shapes
 * a series-info JSON, episode duration text, the Store's file cache with its age checks, history
 * and favourites kept apart by session name, Repository's play URLs and segment encoding, and
 * Repository.decode. The helpers build Items from short JSON literals. ids flattens a list to
 * "kind:id" strings so order can be compared. The Store tests write under the session names "s"
 * and "t" to show that one session never sees the other's data.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules under the detail, series and player jobs: series detail shaping, the Store, Repository's stream URLs and EPG text. */
public class SeriesStoreRulesTest extends AppCase {
    /**
     * org.json's parser accepts unquoted keys and single quotes, which keeps the fixtures short.
     */
    static JSONObject json(String text) throws Exception { return new JSONObject(text); }
    static Repository.Item item(String kind, String text) throws Exception { return new Repository.Item(kind, json(text)); }
    static String duration(String episode) throws Exception { return SeriesDetailsData.duration(json(episode)); }
    /**
     * Expected prefix for the credentials set in streamUrlsEncodeTheirPathSegments: the space
     * becomes %20, the plus %2B, the slash %2F and é its UTF-8 bytes %C3%A9.
     */
    static String url(String kind) { return "https://iptv.example/" + kind + "/a%20b/p%2B%2F%C3%A9/"; }
    static List<String> ids(List<Repository.Item> items) { List<String> ids = new ArrayList<>(); for (Repository.Item i : items) ids.add(i.kind + ":" + i.id); return ids; }

    @Test public void seriesDetailsSortSeasonsTagEpisodesAndFallBackForImages() throws Exception {
        // Season keys come in the order 10, 2, 1, and season 3 holds an object instead of a list.
        // The cover is blank and backdrop_path is an array.
        SeriesDetailsData d = new SeriesDetailsData(json("{info:{cover:' ',backdrop_path:['https://b/1.png']},episodes:{'10':[{id:'c'}],'2':[{id:'b'}],'1':[{id:'a'},'x'],'3':{}}}"),
                "https://i/p.png", "7", "Show", "20");
        // Seasons sort by number, 1, 2, 10 rather than 1, 10, 2, and season 3 is dropped because
        // its value is not a list.
        assertEquals(List.of("1", "2", "10"), d.seasons);
        // Season 1 lists an object and the string 'x'; only the object is kept as an episode.
        assertEquals(1, d.episodes.get("1").size());
        JSONObject a = d.episodes.get("1").get(0);
        // Every kept episode is tagged with the series id, name and category passed to the
        // constructor, plus its own season key.
        assertEquals("7 Show 20 1", a.get("series_id") + " " + a.get("series_name") + " " + a.get("category_id") + " " + a.get("season"));
        // The blank cover falls back to the poster argument, and the backdrop comes from the first
        // element of the backdrop_path array.
        assertEquals("https://i/p.png https://b/1.png", d.poster + " " + d.backdrop);
        // Non-numeric season keys still come out sorted, here alphabetically, whatever their order
        // in the input.
        assertEquals(List.of("Especiais", "T1"), new SeriesDetailsData(json("{episodes:{T1:[],Especiais:[]}}"), "", "", "", "").seasons);
        SeriesDetailsData bare = new SeriesDetailsData(json("{info:[],episodes:[]}"), "", "", "", "");
        // info given as an array becomes an empty object, and no poster, backdrop or seasons come
        // from it.
        assertEquals("{} 0", bare.info + bare.poster + bare.backdrop + " " + bare.seasons.size());
        // An episode's own still, else the series backdrop, else the poster.
        assertEquals("https://e/s.png", d.thumbnail(json("{info:{movie_image:'https://e/s.png'}}")));
        assertEquals("https://b/1.png", d.thumbnail(json("{info:{}}")));
        assertEquals("https://i/p.png", new SeriesDetailsData(json("{info:{}}"), "https://i/p.png", "", "", "").thumbnail(json("{}")));
    }

    @Test public void episodeDurationsReadSecondsClocksAndMinutes() throws Exception {
        // duration_secs wins over the clock text: 2700 s / 60 = 45 min.
        assertEquals("45 min", duration("{info:{duration_secs:2700,duration:'00:10:00'}}"));
        assertEquals("10 min", duration("{info:{duration:'00:10:00'}}"));
        // A top-level duration is read when info has none.
        assertEquals("50 min", duration("{duration:'00:50:00'}"));
        // A bare number is taken as minutes.
        assertEquals("42 min", duration("{info:{duration:'42'}}"));
        // A positive length under a minute still shows as 1 min.
        assertEquals("1 min", duration("{info:{duration_secs:20}}"));
        // Text that is neither a clock nor a number is kept as given.
        assertEquals("1h 30m", duration("{info:{duration:'1h 30m'}}"));
        // A zero clock, a zero, the word null and a missing field all give an empty string.
        for (String unknown : new String[]{"{info:{duration:'00:00:00'}}", "{info:{duration:'0'}}", "{info:{duration:'null'}}", "{}"}) assertEquals("", duration(unknown));
        // first returns the trimmed value of the first key that is neither blank nor the word
        // null.
        assertEquals("b", SeriesDetailsData.first(json("{a:' null ',b:' b '}"), "a", "b"));
        assertEquals("", SeriesDetailsData.first(null, "a"));
    }

    /** That clearing leaves favourites and history is AccountSettingsJobsTest.settingsAccount's, through Limpar cache. */
    @Test public void storeCacheAgesByTtlAndClearsOnlyItsSession() throws Exception {
        Store db = repo().db;
        db.cache("s", "k", "body"); db.cache("t", "k", "other");
        // With -1 an entry never goes stale, and a fresh entry passes a one-minute TTL.
        assertEquals("body body", db.cached("s", "k", -1) + " " + db.cached("s", "k", 60000));
        // A TTL of 0 treats every entry as stale.
        assertNull(db.cached("s", "k", 0));
        assertNull(db.cached("s", "gone", -1));
        // Two hours old: stale for a one-hour TTL, still there when auto refresh is off (-1).
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "store/" + Repository.hash("s") + "/" + Repository.hash("k")).setLastModified(System.currentTimeMillis() - 7_200_000);
        assertNull(db.cached("s", "k", 3_600_000));
        assertEquals("body", db.cached("s", "k", -1));
        db.clearCache("s");
        assertNull(db.cached("s", "k", -1));
        // Clearing session "s" leaves the entry that session "t" stored under the same key.
        assertEquals("other", db.cached("t", "k", -1));
    }

    @Test public void historyIsNewestFirstAndFavouritesArePerKindAndSession() throws Exception {
        Store db = repo().db;
        // live shares stream_id 1 with a but has another kind, so it must stay a separate entry.
        Repository.Item a = item("movie", "{stream_id:1}"), b = item("episode", "{id:2,series_id:9}"), c = item("movie", "{stream_id:3}"), live = item("live", "{stream_id:1}");
        db.progress("s", a, 5000, 100000); db.progress("s", b, 96000, 100000); db.progress("s", c, 0, 100000);
        // Long.MIN_VALUE + 1 serves as an unknown length. The second progress call for a moves it
        // back to the front.
        db.progress("s", live, 3000, Long.MIN_VALUE + 1); db.progress("s", a, 6000, 100000);
        // Newest first: a was updated last, then live, c and b in reverse order of their calls.
        assertEquals(List.of("movie:1", "live:1", "movie:3", "episode:2"), ids(db.history("s", null, false)));
        // Continue watching: started and not completed; an unknown (live) length never completes.
        assertEquals(List.of("movie:1", "live:1"), ids(db.history("s", null, true)));
        assertEquals(List.of("movie:1", "movie:3"), ids(db.history("s", "movie", false)));
        Repository.Item episode = db.history("s", "episode", false).get(0);
        // A history item carries its stored JSON, position and duration back.
        assertEquals("9 96000 100000", episode.json.optString("series_id") + " " + episode.position + " " + episode.duration);
        assertEquals(6000, db.position("s", a));
        // Position is per session; another session reads 0.
        assertEquals(0, db.position("t", a));
        assertTrue(db.history("t", null, false).isEmpty());
        // Toggling c twice leaves it unset.
        db.toggleFavorite("s", a); db.toggleFavorite("s", c); db.toggleFavorite("s", c); db.toggleFavorite("s", b);
        assertEquals(Set.of("1"), db.favoriteIds("s", "movie"));
        assertEquals(Set.of("2"), db.favoriteIds("s", "episode"));
        // live is not a favourite although a, with the same id, is, because favourites are keyed
        // by kind too.
        assertFalse(db.favorite("s", live) || db.favorite("t", a) || db.favorite("s", c));
        // Removing live from history leaves the other three in their order.
        db.removeHistory("s", live);
        assertEquals(List.of("movie:1", "movie:3", "episode:2"), ids(db.history("s", null, false)));
    }

    @Test public void streamUrlsEncodeTheirPathSegments() throws Exception {
        // The repository's fields are set directly, so no login is needed to build URLs.
        Repository r = repo(); r.server = "https://iptv.example"; r.username = "a b"; r.password = "p+/é";
        // The space in the stream id is encoded, and the extension's leading dot is not doubled.
        assertEquals(url("movie") + "4%202.mkv", r.playUrl(item("movie", "{stream_id:'4 2',container_extension:'.mkv'}")));
        // An episode uses its id, and a null extension falls back to mp4.
        assertEquals(url("series") + "7.mp4", r.playUrl(item("episode", "{id:7,container_extension:null}")));
        // Live ignores container_extension and uses ts until the live_format pref says otherwise.
        assertEquals(url("live") + "3.ts", r.playUrl(item("live", "{stream_id:3,container_extension:'mp4'}")));
        r.prefs.edit().putString("live_format", "m3u8").commit();
        assertEquals(url("live") + "3.m3u8", r.playUrl(item("live", "{stream_id:3}")));
        // direct_url is returned as it is, with no server or credentials added.
        assertEquals("http://cdn.example/x.mp4", r.playUrl(item("movie", "{stream_id:1,direct_url:'http://cdn.example/x.mp4'}")));
        // The space becomes %20 rather than +, and plus, slash and non-ASCII letters are
        // percent-encoded as UTF-8.
        assertEquals("a%20b%2Bc%2F%C3%A7", Repository.segment("a b+c/ç"));
    }

    @Test public void decodeTakesOnlyCanonicalBase64OfPrintableUtf8() {
        Base64.Encoder b64 = Base64.getEncoder();
        assertEquals("Jornal da Noite\né hoje", Repository.decode(b64.encodeToString("Jornal da Noite\né hoje".getBytes(StandardCharsets.UTF_8))));
        // A line break inside the encoded text is ignored.
        assertEquals("Jornal", Repository.decode("Sm9y\nbmFs"));
        String control = b64.encodeToString(new byte[]{1, 'x'});
        // Each of these comes back unchanged: input that is not canonical Base64, or whose bytes
        // hold a control character.
        for (String kept : new String[]{"hello", "abcd", "TWF=", control, ""}) assertEquals(kept, Repository.decode(kept));
        assertNull(Repository.decode(null));
    }
}
