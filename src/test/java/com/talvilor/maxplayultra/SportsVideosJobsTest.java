/*
 * Runs the football, videos and weather features as a user would, starting from a saved list with
 * launchM3u and moving by tapping names or tags and waiting for routes. The system properties
 * stub.down and stub.limit make a named host fail or answer with a rate limit. This lets the tests
 * check cache fallbacks, warnings and retries. The helpers read the header line, the featured game
 * and the game count from the view tree rather than from the data classes.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Football, videos and the weather card, as a user runs them from a saved M3U session. */
public class SportsVideosJobsTest extends AppCase {
    /**
     * Taps a view by name or tag and blocks until the given route is shown.
     */
    void go(String name, String route) throws Exception {
        tap(name);
        waitRoute(route);
    }

    /** The section title and the status line over the games. */
    String line() {
        View games = view("sports-games");
        // The header row is the sibling just before the games list in the same parent. Its first
        // two TextViews are the title and the status.
        ViewGroup body = (ViewGroup) games.getParent(), row = (ViewGroup) body.getChildAt(body.indexOfChild(games) - 1);
        return ((TextView) row.getChildAt(0)).getText() + " | " + ((TextView) row.getChildAt(1)).getText();
    }

    /**
     * The featured card is the parent of its choose-channel button, and its Game holds the data
     * shown.
     */
    SportsData.Game hero() { return ((SportsScreen.GameView) view("▶  ESCOLHER CANAL").getParent()).game; }

    /**
     * Counts from the adapter, so games scrolled out of view are included.
     */
    int games() { return ((RecyclerView) view("sports-games")).getAdapter().getItemCount(); }

    @Test public void football() throws Exception {
        launchM3u();
        go("Futebol", "sports");
        assertEquals("Sol Nascente", hero().home);
        // The expected text is a regex, so the literal pipe between title and count is escaped.
        String[][] tabs = {{"live", "AO VIVO \\| 2"}, {"upcoming", "PRÓXIMOS JOGOS \\| 3"}, {"finished", "ENCERRADOS \\| 1"}, {"leagues", "TODOS OS CAMPEONATOS \\| 6"}};
        for (String[] tab : tabs) {
            tap("sports-filter-" + tab[0]);
            assertTrue(line(), line().matches(tab[1] + " jogos · atualizado \\d\\d:\\d\\d"));
        }
        assertTrue(shows("Amanhã • 21:30"));
        ((RecyclerView) view("sports-leagues")).getChildAt(1).performClick();
        assertTrue(line(), line().startsWith("COPA REGIONAL | 3 jogos"));

        // With the feed down, the games come from the cache and Atualizar warns, keeping them.
        back();
        // From here the football feed's host fails until the property is cleared below.
        System.setProperty("stub.down", "feed.example");
        go("Futebol", "sports");
        // Two games, the same as the live count before, so they come from the cache.
        assertEquals(2, games());
        tap("sports-refresh");
        assertEquals("AO VIVO | Não foi possível atualizar os jogos.", line());
        assertEquals("Sol Nascente", hero().home);
        assertEquals(2, games());
        System.clearProperty("stub.down");
        // With the host back, the retry button refreshes and the status shows a fresh update time
        // again.
        tap("Tentar novamente");
        assertTrue(line(), line().startsWith("AO VIVO | 2 jogos · atualizado"));
    }

    @Test public void matchChannels() throws Exception {
        launchM3u();
        go("Futebol", "sports");
        // Each row: what to tap, the channel to pick, and the stream name that must play.
        String[][] plays = {{"▶  ESCOLHER CANAL", "ESPN", "ESPN 4K"}, {"AURORA FC", "SporTV", "SporTV FHD"}};
        for (String[] play : plays) {
            tap(play[0]);
            tap(play[1]);
            // One matching channel plays at once; SporTV has two versions to choose from.
            if (play[1].equals("SporTV")) { assertTrue(shows("SporTV · Escolha a versão") && shows("SporTV HD")); tap(play[2]); }
            waitRoute("player");
            // The name of the stream in play shows which version was chosen.
            assertEquals(play[2], activity.playing.name);
            back(); back();
            waitRoute("sports");
            back();
        }
        tap("sports-filter-upcoming");
        tap("Amanhã • 21:30");
        // A channel the game lists but the saved list lacks gives a message instead of playing.
        tap("Canal Estádio");
        assertTrue(shows("Canal não disponível na sua lista."));
        back();
        // Each top icon opens its route. Home is the last, so no back follows it.
        String[][] icons = {{"Busca", "search"}, {"Configurações", "settings"}, {"Perfil", "account"}, {"Home", "home"}};
        for (String[] icon : icons) {
            go(icon[0], icon[1]);
            if (!icon[1].equals("home")) { back(); waitRoute("sports"); }
        }
    }

    @Test public void videoRows() throws Exception {
        launchM3u();
        go("YouTube Premium", "videos");
        until(() -> shows("1.543.210 visualizações · há 1 dia"));
        app.type("videos-search", "samba");
        // The Enter key submits the search typed into the field.
        app.key("KEYCODE_ENTER");
        until(() -> shows("video-card-mU1music001"));
        assertEquals("Resultados reais da busca no YouTube", text("videos-status"));
        // The same search again comes from the feed cache: the page is down and the row still fills.
        System.setProperty("stub.down", "m.youtube.com");
        tap("videos-home");
        // Going back to the home rows hides the search status.
        assertFalse(shows("videos-status"));
        app.type("videos-search", "samba");
        app.key("KEYCODE_ENTER");
        app.settle();
        assertTrue(shows("video-card-mU1music001"));
        // With a key in the panel config the rows come from the Data API, dated by publishedAt.
        repo().config.put("youtube_api_key", "chave");
        tap("videos-home");
        // The expected date is yesterday in UTC, formatted dd/MM/yyyy.
        String day = DateTimeFormatter.ofPattern("dd/MM/yyyy").format(LocalDate.now(ZoneOffset.UTC).minusDays(1));
        until(() -> shows("1.543.210 visualizações · " + day));
    }

    @Test public void videoLimit() throws Exception {
        launchM3u();
        // From here the video page answers every request with a rate limit.
        System.setProperty("stub.limit", "120");
        go("YouTube Premium", "videos");
        // A home row meets the limit; a search made meanwhile waits on the same block.
        String wait = "O YouTube limitou as consultas. Aguarde alguns minutos e tente novamente.";
        until(() -> shows(wait));
        app.type("videos-search", "forró");
        app.key("KEYCODE_ENTER");
        until(() -> shows("Resultados para “forró”") && shows(wait));
        // As if the two minutes had passed: the row is retried only once its wait is over.
        System.clearProperty("stub.limit");
        unblock();
        // 100 s is less than the 120 s wait, so the message must still show.
        app.advance(100_000);
        assertTrue(shows(wait));
        until(() -> shows("video-card-mU2music002"));
    }

    @Test public void playVideo() throws Exception {
        launchM3u();
        repo().config.put("youtube_api_key", "chave");
        go("YouTube Premium", "videos");
        until(() -> shows("video-card-vA1trend001"));
        go("video-card-vA1trend001", "videos-player");
        // Reads the last HTML loaded into the player's WebView together with its base URL.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.root.findViewWithTag("videos-web-player")).getLastLoadDataWithBaseURL();
        // The base URL is https plus the package name, the same origin that is passed to
        // YouTubeEmbed.html below.
        assertEquals("https://com.talvilor.maxplayultra/", page.baseUrl);
        assertEquals(YouTubeEmbed.html("vA1trend001", "com.talvilor.maxplayultra"), page.data);
        assertEquals("Os vídeos mais vistos da semana", text("videos-player-title"));
        assertTrue(shows("Canal Destaques") && shows("Resumo do que mais bombou na semana."));
        // With the API key set, the player shows the full numeric date after the view count.
        assertTrue(text("1.543.210 visualizações").matches("1.543.210 visualizações · \\d\\d/\\d\\d/\\d{4}"));
        tap("videos-fullscreen");
        // Fullscreen hides the body, and back restores it instead of leaving the player.
        assertEquals(View.GONE, activity.body.getVisibility());
        back();
        assertEquals(View.VISIBLE, activity.body.getVisibility());
        tap("videos-favorite");
        tap("videos-add-list");
        // The content descriptions change to show that the video is now favourited and saved to
        // the list.
        assertEquals("Favoritado · Na lista", view("videos-favorite").getContentDescription() + " · " + view("videos-add-list").getContentDescription());
        tap("videos-more");
        tap("Descrição completa");
        assertNotNull(app.dialog());
        // The full description is shown in a dialog, proved by the text's root view being the
        // dialog's decor view.
        assertEquals(app.dialog().getWindow().getDecorView(), app.find("Resumo do que mais bombou na semana.").getRootView());
        back();
        // Each menu entry opens a videos row that holds the video just watched. The player is then
        // reopened so the next entry can be reached.
        for (String[] list : new String[][]{{"Meus favoritos", "Favoritos"}, {"Assistir mais tarde", "Assistir mais tarde"}, {"Histórico", "Histórico"}}) {
            tap("videos-more");
            go(list[0], "videos");
            assertTrue(list[1], shows("videos-row-" + list[1]) && shows("video-card-vA1trend001"));
            go("video-card-vA1trend001", "videos-player");
        }
        tap("videos-more");
        // Searching the channel uses its name as the query.
        go("Pesquisar este canal", "videos");
        assertTrue(shows("Resultados para “Canal Destaques”"));
        until(() -> shows("video-card-vA1trend001"));
    }

    @Test public void weatherCard() throws Exception {
        launchM3u();
        HomeWeather card = (HomeWeather) view("home-weather");
        assertEquals("22°C Nublado SÃO PAULO", card.temperature + " " + card.condition + " " + card.city);
        // Time as HH:mm, and the date as an upper-case three-letter weekday, the day and an
        // upper-case three-letter month, then the year.
        assertTrue(card.time + " " + card.date, (card.time + " " + card.date).matches("\\d\\d:\\d\\d \\p{Lu}{3}, \\d\\d \\p{Lu}{3} \\d{4}"));
        repo().prefs.edit().putBoolean("clock12", true).commit();
        // Ten seconds of clock let the card refresh and pick up the 12-hour setting.
        app.advance(10_000);
        assertTrue(card.time, card.time.matches("\\d\\d:\\d\\d [AP]M"));
        // The geocoding host fails and a new city is set, so the next refresh keeps the city but
        // shows the weather as unavailable.
        System.setProperty("stub.down", "geocoding-api.open-meteo.com");
        repo().config.put("weather_city", "Manaus");
        app.advance(10_000);
        app.settle();
        assertEquals("Clima indisponível MANAUS", card.condition + " " + card.city);
    }
}
