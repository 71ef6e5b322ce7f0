/*
 * Drives the movie detail page, the series overview and season lists, and the VOD player through
 * taps, key presses and advances of the app's clock after xtream() sets up the session. It then
 * checks visible texts, the route, the player's position and rows in repo().db. Small helpers
 * chain taps (open), tap and then wait on ready() (play), and read either the player's position or
 * the position stored for the item now playing under the current session. Several tests depend on
 * a position saved on one screen being restored on another, so the order of steps inside each test
 * matters.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Movie detail, series overview and seasons, and the VOD player, from a saved session on the stand-in server. */
public class DetailPlayerJobsTest extends AppCase {
    static final String PLOT = "Uma piloto cai numa ilha fora dos mapas e precisa decifrar seus segredos para voltar.";

    void open(String section, String title) throws Exception { tap(section); tap(title); }
    /**
     * Waits on ready() after the tap, so the assertions that follow see the player that the tap
     * started rather than the screen before it.
     */
    void play(String button) throws Exception { tap(button); ready(); }
    long position() { return activity.player.getCurrentPosition(); }
    /**
     * Reads the position stored for the item now playing under the current session, so a test can
     * compare what the database holds with what the player reports.
     */
    long saved() { return repo().db.position(repo().session, activity.playing); }
    Repository.Item movie() { return repo().catalogs.get("movie").get(0); }
    /**
     * Takes the Instrumentation from Robolectric's activity thread so a test can run the
     * activity's onStop and onStart directly.
     */
    Instrumentation instrumentation() { return ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation(); }

    @Test public void movieDetailShowsTheTitleAndItsActions() throws Exception {
        xtream(); open("Filmes", "Horizonte Perdido");
        for (String shown : new String[]{"2024-03-15   01:52:00   ★ 7.8", "Aventura, Drama", PLOT, "Elenco: Lia Monteiro, Caio Rezende", "▶ ASSISTIR"}) view(shown);
        ImageView backdrop = (ImageView) activity.root.getChildAt(1);
        until(() -> backdrop.getDrawable() != null);
        // Nothing of this movie has been watched yet in this session, so there is no resume
        // action; it appears only after the five seconds of playback further down.
        assertFalse(shows("CONTINUAR"));
        tap("TRAILER");
        Intent trailer = shadowOf(activity).getNextStartedActivity();
        // Action and data are joined into one string, so a failure shows both at once.
        assertEquals(Intent.ACTION_VIEW + " https://www.youtube.com/watch?v=Hq7sLp2WxZk", trailer.getAction() + " " + trailer.getDataString());
        tap("☆ FAVORITO");
        // The label switch from ☆ to ★ and the stored favourite are checked together; the next tap
        // must remove both.
        assertTrue(shows("★ FAVORITO") && repo().db.favorite(repo().session, movie()));
        tap("★ FAVORITO");
        assertFalse(repo().db.favorite(repo().session, movie()));
        // Five seconds of play, then leaving the player and the detail page, so that reopening the
        // title has progress to offer.
        play("▶ ASSISTIR"); app.advance(5000); tap("vod-back"); app.back(); app.advance(300);
        tap("Horizonte Perdido"); play("CONTINUAR");
        // The resumed position is at least the 5000 ms watched before, which proves the saved
        // progress reached the player.
        assertTrue(position() >= 5000);
    }

    @Test public void seriesOverviewShowsFactsAndRelatedAndWatchesTheEpisodeInProgress() throws Exception {
        xtream(); open("Séries", "Cidade Sombria");
        for (String shown : new String[]{"2022-04-01   |   ★ 8.4   |   Drama, Crime   |   2 Temporadas   |   FHD", "Elenco: Helena Duarte, Marcos Vieira",
                "Uma detetive volta à cidade natal para investigar o desaparecimento do irmão.", "VOCÊ PODE GOSTAR", "Herança de Sangue"}) view(shown);
        // The related rail lists Herança de Sangue but must leave out Aventuras no Espaço.
        assertFalse(shows("Aventuras no Espaço"));
        // With nothing watched yet, Assistir starts the first episode, id 200101.
        play("Assistir");
        assertEquals("200101", activity.playing.id);
        // vod-next moves to the following episode, 200102, and five seconds of it make that
        // episode the one in progress.
        play("vod-next"); app.advance(5000); tap("vod-back");
        play("Assistir");
        assertEquals("200102", activity.playing.id);
        // Assistir now chooses the episode in progress and resumes it at 5000 ms or later, instead
        // of starting from the first.
        assertTrue(position() >= 5000);
    }

    @Test public void seasonsListEpisodesThatPlayInSeriesOrderAndAutoplay() throws Exception {
        xtream(); open("Séries", "Cidade Sombria"); tap("Temporadas");
        for (String shown : new String[]{"Temporada 1   ›", "Temporada 2   ›", "01", "Cidade Sombria - S01E01 - O Retorno", "Clara chega à cidade e encontra a casa do irmão revirada.", "48 min"}) view(shown);
        tap("Temporada 2   ›");
        play("Cidade Sombria - S02E01 - Um Ano Depois");
        assertEquals("200201", activity.playing.id);
        // vod-previous from the first episode of season 2 lands on the last one of season 1,
        // 200103, so the queue runs in series order across seasons.
        play("vod-previous");
        assertEquals("200103", activity.playing.id);
        // T1E3 lasts 50 minutes; at its end the next episode starts on its own.
        app.advance(3_000_000); ready();
        assertEquals("200201", activity.playing.id);
        // queue.get(2) is S01E03, after S01E01 and S01E02; its stored position equals the full
        // 3,000,000 ms, which is 50 minutes.
        assertEquals(3_000_000, repo().db.position(repo().session, activity.queue.get(2)));
        app.advance(4000); tap("vod-back");
        assertEquals("series-detail", activity.route);
        // The episode row is two parents above its title text, and the row's second child is its
        // progress bar.
        View row = (View) view("Cidade Sombria - S02E01 - Um Ano Depois").getParent().getParent();
        ProgressBar progress = (ProgressBar) ((ViewGroup) row).getChildAt(1);
        // The 4000 ms of S02E01 played before leaving must show as a visible, nonzero bar on the
        // series detail.
        assertTrue(progress.getVisibility() == View.VISIBLE && progress.getProgress() > 0);
    }

    @Test public void vodPlayerControlsPlayback() throws Exception {
        xtream(); open("Filmes", "Horizonte Perdido"); play("▶ ASSISTIR");
        view("Horizonte Perdido"); view("2024   |   01:52:00   |   Aventura, Drama");
        tap("vod-center-pause");
        long at = position(); app.advance(2000);
        // While paused, 2000 ms of clock must leave the position where it was.
        assertEquals(at, position());
        tap("vod-center-forward"); assertEquals(at + 10000, position());
        // Forward and rewind each move by exactly 10000 ms, so one after the other returns to the
        // starting point.
        tap("vod-center-rewind"); assertEquals(at, position());
        // The bar takes its position from the controls' refresh, every 400 ms.
        app.advance(500); view("vod-timeline").requestFocus(); app.key("KEYCODE_DPAD_RIGHT"); app.key("KEYCODE_DPAD_CENTER"); app.advance(500);
        // DPAD_RIGHT then DPAD_CENTER on the focused timeline seeks by the same 10000 ms step as
        // the forward button.
        assertEquals(at + 10000, position());
        // The time label pairs the formatted position with the movie's full length.
        view(VodControls.format(at + 10000) + "    |    01:52:00");
        app.tap("vod-center-pause"); app.advance(1000);
        // Resuming and then 1000 ms of clock must carry playback at least that far past the seek.
        assertTrue(position() >= at + 11000);
        // A movie played on its own has no neighbours in the queue, so both previous and next are
        // disabled.
        assertFalse(view("vod-previous").isEnabled() || view("vod-next").isEnabled());
        for (String menu : new String[]{"vod-audio", "vod-subtitles", "vod-quality"}) {
            tap(menu);
            // Each track menu opens a dialog; subtitles has its own empty message, while audio and
            // quality share one.
            assertTrue(app.dialog() != null && shows(menu.equals("vod-subtitles") ? "Este conteúdo não disponibiliza faixas de legenda." : "Nenhuma faixa disponível neste conteúdo."));
            app.back(); app.settle();
        }
        tap("vod-heart");
        assertTrue(view("vod-heart").isSelected() && repo().db.favorite(repo().session, movie()));
        tap("vod-back");
        // vod-back returns to the detail route the movie was started from.
        assertEquals("detail", activity.route);
    }

    @Test public void vodProgressIsSavedAndReplayedAfterStop() throws Exception {
        xtream(); open("Filmes", "Horizonte Perdido"); play("▶ ASSISTIR");
        app.advance(10000);
        // Ten seconds of play already store a position, without leaving the player.
        assertTrue(saved() > 0);
        // No clock moves between the seek and the stop, so only leaving can save this position.
        app.key("KEYCODE_MEDIA_FAST_FORWARD"); long at = position();
        instrumentation().callActivityOnStop(activity); app.settle();
        // The stored value must be exactly the position read right after the fast-forward.
        assertEquals(at, saved());
        instrumentation().callActivityOnStart(activity); ready();
        // Starting the activity again resumes at or past the position stored on stop.
        assertTrue(position() >= at);
    }
}
