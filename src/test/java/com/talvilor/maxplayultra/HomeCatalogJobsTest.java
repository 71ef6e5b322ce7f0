/*
 * Exercises the home hero banner and its rails, the saved Home snapshot, global search, the movie,
 * series and kids catalogs, and the parental PIN. It taps views found by tag or text, then checks
 * routes, texts, the tags of grid cards and database state. list finds a RecyclerView by tag
 * anywhere in the window's view tree, cards reads the tags of its laid-out children in order, and
 * year looks up a movie's year in the repository's catalog. Each test calls xtream() first and,
 * where needed, writes prefs or progress into the repository before acting, so that the screens
 * read those values.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Home, global search, the movie and series catalogs, the parental PIN and Kids, run as a user does. */
public class HomeCatalogJobsTest extends AppCase {
    /**
     * Searches the whole decor view, so a tagged list inside any layout of the current screen is
     * found. findViewWithTag gives null when no view has the tag, and the caller then fails on its
     * next call.
     */
    RecyclerView list(String tag) { return (RecyclerView) activity.getWindow().getDecorView().findViewWithTag(tag); }
    /** The tags of the grid's cards, in order. */
    static List<Object> cards(RecyclerView grid) {
        List<Object> tags = new ArrayList<>();
        // Only children currently laid out are read, so on a long grid the result holds the
        // attached cards rather than every item in the adapter.
        for (int i = 0; i < grid.getChildCount(); i++) tags.add(grid.getChildAt(i).getTag());
        return tags;
    }

    @Test public void homeHeroRotatesAndActs() throws Exception {
        xtream();
        view("FILME EM DESTAQUE");
        assertEquals("Horizonte Perdido", text("home-banner-title"));
        assertTrue(text("home-banner-plot").startsWith("Uma piloto cai"));
        assertEquals("Aventura   |   01:52:00   |   ★ 7.8   |   2024   |   12", text("home-banner-metadata"));
        // Waits until the hero's image address ends with the backdrop's file name and a drawable
        // is set, so the image has finished loading before the rotation is timed.
        until(() -> activity.homeScreen.loadedImage.endsWith("horizonte-perdido-fundo.png") && activity.homeScreen.heroImage.getDrawable() != null);
        // The indicator counts six features, and the first one shown is the movie.
        view("Destaque 6 de 6");
        // Twelve seconds of clock rotate the hero to the next feature, the series.
        app.advance(12000);
        assertEquals("Cidade Sombria", text("home-banner-title"));
        view("SÉRIE EM DESTAQUE");
        Repository.Item series = activity.homeScreen.features.get(1);
        tap("home-add-list");
        assertTrue(repo().db.favorite(repo().session, series));
        // While the series is a favourite, the button's description switches to the remove wording
        // and names the title.
        assertEquals("Remover da Minha Lista: Cidade Sombria", view("home-add-list").getContentDescription());
        tap("home-add-list");
        assertFalse(repo().db.favorite(repo().session, series));
        tap("home-watch");
        // Watching a featured series opens its overview, not the player.
        assertEquals("series-overview", activity.route);
        backTo("home"); tap("Destaque 1 de 6");
        // Writes 60000 ms watched out of 6720000 ms, which is the 01:52:00 running time, so the
        // next watch resumes instead of starting at zero.
        repo().db.progress(repo().session, activity.homeScreen.features.get(0), 60000, 6720000);
        tap("home-watch");
        assertEquals("player", activity.route);
        assertTrue(activity.player.getCurrentPosition() >= 60000);
        backTo("home"); tap("home-info");
        assertEquals("detail", activity.route);
    }

    @Test public void homeRailsFillAndTheSnapshotShowsHomeAtOnce() throws Exception {
        xtream();
        // The tag is passed as the message, so a failure names the empty rail.
        for (String tag : new String[]{"home-releases", "home-series", "home-kids", "home-recent"}) assertTrue(tag, list(tag).getAdapter().getItemCount() > 0);
        for (Repository.Item item : activity.homeScreen.rails.get(1).items) assertEquals("series", item.kind);
        List<String> kids = new ArrayList<>();
        for (Repository.Item item : activity.homeScreen.rails.get(2).items) kids.add(item.name);
        // The kids rail must hold the kids title and leave out Horizonte Perdido; the list is
        // printed on failure.
        assertTrue(kids.toString(), kids.contains("A Turma da Floresta") && !kids.contains("Horizonte Perdido"));
        String title = text("home-banner-title"), plot = text("home-banner-plot");
        // A new Home, before any background work runs: only the saved snapshot can fill it.
        activity.home(false);
        assertEquals(title, activity.homeScreen.title.getText().toString());
        assertEquals(plot, activity.homeScreen.plot.getText().toString());
        // The release list's adapter shows every item of the snapshot's first rail.
        assertEquals(list("home-releases").getAdapter().getItemCount(), activity.homeScreen.rails.get(0).items.size());
        assertTrue(activity.homeScreen.rails.get(3).items.size() > 0);
        app.settle();
        tap("home-release-0");
        // After settling, the snapshot's release cards still open the detail page.
        assertEquals("detail", activity.route);
    }

    @Test public void globalSearchFiltersCountsAndOpens() throws Exception {
        xtream();
        // Marks id 12 hidden for movies before searching, so the counts below are taken with it
        // hidden.
        repo().prefs.edit().putStringSet("hidden_movie", Set.of("12")).commit();
        tap("home-nav-search");
        // The query ÁS has to match titles such as Jornal 24 Horas HD and Espadas do Amanhecer, so
        // matching ignores both case and the accent. The 400 ms advance and settle let the search
        // finish before the counts are read.
        views(activity.body, EditText.class).get(0).setText("ÁS"); app.advance(400); app.settle();
        assertEquals("Canais: 1     Filmes: 1     Séries: 1", text("Canais:"));
        tap("Jornal 24 Horas HD");
        assertEquals("player", activity.route);
        assertEquals("Jornal 24 Horas HD", activity.playing.name);
        backTo("search"); tap("SÉRIES");
        // The series tab's grid holds only card 2002.
        assertEquals(List.of("2002"), cards(views(activity.body, RecyclerView.class).get(0)));
        tap("FILMES");
        tap("Espadas do Amanhecer");
        assertEquals("detail", activity.route);
    }

    @Test public void movieAndSeriesCatalogs() throws Exception {
        xtream();
        Repository.Item fuga = repo().catalogs.get("movie").stream().filter(i -> i.id.equals("1003")).findFirst().get();
        // Stores 60000 ms of progress for 1003, so it counts as in progress for the Continuar
        // assistindo filter.
        repo().db.progress(repo().session, fuga, 60000, 7260000);
        tap("home-nav-movies");
        // The fixed filters lead the rail in this order, ahead of the genre entries.
        assertEquals(List.of("Todos", "Favoritos", "Continuar assistindo", "Lançamentos"), rail().subList(0, 4));
        assertTrue(rail().toString(), rail().containsAll(List.of("Comédia", "Romance", "Ação e Aventura", "Adultos XXX")) && !rail().contains("Terror"));
        view("(2024)"); view("★ 7.8");
        tap("launches");
        List<Object> order = cards(list("catalog-grid"));
        assertEquals(repo().catalogs.get("movie").size(), order.size());
        // The launches order is by year, descending: each card's year is no later than the one
        // before it.
        for (int i = 1; i < order.size(); i++) assertTrue(order.toString(), year(order.get(i - 1)) >= year(order.get(i)));
        tap("fusion-genre:comedia");
        // The comedy genre filter leaves only card 1004.
        assertEquals(List.of("1004"), cards(list("catalog-grid")));
        tap("all"); app.type("catalog-search", "TROVÃO"); app.advance(400); app.settle();
        assertEquals(List.of("1002"), cards(list("catalog-grid")));
        // Clearing the search and choosing resume lists only 1003, and its description marks it as
        // in progress.
        app.type("catalog-search", ""); tap("resume");
        assertEquals("Fuga em Alta Velocidade · Em andamento", view("1003").getContentDescription());
        assertEquals(1, cards(list("catalog-grid")).size());
        tap("all"); view("1004").performLongClick(); tap("Adicionar aos favoritos"); tap("fav");
        // The long-press menu adds 1004 to favourites, and the fav filter then shows exactly that
        // card.
        assertEquals(List.of("1004"), cards(list("catalog-grid")));
        tap("catalog-home"); tap("home-nav-series");
        assertEquals("series", activity.route);
        assertTrue(cards(list("catalog-grid")).contains("2001"));
    }
    /**
     * optInt gives 0 when the year is missing or not a number, and get() throws when the id is not
     * in the catalog.
     */
    int year(Object id) { return repo().catalogs.get("movie").stream().filter(i -> i.id.equals(id)).findFirst().get().json.optInt("year"); }

    @Test public void parentalPin() throws Exception {
        xtream(); tap("home-nav-movies");
        // Opening 1007 asks for the PIN before the detail page.
        tap("1007");
        app.type("dialog-input", "1234"); tap("Confirmar");
        // A wrong PIN keeps the dialog open and shows the error text.
        assertEquals("PIN incorreto", text("dialog-error"));
        app.type("dialog-input", "0000"); tap("Confirmar");
        assertEquals("detail", activity.route);
        // The correct PIN unlocks for more than 290000 ms from now, so the second tap on 1007 goes
        // straight to the detail page.
        assertTrue(activity.pinUnlocked - System.currentTimeMillis() > 290000);
        backTo("movie"); tap("1007");
        assertEquals("detail", activity.route);
        backTo("movie");
        // Scrolls the category rail to its last entry, so the view tagged 15 is laid out before it
        // is tapped.
        RecyclerView rail = list("catalog-categories"); rail.scrollToPosition(rail.getAdapter().getItemCount() - 1); app.advance(400);
        tap("15");
        for (int i = 0; i < 5; i++) { app.type("dialog-input", "9999"); tap("Confirmar"); }
        // Five wrong PINs in a row close the dialog.
        assertNull(app.dialog());
        tap("15");
        assertNull(app.dialog());
        assertEquals("Aguarde um minuto antes de tentar o PIN novamente.", toast());
        // The lockout runs for more than 55000 ms from now, and during it a tap only shows the
        // toast.
        assertTrue(activity.pinLockUntil - System.currentTimeMillis() > 55000);
    }

    @Test public void kidsCatalogShowsOnlyKids() throws Exception {
        xtream(); tap("home-nav-kids");
        // The kids grid holds only 1005, and its rail adds only the kids categories after the
        // three fixed entries.
        assertEquals(List.of("1005"), cards(list("catalog-grid")));
        assertEquals(List.of("Todos", "Favoritos", "Continuar assistindo", "Infantis", "Filmes Infantis"), rail());
        app.type("catalog-search", "zzz"); app.advance(400); app.settle();
        // A search with no hits shows the kids empty message instead of a blank grid.
        view("Nenhum conteúdo infantil disponível para este filtro.");
    }
}
