/*
 * Builds the account and support page inside the activity's body: a centered panel lists account
 * details on the left, support contact info with an optional QR image on the right, and a row of
 * action buttons below. show(serviceError) builds the whole page, and a non-empty error switches
 * it to limited-access mode, which adds a warning line and rebinds the header's home button. row
 * adds one icon, label and value line to the details column. serverName picks the server text from
 * the repository's server list, then from the URL host, then from a generic fallback.
 */
package com.talvilor.maxplayultra;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class AccountScreen {
    final MainActivity activity;
    /**
     * Scaling helper built from the same activity; its px, text and button factories size and
     * style every view on this page.
     */
    final TvStyle ui;

    AccountScreen(MainActivity activity) {
        this.activity = activity;
        ui = new TvStyle(activity);
    }

    /**
     * An empty error string means normal access with no warning and the default home button.
     */
    void show() {
        show("");
    }

    void show(String serviceError) {
        // Only an empty string counts as normal access, so even whitespace triggers limited mode;
        // the argument must not be null because isEmpty is called on it.
        boolean limitedAccess = !serviceError.isEmpty();
        activity.page("account", true);
        activity.internalHeader("CONTA E SUPORTE");
        if (limitedAccess) {
            // Without a working account the header's home button goes back to login
            LinearLayout header = (LinearLayout) activity.body.getChildAt(0);
            for (int i = 0; i < header.getChildCount(); i += 1) {
                View child = header.getChildAt(i);
                // Matches the home button by its label as internalHeader translates it, so renaming
                // "⌂ Início" silently disables this redirect.
                if (child instanceof Button && ((Button) child).getText().toString().equals(activity.tr("⌂ Início"))) {
                    child.setOnClickListener(v -> activity.login(""));
                }
            }
        }
        FrameLayout center = new FrameLayout(activity);
        // Zero height with weight 1 lets the centering frame take all vertical space left below
        // the header.
        activity.body.addView(center, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout panel = activity.column();
        panel.setTag("account-panel");
        panel.setPadding(ui.px(32), ui.px(24), ui.px(32), ui.px(24));
        panel.setBackground(UltraUI.box(0xE50D090B, 0xFF50363C, ui.px(18)));
        // Width is the smaller of px(970) and the screen width minus 60dp; e.g. if px(970) is 970
        // and dp(60) is 60, a 1280px screen gets 970 and an 800px screen gets 740.
        FrameLayout.LayoutParams panelLayout = new FrameLayout.LayoutParams(
                Math.min(ui.px(970), activity.getResources().getDisplayMetrics().widthPixels - activity.dp(60)),
                -2,
                Gravity.CENTER);
        center.addView(panel, panelLayout);
        TextView title = ui.text("Sua conta", 26, UltraUI.GOLD);
        title.setTypeface(null, Typeface.BOLD);
        panel.addView(title, new LinearLayout.LayoutParams(-1, ui.px(43)));
        if (limitedAccess) {
            TextView error = ui.text("Seu acesso está indisponível no momento.\nFale com o suporte para verificar sua assinatura.", 16, 0xFFFFD67B);
            error.setTag("account-error");
            error.setMaxLines(3);
            panel.addView(error, new LinearLayout.LayoutParams(-1, ui.px(64)));
        }
        LinearLayout content = activity.row();
        content.setGravity(Gravity.TOP);
        panel.addView(content);
        LinearLayout details = activity.column();
        content.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
        // exp_date is read as Unix seconds; a missing key or 0 yields "Não informada" below
        // instead of a formatted date.
        long expiry = activity.repo.account.optLong("exp_date", 0L);
        row(details, "profile", "Usuário", activity.repo.username);
        // Current time is passed in seconds to match exp_date, along with whether an M3U list is
        // set and the error text.
        row(details, "check", "Status", HomeData.supportStatus(activity.repo.account, !activity.repo.m3u.isEmpty(), System.currentTimeMillis() / 1000L, serviceError));
        row(details, "servers", "Servidor", serverName());
        row(details, "calendar", "Expiração", expiry > 0L ? new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("pt", "BR")).format(new Date(expiry * 1000L)) : "Não informada");
        row(details, "tv", "ID do dispositivo", activity.repo.friendlyDeviceId());
        // The version label is a fixed string, not read from the installed package.
        row(details, "play", "Versão do app", "MAX PRO 1.0.0");
        String supportQrUrl = activity.repo.config.optString("support_qr", "");
        LinearLayout support = activity.column();
        support.setPadding(ui.px(26), ui.px(6), 0, 0);
        content.addView(support, new LinearLayout.LayoutParams(ui.px(280), -2));
        // Each replace also rewrites the old names when they appear inside longer text; a missing
        // key gives the default name directly.
        String supportName = activity.repo.config.optString("support_name", "Suporte MAX PRO")
                .replace("Suporte CinePulse", "Suporte MAX PRO")
                .replace("Suporte MaxFusion", "Suporte MAX PRO")
                .replace("Suporte MaxPlay Ultra", "Suporte MAX PRO");
        TextView name = ui.text(supportName, 19, UltraUI.GOLD);
        name.setMaxLines(2);
        support.addView(name, new LinearLayout.LayoutParams(-1, ui.px(48)));
        String supportText = activity.repo.config.optString("support_text", "");
        if (!supportText.isEmpty()) {
            TextView description = ui.text(supportText, 16, UltraUI.MUTED);
            description.setMaxLines(3);
            support.addView(description, new LinearLayout.LayoutParams(-1, ui.px(64)));
        }
        // With a QR URL, Glide fills a fixed 150px square asynchronously; without one, an
        // explanatory note takes its place.
        if (!supportQrUrl.isEmpty()) {
            ImageView qr = new ImageView(activity);
            qr.setTag("account-support-qr");
            qr.setContentDescription("QR code do WhatsApp do suporte");
            qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
            support.addView(qr, new LinearLayout.LayoutParams(ui.px(150), ui.px(150)));
            Glide.with(activity).load(supportQrUrl).into(qr);
        } else {
            TextView note = ui.text("Os contatos de atendimento aparecem aqui quando configurados pelo administrador.", 16, UltraUI.MUTED);
            note.setMaxLines(4);
            support.addView(note, new LinearLayout.LayoutParams(-1, ui.px(90)));
        }
        LinearLayout actions = activity.row();
        LinearLayout.LayoutParams actionsLayout = new LinearLayout.LayoutParams(-1, ui.px(54));
        actionsLayout.topMargin = ui.px(20);
        panel.addView(actions, actionsLayout);
        List<View> links = new ArrayList<>();
        // Array order sets the left-to-right button order; only keys with non-empty values get a
        // button, so zero to three link buttons precede the change button.
        String[] supportKeys = {"support_whatsapp", "support_telegram", "support_link"};
        for (String key : supportKeys) {
            String url = activity.repo.config.optString(key, "");
            if (!url.isEmpty()) {
                // Any key other than WhatsApp or Telegram, here only support_link, falls through
                // to the "Suporte" label and the profile icon.
                String label = key.equals("support_whatsapp") ? "WhatsApp" : key.equals("support_telegram") ? "Telegram" : "Suporte";
                String iconName = key.equals("support_whatsapp") ? "whatsapp" : key.equals("support_telegram") ? "telegram" : "profile";
                // url is a fresh variable each iteration, so each lambda opens its own link.
                Button button = ui.button(label, null, () -> activity.externalLink(url));
                button.setCompoundDrawables(new UltraIcon(iconName, ui.px(22), UltraUI.GREEN), null, null, null);
                LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(0, -1, 1);
                buttonLayout.rightMargin = ui.px(14);
                actions.addView(button, buttonLayout);
                links.add(button);
            }
        }
        // Logout runs only after the confirmation dialog is accepted, and then login("") returns
        // to the login screen.
        Button change = ui.button("Trocar acesso", "back", () -> UltraDialog.confirm(activity, "Sair desta conta?", () -> {
            activity.repo.logout();
            activity.login("");
        }));
        change.setTag("account-change");
        actions.addView(change, new LinearLayout.LayoutParams(ui.px(210), -1));
        links.add(change);
        // links holds the buttons in the same order they were added to the row, with the change
        // button always last.
        UltraUI.linkRow(links.toArray(new View[0]));
        // Initial focus lands on the change button rather than on any support link.
        change.requestFocus();
    }

    /**
     * Returns the first server entry whose normalized url equals the normalized current server and
     * whose name is non-blank; the name is returned untrimmed.
     */
    String serverName() {
        for (int i = 0; i < activity.repo.servers.length(); i += 1) {
            JSONObject server = activity.repo.servers.optJSONObject(i);
            // Catching per entry means an exception from one entry skips only that entry and the
            // loop continues.
            try {
                if (server != null
                        && Rules.normalizeServer(server.optString("url"))
                        .equals(Rules.normalizeServer(activity.repo.server))
                        && !server.optString("name").trim().isEmpty()) {
                    return server.optString("name");
                }
            } catch (Exception ignored) {
            }
        }
        // Fall back to a readable form of the server host
        try {
            String host = URI.create(activity.repo.server).getHost();
            if (host != null) {
                return host.replaceFirst("^www\\.", "").replace('.', ' ').replace('-', ' ').toUpperCase(Locale.ROOT);
            }
        } catch (Exception ignored) {
        }
        // Reached when no entry matched and the server string has no host, is malformed, or makes
        // URI.create throw.
        return activity.repo.m3u.isEmpty() ? "Servidor configurado" : "Lista M3U";
    }

    /**
     * The value view's tag is "account-" plus the icon name, e.g. "account-calendar", so each icon
     * name also serves as a lookup tag and should stay unique per page.
     */
    void row(LinearLayout parent, String icon, String label, String value) {
        LinearLayout row = activity.row();
        row.setPadding(0, ui.px(5), 0, ui.px(5));
        ImageView image = new ImageView(activity);
        image.setImageDrawable(new UltraIcon(icon, ui.px(23), UltraUI.GREEN));
        row.addView(image, new LinearLayout.LayoutParams(ui.px(24), ui.px(24)));
        TextView labelView = ui.text(label, 16, UltraUI.MUTED);
        labelView.setPadding(ui.px(13), 0, 0, 0);
        row.addView(labelView, new LinearLayout.LayoutParams(ui.px(155), -1));
        TextView valueView = ui.text(value, 17, UltraUI.WHITE);
        valueView.setTag("account-" + icon);
        valueView.setMaxLines(2);
        row.addView(valueView, new LinearLayout.LayoutParams(0, -1, 1));
        // Rows have a fixed 47px height, which is why longer values are cut to two lines above.
        parent.addView(row, new LinearLayout.LayoutParams(-1, ui.px(47)));
    }
}
