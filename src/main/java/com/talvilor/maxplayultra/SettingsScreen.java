/*
 * Builds the settings page: a header row, a left rail of six section buttons, and a scrolling pane
 * whose rows are rebuilt each time a section is selected. show() creates menu, scroll and pane, so
 * it must run before select(), title(), info(), action() or toggle(), which all write into those
 * views. select() stores the section in selected, and action() and toggle() read that value to
 * send left-focus back to the matching rail button. Toggles write repo.prefs directly; choice
 * dialogs write prefs and then re-render or navigate. changePin() shares a wrong-PIN counter and
 * lockout deadline kept on the activity.
 */
package com.talvilor.maxplayultra;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

final class SettingsScreen {
    final MainActivity activity;
    final Repository repo;
    /**
     * names and icons are parallel arrays indexed by section. select() branches on the same
     * indexes, with index 5 reached through its final else, so reordering one means reordering all
     * three.
     */
    final String[] names = {"Conta", "Player", "Categorias", "Controle parental", "Aparência", "Sistema"};
    final String[] icons = {"profile", "play", "grid", "lock", "palette", "settings"};
    Button[] menu;
    LinearLayout pane;
    ScrollView scroll;
    /**
     * Index of the section currently shown in pane, set only by select().
     */
    int selected;

    SettingsScreen(MainActivity activity) {
        this.activity = activity;
        repo = activity.repo;
    }

    void show() {
        activity.page("settings", true);
        activity.body.setPadding(activity.dp(26), activity.dp(13), activity.dp(26), activity.dp(13));
        header();
        LinearLayout area = activity.row();
        area.setGravity(Gravity.TOP);
        // Height 0 with weight 1 lets the area fill whatever vertical space the header row leaves
        // in body.
        activity.body.addView(area, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout rail = activity.column();
        area.addView(rail, new LinearLayout.LayoutParams(activity.dp(200), -1));
        menu = new Button[names.length];
        for (int i = 0; i < names.length; i++) {
            // Copies the loop index into an effectively final local so each lambda captures its
            // own section number.
            int section = i;
            Button b = menuButton(names[i], icons[i], () -> select(section));
            b.setTag("settings-menu-" + i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, activity.dp(40));
            params.setMargins(0, activity.dp(4), activity.dp(18), activity.dp(4));
            rail.addView(b, params);
            menu[i] = b;
        }

        scroll = new ScrollView(activity);
        scroll.setTag("settings-content");
        scroll.setId(View.generateViewId());
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(0, -1, 1);
        scrollParams.leftMargin = activity.dp(10);
        area.addView(scroll, scrollParams);
        pane = activity.column();
        pane.setPadding(activity.dp(24), activity.dp(14), activity.dp(24), activity.dp(16));
        pane.setBackground(new MaxProCatalogStyle.Surface(activity.dp(18)));
        scroll.addView(pane, new FrameLayout.LayoutParams(-1, -2));
        // On DPAD_RIGHT, shows the button's section if it is not already shown, then focuses the
        // first pane child that is both focusable and enabled, skipping titles and info text that
        // are not focusable. The key is consumed even when no such child exists, so focus stays on
        // the rail.
        for (int index = 0; index < menu.length; index++) {
            int section = index;
            menu[index].setOnKeyListener((view, key, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (selected != section) select(section);
                    for (int child = 0; child < pane.getChildCount(); child++) {
                        View target = pane.getChildAt(child);
                        if (target.isFocusable() && target.isEnabled()) {
                            target.requestFocus();
                            return true;
                        }
                    }
                    return true;
                }
                return false;
            });
        }
        // Chains up and down focus between neighbouring rail buttons. The first button gets no up
        // target and the last no down target, so default focus search applies at both ends.
        for (int index = 0; index < menu.length; index++) {
            if (index > 0) menu[index].setNextFocusUpId(menu[index - 1].getId());
            if (index < menu.length - 1) menu[index].setNextFocusDownId(menu[index + 1].getId());
        }
        // Fills the pane before focusing the first rail button, so a right press has rows to
        // reach.
        select(0);
        menu[0].requestFocus();
    }

    void header() {
        LinearLayout headerRow = activity.row();
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        activity.body.addView(headerRow, new LinearLayout.LayoutParams(-1, activity.dp(64)));
        View brand = new MaxProCatalogStyle.Brand(activity);
        headerRow.addView(brand, new LinearLayout.LayoutParams(activity.dp(160), activity.dp(56)));
        View divider = new View(activity);
        divider.setBackgroundColor(0xFF7E3037);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(activity.dp(1), activity.dp(43));
        separatorParams.setMargins(activity.dp(24), 0, activity.dp(25), 0);
        headerRow.addView(divider, separatorParams);
        TextView title = activity.text("CONFIGURAÇÕES", 23, MaxProCatalogStyle.WHITE);
        title.setTypeface(null, Typeface.NORMAL);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        headerRow.addView(title, new LinearLayout.LayoutParams(0, -1, 1));
        headerRow.addView(headerButton("Início", "home", () -> activity.home(false)),
                new LinearLayout.LayoutParams(activity.dp(102), activity.dp(42)));
        // Back runs the activity's normal back handling, while Início returns home directly.
        Button close = headerButton("Voltar", "back", activity::onBackPressed);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(activity.dp(102), activity.dp(42));
        backParams.leftMargin = activity.dp(13);
        headerRow.addView(close, backParams);
    }

    Button headerButton(String label, String iconName, Runnable action) {
        Button b = activity.button(label, action);
        b.setTextSize(14);
        b.setGravity(Gravity.CENTER);
        b.setCompoundDrawables(new CineStyle.Icon(iconName, activity.dp(24), MaxProCatalogStyle.RED),
                null, null, null);
        b.setCompoundDrawablePadding(activity.dp(11));
        b.setBackground(new MaxProCatalogStyle.Surface(activity.dp(16)));
        return b;
    }

    Button menuButton(String label, String iconName, Runnable action) {
        Button b = activity.button(label, action);
        b.setTextSize(15);
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        b.setPadding(activity.dp(16), 0, activity.dp(10), 0);
        b.setCompoundDrawables(new CineStyle.Icon(iconName, activity.dp(24), MaxProCatalogStyle.RED),
                null, null, null);
        b.setCompoundDrawablePadding(activity.dp(12));
        b.setBackground(new MaxProCatalogStyle.Surface(activity.dp(16)));
        return b;
    }

    void title(String value) {
        TextView t = activity.text(value, 21, MaxProCatalogStyle.RED);
        t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, 0, 0, activity.dp(9));
        pane.addView(t);
    }

    void info(String value) {
        TextView t = activity.text(value, 13, MaxProCatalogStyle.MUTED);
        t.setPadding(activity.dp(6), activity.dp(2), activity.dp(6), activity.dp(2));
        pane.addView(t, new LinearLayout.LayoutParams(-1, -2));
    }

    void action(String name, Runnable onClick) {
        Button b = activity.button(name, onClick);
        b.setTextSize(14);
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        b.setPadding(activity.dp(18), 0, activity.dp(12), 0);
        // Left icon comes from the label prefix via actionIcon; the right side always shows an
        // arrow.
        b.setCompoundDrawables(new CineStyle.Icon(actionIcon(name), activity.dp(25), MaxProCatalogStyle.RED), null,
                new CineStyle.Icon("arrow", activity.dp(21), MaxProCatalogStyle.RED), null);
        b.setCompoundDrawablePadding(activity.dp(15));
        b.setBackground(new MaxProCatalogStyle.Surface(activity.dp(13)));
        // Reads selected, which select() sets before building rows, so left-focus returns to the
        // active rail button.
        b.setNextFocusLeftId(menu[selected].getId());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, activity.dp(40));
        params.setMargins(0, activity.dp(5), 0, 0);
        pane.addView(b, params);
    }

    /**
     * The first matching prefix wins, and anything unmatched gets "settings". For example, "Limpar
     * cache" and "Limpar histórico de filmes" both map to "trash", and "Idioma / Language /
     * Idioma" maps to "palette".
     */
    String actionIcon(String name) {
        if (name.startsWith("Suporte")) return "headphones";
        if (name.startsWith("Trocar")) return "swap";
        if (name.startsWith("Limpar")) return "trash";
        if (name.startsWith("Formato")) return "play";
        if (name.startsWith("Ocultar")) return "grid";
        if (name.startsWith("Alterar")) return "lock";
        if (name.startsWith("Tipo")) return "palette";
        if (name.startsWith("Idioma")) return "palette";
        if (name.startsWith("Atualizar")) return "refresh";
        if (name.startsWith("Sobre")) return "info";
        return "settings";
    }

    void toggle(String name, String key, boolean defaultValue) {
        CheckBox b = new CheckBox(activity);
        b.setId(View.generateViewId());
        b.setTag("setting-" + key);
        b.setText(activity.tr(name));
        b.setTextColor(MaxProCatalogStyle.WHITE);
        // Size is given in pixels as 14 multiplied by Viewport.scale(activity), so it scales the
        // same way as the rest of the UI.
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * Viewport.scale(activity));
        b.setPadding(activity.dp(20), 0, activity.dp(14), 0);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not write back to prefs.
        b.setChecked(repo.prefs.getBoolean(key, defaultValue));
        b.setButtonTintList(ColorStateList.valueOf(MaxProCatalogStyle.RED));
        b.setBackground(new MaxProCatalogStyle.Surface(activity.dp(13)));
        // Each flip is saved immediately under the given key; apply() writes asynchronously.
        b.setOnCheckedChangeListener((view, checked) -> repo.prefs.edit().putBoolean(key, checked).apply());
        b.setNextFocusLeftId(menu[selected].getId());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, activity.dp(40));
        params.setMargins(0, activity.dp(5), 0, 0);
        pane.addView(b, params);
    }

    /**
     * Sets selected first, because action() and toggle() read it while this method builds the new
     * rows.
     */
    void select(int section) {
        selected = section;
        // The active section's rail button stays selected, which its surface draws highlighted.
        for (int i = 0; i < menu.length; i++) { menu[i].setTextColor(MaxProCatalogStyle.WHITE); menu[i].setSelected(i == section); }
        // Clears the previous section's rows and scrolls back to the top so the new section starts
        // at its title.
        pane.removeAllViews();
        scroll.scrollTo(0, 0);
        if (section == 0) {
            title("Sua conta");
            info("Usuário:    " + repo.username);
            info("Status:     " + repo.account.optString("status", "Não informado"));
            // exp_date is read as seconds and multiplied by 1000 to get milliseconds for Date. A
            // missing or zero value prints the "not provided" text instead of a date.
            long expires = repo.account.optLong("exp_date", 0);
            info("Validade:   " + (expires > 0 ? new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(expires * 1000)) : "Não informada pelo servidor"));
            // Builds an AccountScreen only to read its server name.
            info("Servidor:   " + new AccountScreen(activity).serverName());
            info("ID do dispositivo:   " + repo.friendlyDeviceId());
            action("Suporte e detalhes da conta", activity::account);
            // After confirmation, logs out of the repository and opens login with an empty string.
            action("Trocar acesso", () -> UltraDialog.confirm(activity, "Sair desta conta?", () -> {
                repo.logout();
                activity.login("");
            }));
            // Clears the session's database cache and Glide's disk cache inside one task. Success
            // shows a fixed message; errors are passed to activity::message.
            action("Limpar cache", () -> activity.task(() -> {
                repo.db.clearCache(repo.session);
                Glide.get(activity).clearDiskCache();
                return true;
            }, value -> activity.message("Cache limpo; favoritos e histórico preservados."), activity::message));
        } else if (section == 1) {
            title("Player");
            // The label shows the stored format upper-cased, so "ts" becomes "TS". The dialog
            // preselects 0 only when the value equals "ts" and preselects 1 for any other value.
            // After a choice, select(1) rebuilds the pane so the label shows the new format.
            action("Formato ao vivo: " + repo.prefs.getString("live_format", "ts").toUpperCase(Locale.ROOT), () ->
                    UltraDialog.choices(activity, "FORMATO AO VIVO", new String[]{"TS", "M3U8 / HLS"}, "play", repo.prefs.getString("live_format", "ts").equals("ts") ? 0 : 1, choice -> {
                        repo.prefs.edit().putString("live_format", choice == 0 ? "ts" : "m3u8").apply();
                        select(1);
                    }));
            toggle("Player externo opcional", "external", false);
            toggle("Avançar episódio automaticamente", "autoplay", true);
            toggle("Legendas ativadas", "subtitles", true);
        } else if (section == 2) {
            title("Categorias");
            info("Escolha quais categorias aparecem nesta conta.");
            String[] kinds = {"live", "movie", "series"};
            // Maps live, movie and series to their Portuguese labels. Each lambda captures that
            // iteration's kind for the category dialog.
            for (String kind : kinds) action("Ocultar categorias de " + (kind.equals("live") ? "canais" : kind.equals("movie") ? "filmes" : "séries"), () -> UltraDialog.categories(activity, kind));
        } else if (section == 3) {
            title("Controle parental");
            info("Proteja o acesso às categorias adultas com seu PIN.");
            action("Alterar PIN", this::changePin);
        } else if (section == 4) {
            title("Aparência");
            toggle("Relógio de 12 horas", "clock12", false);
            // The chosen index 0 to 2 is stored as device_type, and the same index preselects the
            // dialog next time.
            action("Tipo de dispositivo", () -> UltraDialog.choices(activity, "Tipo de dispositivo", new String[]{"Automático", "Android TV / TV Box", "Touch / Tablet"}, "palette", repo.prefs.getInt("device_type", 0), choice -> {
                repo.prefs.edit().putInt("device_type", choice).apply();
                activity.message("Preferência salva");
            }));
            // Preselection is the index of the stored language in pt, en, es, so a stored value
            // outside those three yields -1. Choosing a language stores its code and then goes
            // home, so screens are rebuilt afterwards.
            action("Idioma / Language / Idioma", () -> UltraDialog.choices(activity, "Idioma / Language", new String[]{"Português (Brasil)", "English", "Español"}, "palette", Arrays.asList("pt", "en", "es").indexOf(repo.prefs.getString("language", "pt")), choice -> {
                repo.prefs.edit().putString("language", new String[]{"pt", "en", "es"}[choice]).apply();
                activity.home(false);
            }));
        } else {
            title("Sistema");
            toggle("Atualização automática", "auto_refresh", true);
            // Replaces the page with a sync view. Progress text from repo.sync is posted to the
            // main handler before updating the TextView. On success the page goes back; on error
            // the status line shows the error.
            action("Atualizar conteúdo", () -> {
                activity.page("sync", true);
                activity.internalHeader("ATUALIZANDO CONTEÚDO");
                TextView status = activity.text("Conectando...", 16, MaxProCatalogStyle.WHITE);
                activity.body.addView(status);
                activity.task(() -> {
                    repo.sync(true, message -> activity.main.post(() -> status.setText(message)));
                    return true;
                }, ignored -> activity.onBackPressed(), status::setText);
            });
            action("Limpar cache", () -> activity.task(() -> {
                repo.db.clearCache(repo.session);
                Glide.get(activity).clearDiskCache();
                return true;
            }, value -> activity.message("Cache limpo; favoritos e histórico preservados."), activity::message));
            // Builds two rows: "movie" history labelled filmes and "episode" history labelled
            // séries. Each row asks for confirmation before clearing that kind for the current
            // session.
            for (String kind : new String[]{"movie", "episode"})
                action("Limpar histórico de " + (kind.equals("movie") ? "filmes" : "séries"), () -> UltraDialog.confirm(activity, "Limpar este histórico?", () -> activity.task(() -> {
                    repo.db.clearHistory(repo.session, kind);
                    return true;
                }, value -> activity.message("Histórico limpo."), activity::message)));
            // Shows a static about dialog with no stored state involved.
            action("Sobre · MAX PRO 1.0.0", () -> UltraDialog.info(activity, "MAX PRO", "Seu conteúdo, sua experiência.\nPlayer nativo para listas próprias M3U e Xtream Codes.\nVersão 1.0.0"));
        }
    }

    void changePin() {
        // While the lockout deadline set below has not passed, only a wait notice is shown and no
        // PIN dialog opens.
        if (System.currentTimeMillis() < activity.pinLockUntil) {
            UltraDialog.info(activity, "Controle parental", "Aguarde um minuto antes de tentar o PIN novamente.");
            return;
        }
        UltraDialog.input(activity, "Controle parental", "PIN atual",
                current -> {
                    // When no hash is saved, the current PIN is compared against the hash of
                    // "0000".
                    String saved = repo.prefs.getString("pin_hash", Repository.hash("0000"));
                    if (!Repository.hash(current).equals(saved)) {
                        // The counter lives on the activity, so wrong attempts add up across
                        // separate calls to changePin.
                        activity.pinAttempts++;
                        if (activity.pinAttempts >= 5) {
                            // At the fifth wrong entry the lock is set 60000 ms ahead and the open
                            // dialog is dismissed on the main thread. pinAttempts is not reset
                            // here, so after the minute a single further wrong entry (6 ≥ 5) locks
                            // again.
                            activity.pinLockUntil = System.currentTimeMillis() + 60000;
                            activity.main.post(() -> { if (UltraDialog.last != null) UltraDialog.last.dialog.dismiss(); });
                            return "Aguarde um minuto.";
                        }
                        return "PIN incorreto";
                    }
                    // A correct PIN resets the counter and stores a deadline 300000 ms, five
                    // minutes, in pinUnlocked.
                    activity.pinAttempts = 0;
                    activity.pinUnlocked = System.currentTimeMillis() + 300000;
                    // The second dialog is posted so it opens after this callback returns. The new
                    // PIN must be 4 to 8 digits only: "123" and "12a4" are rejected and "12345" is
                    // stored as its hash.
                    activity.main.post(() -> UltraDialog.input(activity, "Alterar PIN", "Novo PIN (4 a 8 dígitos)", next -> {
                        if (!next.matches("\\d{4,8}")) return "Use de 4 a 8 dígitos.";
                        repo.prefs.edit().putString("pin_hash", Repository.hash(next)).apply();
                        activity.message("PIN atualizado");
                        return null;
                    }));
                    return null;
                });
    }
}
