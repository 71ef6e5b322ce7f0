package com.talvilor.maxplayultra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The account and support page, every Settings row, Back from these pages. */
public class AccountSettingsJobsTest extends AppCase {
    SharedPreferences prefs() { return repo().prefs; }

    void home() throws Exception { launchM3u(); waitRoute("home"); }

    /** Home from a saved M3U session, then Ajustes on the given section. */
    void settings(int section) throws Exception { home(); tap("home-header-settings"); tap("settings-menu-" + section); }

    /** Taps a row, then a choice or button of the dialog it opens. */
    void choose(String row, String option) throws Exception { tap(row); tap(option); }

    /** Focuses a view and presses OK, as the remote does. */
    void press(String name) throws Exception {
        view(name).requestFocus();
        app.key("KEYCODE_DPAD_CENTER"); app.settle();
    }

    /** Enters a PIN; the error line of the prompt then showing, or null once none shows. */
    String pin(String value) throws Exception {
        app.type("dialog-input", value); tap("Confirmar");
        return app.dialog() == null ? null : text("dialog-error");
    }

    /** Episode n of the first season of the list's first series. */
    Repository.Item episode(int n) throws Exception {
        JSONObject seasons = repo().catalogs.get("series").get(0).json.getJSONObject("episodes");
        return new Repository.Item("episode", seasons.getJSONArray(seasons.keys().next()).getJSONObject(n));
    }

    /** The global search's totals for channels, movies and series. */
    int[] totals() throws Exception {
        tap("home-nav-search");
        String[] n = text("Canais:").replaceAll("\\D+", " ").trim().split(" ");
        back();
        return new int[]{Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2])};
    }

    /** Home "Perfil": account rows, the panel's support contacts and links; "Trocar acesso" asks, logs out, empty login. */
    @Test public void accountPage() throws Exception {
        home(); tap("home-profile");
        assertEquals("account", activity.route);
        String[] rows = {"profile", "check", "servers", "calendar", "tv", "play"};
        String[] values = {"M3U", "LISTA M3U", "Servidor Principal", "Não informada", repo().friendlyDeviceId(), "MAX PRO 1.0.0"};
        for (int i = 0; i < rows.length; i++) assertEquals(values[i], text("account-" + rows[i]));
        JSONObject config = repo().config;
        assertNotNull(view(config.getString("support_name")));
        assertNotNull(view(config.getString("support_text")));
        ImageView qr = (ImageView) view("account-support-qr");
        until(() -> qr.getDrawable() != null);
        String[] buttons = {"WhatsApp", "Telegram", "Suporte"}, keys = {"support_whatsapp", "support_telegram", "support_link"};
        for (int i = 0; i < 3; i++) {
            tap(buttons[i]);
            assertEquals(config.getString(keys[i]), shadowOf(activity).getNextStartedActivity().getDataString());
        }
        tap("account-change");
        assertNotNull(view("Sair desta conta?"));
        tap("Confirmar");
        assertEquals("login", activity.route);
        assertEquals("", text("login-user") + text("login-password"));
        assertFalse(prefs().contains("credentials"));
    }

    /** Settings › Conta: info rows, the support page, Limpar cache keeping favourites and history, Trocar acesso. */
    @Test public void settingsAccount() throws Exception {
        settings(0);
        Repository r = repo(); Repository.Item movie = r.catalogs.get("movie").get(0);
        r.db.toggleFavorite(r.session, movie); r.db.progress(r.session, movie, 5000, 60000);
        for (String row : new String[]{"Usuário:    M3U", "Servidor:   Servidor Principal", "ID do dispositivo:   " + r.friendlyDeviceId()}) assertNotNull(view(row));
        tap("Suporte e detalhes da conta");
        assertEquals("account", activity.route);
        back();
        assertNotNull(r.db.cached(r.session, "m3u", -1));
        tap("Limpar cache");
        assertEquals("Cache limpo; favoritos e histórico preservados.", toast());
        assertNull(r.db.cached(r.session, "m3u", -1));
        assertTrue(r.db.favorite(r.session, movie));
        assertEquals(1, r.db.history(r.session, "movie", false).size());
        choose("Trocar acesso", "Confirmar");
        assertEquals("login", activity.route);
        assertFalse(prefs().contains("credentials"));
    }

    /** Settings › Player: the live format goes into the live address; external player, autoplay and subtitles are saved and used. */
    @Test public void settingsPlayer() throws Exception {
        settings(1);
        choose("Formato ao vivo: TS", "M3U8 / HLS");
        assertNotNull(view("Formato ao vivo: M3U8"));
        for (String key : new String[]{"external", "autoplay", "subtitles"}) tap("setting-" + key);
        assertTrue(prefs().getBoolean("external", false));
        assertFalse(prefs().getBoolean("autoplay", true) || prefs().getBoolean("subtitles", true));
        // The built-in player: no subtitles, and the end of an episode does not start the next one.
        Repository.Item first = episode(0);
        activity.queue = List.of(first, episode(1));
        activity.openNativePlayer(first, 0);
        ready();
        assertTrue(activity.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        activity.player.seekTo(activity.player.getDuration() - 500); app.advance(1000);
        assertEquals(Player.STATE_ENDED, activity.player.getPlaybackState());
        assertSame(first, activity.playing);
        // The external player gets the address as video, leaving the page as it is; a server login's live address (set as a login does) ends in the format.
        Repository r = repo(); r.m3u = ""; r.server = "https://iptv.example"; r.username = r.password = "demo";
        String page = activity.route;
        activity.openPlayer(new Repository.Item("live", new JSONObject().put("stream_id", "101")), 0);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://iptv.example/live/demo/demo/101.m3u8 video/* " + page, video.getDataString() + " " + video.getType() + " " + activity.route);
    }

    /** Settings › Categorias: a hidden category of each kind leaves Home, the search and the live catalog. */
    @Test public void settingsCategories() throws Exception {
        home();
        assertNotNull(view("Fuga em Alta Velocidade"));
        int[] before = totals();
        tap("home-header-settings"); tap("settings-menu-2");
        String[][] hide = {{"canais", "Notícias"}, {"filmes", "Ação e Aventura"}, {"séries", "Desenhos Infantis"}};
        for (String[] h : hide) { choose("Ocultar categorias de " + h[0], h[1]); tap("Fechar"); }
        back();
        assertEquals("home", activity.route);
        assertThrows(IllegalArgumentException.class, () -> view("Fuga em Alta Velocidade"));
        assertArrayEquals(new int[]{before[0] - 1, before[1] - 2, before[2] - 1}, totals());
        tap("home-nav-live");
        assertNotNull(view("Esportes"));
        assertThrows(IllegalArgumentException.class, () -> view("Notícias"));
    }

    /** Settings › Controle parental › Alterar PIN: wrong PIN, the fifth locks a minute, 4 to 8 digits, then the new PIN is asked. */
    @Test public void settingsParentalPin() throws Exception {
        settings(3);
        tap("Alterar PIN");
        for (int i = 1; i < 5; i++) assertEquals("PIN incorreto", pin("1111"));
        assertNull(pin("1111"));
        assertEquals(60000, activity.pinLockUntil - System.currentTimeMillis(), 5000);
        tap("Alterar PIN");
        assertNotNull(view("Aguarde um minuto antes de tentar o PIN novamente."));
        tap("Fechar");
        activity.pinLockUntil -= 60000; // a minute later (the app reads the wall clock, which the looper does not move)
        tap("Alterar PIN");
        assertEquals("", pin("0000"));
        assertEquals("Novo PIN (4 a 8 dígitos)", ((TextView) view("dialog-input")).getHint().toString());
        for (String bad : new String[]{"123", "123456789", "12a4"}) assertEquals("Use de 4 a 8 dígitos.", pin(bad));
        assertNull(pin("4321"));
        assertEquals("PIN atualizado", toast());
        tap("Alterar PIN");
        assertEquals("PIN incorreto", pin("0000"));
        assertEquals("", pin("4321"));
    }

    /** Settings › Aparência: 12-hour clock and device type are saved; the language switches the labels, and back. */
    @Test public void settingsAppearance() throws Exception {
        settings(4);
        tap("setting-clock12");
        assertTrue(prefs().getBoolean("clock12", false));
        choose("Tipo de dispositivo", "Touch / Tablet");
        assertEquals(2, prefs().getInt("device_type", 0));
        assertEquals("Preferência salva", toast());
        String[][] languages = {{"Español", "AJUSTES", "Volver", "Reloj de 12 horas"}, {"Português (Brasil)", "CONFIGURAÇÕES", "Voltar", "Relógio de 12 horas"},
                {"English", "SETTINGS", "Back", "12-hour clock"}};
        for (String[] l : languages) {
            choose("Idioma / Language / Idioma", l[0]);
            assertEquals("home", activity.route);
            tap("home-header-settings"); tap("settings-menu-4");
            for (int i = 1; i < 4; i++) assertEquals(l[i], ((TextView) view(l[i])).getText().toString());
        }
        // In English too, the limited account page (here of a deactivated remote session) leads home to login.
        activity.remoteUnavailable(); app.settle();
        tap("⌂ Home");
        assertEquals("login", activity.route);
    }

    /** Settings › Sistema: auto refresh, Atualizar conteúdo (a sync page, then back), Limpar cache, each history, Sobre. */
    @Test public void settingsSystem() throws Exception {
        settings(5);
        Repository r = repo(); List<Repository.Item> movies = r.catalogs.get("movie");
        tap("setting-auto_refresh");
        assertFalse(prefs().getBoolean("auto_refresh", true));
        app.tap("Atualizar conteúdo");
        assertEquals("sync", activity.route);
        waitRoute("settings");
        assertNotSame(movies, r.catalogs.get("movie"));
        tap("Limpar cache");
        assertNull(r.db.cached(r.session, "m3u", -1));
        r.db.progress(r.session, movies.get(0), 5000, 60000); r.db.progress(r.session, episode(0), 5000, 60000);
        choose("Limpar histórico de filmes", "Confirmar");
        assertEquals("Histórico limpo.", toast());
        assertEquals(0, r.db.history(r.session, "movie", false).size());
        assertEquals(1, r.db.history(r.session, "episode", false).size());
        choose("Limpar histórico de séries", "Confirmar");
        assertEquals(0, r.db.history(r.session, null, false).size());
        tap("Sobre · MAX PRO 1.0.0");
        assertNotNull(view("Versão 1.0.0"));
    }

    /** Back from the sync page, the account page and Settings gives each page back as left: section, focus, scroll. */
    @Test public void backRestoresPages() throws Exception {
        home();
        int start = view("home-release-3").getLeft();
        view("home-release-3").requestFocus();
        int scrolled = view("home-release-3").getLeft();
        assertTrue(scrolled < start);
        press("home-header-settings");
        tap("settings-menu-5");
        press("Atualizar conteúdo");
        waitRoute("settings");
        assertTrue(view("Atualizar conteúdo").isFocused());
        tap("settings-menu-0");
        press("Suporte e detalhes da conta");
        assertEquals("account", activity.route);
        back();
        assertTrue(view("Suporte e detalhes da conta").isFocused());
        back();
        assertEquals("home", activity.route);
        assertTrue(view("home-header-settings").isFocused());
        assertEquals(scrolled, view("home-release-3").getLeft());
    }
}
