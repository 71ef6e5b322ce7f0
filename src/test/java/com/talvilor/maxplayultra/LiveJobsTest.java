/*
 * Walks the live guide as a user would: categories and the parental lock, the preview player, the
 * EPG card and dialog, catch-up, favourites and recents, search, the full-screen controls, channel
 * keys, and reconnecting after failures. guide() starts either the M3U session or the xtream one
 * and then opens Ao Vivo. The overridden ready() also waits for the EPG worker's future to finish,
 * so every helper that calls it (watch, key, epgRows) sees the guide after it has arrived. Other
 * helpers find channel rows by the ids in the repository's live catalog, read names from the
 * adapter's current list, and collect the open dialog's buttons.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The live guide, its EPG card and dialog, catch-up, full screen and the live controls, from a saved session on the stand-in server. */
public class LiveJobsTest extends AppCase {
    /**
     * The toast shown when stepping past either end of the list, and the one shown for a programme
     * without an archive.
     */
    static final String NO_OTHER = "Não há outro item nesta lista.", NO_CATCHUP = "Catch-up não disponível para este programa.";

    /** "Ao Vivo" from the saved M3U session; with xtream, from the repository as a successful login leaves it (EPG, catch-up). */
    void guide(boolean xtream) throws Exception {
        if (xtream) xtream(); else launchM3u();
        tap("Ao Vivo");
    }
    /** Also until the guide has arrived (EPG runs on its own worker). */
    @Override void ready() throws Exception {
        super.ready();
        // A null epgWork means no guide load was started, so there is nothing to wait for.
        until(() -> activity.epgWork == null || activity.epgWork.isDone());
        app.advance(100);
    }
    void watch(String channel) throws Exception { tap(channel); ready(); }
    /**
     * Resetting ShadowToast first makes a later toast() report only this key's message; the 300 ms
     * lets the key act before ready().
     */
    void key(String name) throws Exception { ShadowToast.reset(); app.key(name); app.advance(300); ready(); }
    LiveScreen live() { return activity.liveScreen; }
    /**
     * Finds the view tagged with the id of the n-th live channel, in catalog order.
     */
    View row(int n) { return view(repo().catalogs.get("live").get(n).id); }
    /**
     * Reads the adapter's current list, so the result follows the active filter even for rows that
     * are not laid out.
     */
    List<String> channels() { List<String> names = new ArrayList<>(); for (MainActivity.PosterRow row : live().adapter.getCurrentList()) names.add(row.item.name); return names; }
    List<Button> epgRows() throws Exception { tap("EPG"); ready(); return views(app.dialog().getWindow().getDecorView(), Button.class); }
    /**
     * True only when the text's view sits inside the open dialog's window, not merely somewhere on
     * screen.
     */
    boolean inDialog(String text) { return app.dialog() != null && view(text).getRootView() == app.dialog().getWindow().getDecorView(); }
    void backToGuide() throws Exception { backTo("live"); ready(); }

    @Test public void guideListsCategoriesAndPlaysTheChosenChannelInThePreview() throws Exception {
        launchM3u();
        String news = repo().categories.get("live").stream().filter(c -> c.name.equals("Notícias")).findFirst().get().id;
        // Hides Notícias by its category id, so it must be missing from the rail below.
        repo().prefs.edit().putStringSet("hidden_live", Set.of(news)).commit();
        tap("Ao Vivo");
        assertEquals(List.of("Todos", "Favoritos", "Recentes", "Canais Abertos", "Esportes", "Infantil", "Filmes e Séries", "Adultos XXX"), rail());
        tap("Adultos XXX");
        // The adult category opens the parental dialog instead of its list.
        assertTrue(inDialog("Controle parental"));
        app.back();
        LiveScreen.Channel first = (LiveScreen.Channel) live().grid.getChildViewHolder(row(0));
        // The row shows the channel's number, its name and the quality badge read from the name.
        assertEquals("001 TV Aurora HD HD", first.number.getText() + " " + first.name.getText() + " " + first.meta.getText());
        assertFalse(row(0).isSelected());
        watch("TV Aurora HD");
        assertTrue(row(0).isSelected() && !row(1).isSelected());
        assertEquals("TV Aurora HD", live().name.getText().toString());
        assertEquals("Logo do canal TV Aurora HD", view("live-epg-logo").getContentDescription());
        // Playing moves the shared player view into the preview viewport.
        assertSame(view("player-viewport"), activity.playerView.getParent());
        assertTrue(activity.player.isPlaying());
    }

    @Test public void epgCardShowsTheProgrammeFromTheCompactListOrXmltvAndFollowsTheTicker() throws Exception {
        guide(true);
        for (String channel : new String[]{"TV Aurora HD", "SporTV HD"}) { // SporTV's guide is only in xmltv.php
            watch(channel);
            assertEquals("AO VIVO", live().liveBadge.getText().toString());
            // The time is the programme's window in the form hh:mm – hh:mm.
            assertTrue(live().time.getText().toString().matches("\\d\\d:\\d\\d – \\d\\d:\\d\\d"));
            assertTrue(live().remaining.getText().toString().matches("\\d+ min restantes"));
            // The lookahead requires a real next programme, not the unavailable text.
            assertTrue(text("live-now").startsWith("Agora: ") && text("live-next").matches("Próximo: (?!Programação indisponível).+"));
            assertEquals(View.VISIBLE, live().progress.getVisibility());
        }
        watch("Canal Norte SD");
        // A channel without listings shows the SEM EPG badge and the unavailable text.
        assertEquals("SEM EPG Programação indisponível", live().liveBadge.getText() + " " + text("live-now"));
        long now = System.currentTimeMillis() / 1000;
        // Replaces the listings in place with one programme, in seconds, running from 600 s ago to
        // 1800 s ahead.
        activity.liveEpg = new JSONArray().put(new JSONObject().put("start_timestamp", now - 600).put("stop_timestamp", now + 1800).put("title", "Plantão"));
        // Ten seconds of clock let the card's periodic refresh pick up the replaced listings
        // without a reload.
        app.advance(10000);
        assertEquals("AO VIVO Agora: Plantão", live().liveBadge.getText() + " " + text("live-now"));
    }

    @Test public void favouritesAndRecentChannels() throws Exception {
        guide(false);
        watch("TV Aurora HD");
        tap("Favorito");
        assertTrue(view("live-heart").isSelected());
        // The long-press menu on the second row adds Rede Sol FHD without playing it.
        row(1).performLongClick(); tap("Adicionar favorito");
        tap("Favoritos");
        // Favourites are listed in the guide's order.
        assertEquals(List.of("TV Aurora HD", "Rede Sol FHD"), channels());
        row(0).performLongClick(); tap("Remover dos favoritos");
        assertEquals(List.of("Rede Sol FHD"), channels());
        // Removing the channel that is playing also clears its heart on the card.
        assertFalse(view("live-heart").isSelected());
        tap("Recentes");
        // Recentes holds only channels that were watched, not one that was only added as a
        // favourite.
        assertEquals(List.of("TV Aurora HD"), channels());
    }

    @Test public void searchFiltersTheChannelsUntilCleared() throws Exception {
        guide(false);
        // The first Buscar opens the field and the second runs the query; lowercase sol matches
        // Rede Sol FHD.
        tap("Buscar"); app.type("live-search-input", "sol"); tap("Buscar");
        assertEquals(List.of("Rede Sol FHD"), channels());
        assertEquals("Busca ativa", text("live-header-search"));
        tap("Busca ativa"); tap("Limpar");
        assertEquals(repo().catalogs.get("live").size(), channels().size());
        // Limpar restores the full list and the header's plain label.
        assertEquals("Buscar", text("live-header-search"));
    }

    @Test public void fullScreenOverlayOptionsVolumeAndBack() throws Exception {
        guide(false);
        watch("TV Aurora HD");
        View full = view("live-tv");
        // DPAD_CENTER on the focused preview enters full screen.
        full.requestFocus(); app.key("KEYCODE_DPAD_CENTER"); app.advance(300);
        assertTrue(activity.fullscreen);
        for (String shown : new String[]{"TV AO VIVO | Canais Abertos", "Reproduzindo", "Canal carregado 100%"}) view(shown);
        LiveControls overlay = activity.liveControls; // no video format in the stand-in, so no quality yet
        // The M3U session has no guide, so the overlay shows the unavailable text next to the name
        // and clock.
        assertTrue((overlay.quality.getText() + " " + overlay.clock.getText() + " " + overlay.name.getText() + " " + overlay.program.getText()).matches("— \\d\\d:\\d\\d TV Aurora HD Programação indisponível"));
        String[][] options = {{"Áudio", "Nenhuma faixa disponível neste canal."}, {"Legendas", "Nenhuma faixa disponível neste canal."},
                {"Qualidade do vídeo", "Nenhuma faixa disponível neste canal."}, {"Guia de programação (EPG)", "Programação indisponível"}};
        for (String[] option : options) {
            tap("live-control-settings"); tap(option[0]); ready(); // the guide loads on the EPG worker
            // The option name is passed as the message, so a failure says which option broke.
            assertTrue(option[0], inDialog(option[1]));
            app.back(); app.advance(300);
        }
        Player before = activity.player;
        tap("live-control-settings"); app.tap("Tentar novamente");
        // Tentar novamente starts a reconnect at once.
        assertTrue(activity.liveReconnect.isReconnecting());
        app.advance(300); ready();
        // The reconnect reuses the same player object rather than creating a new one.
        assertSame(before, activity.player);
        assertTrue(activity.player.isPlaying() && !activity.liveReconnect.isReconnecting());
        tap("live-control-audio");
        SeekBar volume = (SeekBar) view("live-volume-slider");
        int was = volume.getProgress();
        app.key("KEYCODE_DPAD_RIGHT");
        // One step right on the slider raises the system music volume by one from the slider's
        // value, so the slider mirrors that stream.
        assertEquals(was + 1, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        app.back(); app.advance(300);
        // The first back closes the volume control and the second leaves full screen.
        app.back(); app.advance(300);
        assertFalse(activity.fullscreen);
        assertNull(activity.liveControls);
        // Leaving full screen drops the overlay, and focus goes back to the same preview view
        // while playback continues.
        assertSame(full, activity.getCurrentFocus());
        assertTrue(activity.player.isPlaying());
    }

    @Test public void epgDialogPreselectsTheCurrentProgrammeAndPlaysCatchUp() throws Exception {
        guide(true);
        watch("TV Aurora HD");
        List<Button> rows = epgRows();
        // Works out the current title separately, with LiveProgram over the same listings at the
        // current time in seconds.
        String current = new LiveProgram(activity.liveEpg, System.currentTimeMillis() / 1000).title();
        // The preselected row is the current programme; its label ends with a dot separator
        // followed by the title.
        assertTrue(rows.stream().filter(View::isSelected).findFirst().get().getText().toString().endsWith(" · " + current));
        rows.get(rows.size() - 1).performClick(); app.advance(300); // a programme still to come
        assertEquals(NO_CATCHUP, toast());
        epgRows().get(0).performClick(); ready(); // three hours back
        // Catch-up plays in the player route as an item of kind movie.
        assertEquals("player movie", activity.route + " " + activity.playing.kind);
        // The timeshift address carries the user and password segments, a length in minutes, the
        // start as yyyy-MM-dd:HH-mm and stream id 101.
        assertTrue(repo().playUrl(activity.playing).matches("https://iptv\\.example/timeshift/demo/demo/\\d+/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/101\\.ts"));
        assertTrue(activity.player.isPlaying());
        backToGuide();
        watch("Rede Sol FHD"); // no archive
        ShadowToast.reset(); epgRows().get(0).performClick(); app.advance(300);
        // Without an archive, even a past programme only shows the no-catch-up toast.
        assertEquals(NO_CATCHUP, toast());
        watch("Canal Norte SD");
        tap("EPG"); ready();
        // For a channel with no listings, the dialog shows the unavailable text.
        assertTrue(inDialog("Programação indisponível"));
    }

    @Test public void channelKeysStepThroughTheListAndStopAtItsEnds() throws Exception {
        guide(true);
        watch("TV Aurora HD");
        key("KEYCODE_CHANNEL_DOWN");
        // Down on the first channel keeps it playing and shows the end-of-list toast.
        assertEquals(NO_OTHER + " TV Aurora HD", toast() + " " + activity.playing.name);
        key("KEYCODE_CHANNEL_UP");
        assertEquals("Rede Sol FHD", activity.playing.name);
        key("KEYCODE_MEDIA_PREVIOUS");
        // Up and media previous step one channel each way through the list.
        assertEquals("TV Aurora HD", activity.playing.name);
        epgRows().get(0).performClick(); ready();
        backToGuide();
        key("KEYCODE_MEDIA_NEXT");
        // After catch-up and a return to the guide, media next still steps from the live channel
        // to the one after it.
        assertEquals("Rede Sol FHD", activity.playing.name);
        List<Repository.Item> all = repo().catalogs.get("live");
        // Choosing the last channel directly, so that Up has nowhere to go.
        live().choose(all.get(all.size() - 1)); ready();
        key("KEYCODE_CHANNEL_UP");
        assertEquals(NO_OTHER, toast());
    }

    @Test public void failingChannelReconnectsWithGrowingWaitsAndAPlayingOneKeepsPlaying() throws Exception {
        guide(false);
        List<Long> opens = new ArrayList<>();
        // Setting stub.down to the channel's host before the tap, and clearing it further down, is
        // how the test turns the failures on and off.
        System.setProperty("stub.down", "iptv.example");
        tap("TV Aurora HD");
        // Records the uptime at each entry into buffering, which marks each attempt to open the
        // channel.
        activity.player.addListener(new Player.Listener() { @Override public void onPlaybackStateChanged(int state) { if (state == Player.STATE_BUFFERING) opens.add(SystemClock.uptimeMillis()); } });
        // At most 300 steps of 100 ms, 30 seconds in all, or until four opens have been seen.
        for (int i = 0; i < 300 && opens.size() < 4; i++) app.advance(100);
        view("Reconectando canal...");
        long first = opens.get(1) - opens.get(0), second = opens.get(2) - opens.get(1), third = opens.get(3) - opens.get(2);
        // The first gap is at least 2000 ms, and each gap is longer than the one before, which
        // matches the growing retryDelay waits.
        assertTrue(first + " " + second + " " + third, first >= 2000 && second > first && third > second);
        System.clearProperty("stub.down");
        ready();
        assertEquals(View.GONE, activity.playerStatus.getVisibility());
        int reopened = opens.size();
        app.advance(60000);
        assertTrue(activity.player.isPlaying() && !activity.liveReconnect.isReconnecting());
        // A further minute of clock opens nothing new, so a channel that is playing is not
        // reopened.
        assertEquals(reopened, opens.size());
    }
}
