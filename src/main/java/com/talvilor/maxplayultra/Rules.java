/*
 * Small rules shared by the screens and Repository: text folding for search and keyword checks,
 * adult and anime names, when playback counts as finished, media server addresses and the
 * account check made at login.
 */
package com.talvilor.maxplayultra;

import java.io.IOException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

import org.json.JSONObject;

final class Rules {
    // Matched against folded text, so accented spellings ("eróticos") are covered too.
    private static final Pattern ADULT = Pattern.compile("\\b(xxx|adult\\w*|porn\\w*|erotic\\w*|hentai|playboy)\\b|\\+18\\b|\\b18\\+");
    private static final Pattern ANIME = Pattern.compile("\\b(animes?|otaku)\\b");

    private Rules() { }

    /**
     * Lower case without diacritics; everything else (spaces, digits, "+", apostrophes) is kept and
     * nothing is trimmed, so "Ação  Kids" becomes "acao  kids" and "" stays "".
     */
    static String fold(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }

    // Callers pass raw names, category names and already folded text alike, hence the fold here.
    static boolean adult(String value) { return ADULT.matcher(fold(value)).find(); }

    static boolean anime(String value) { return ANIME.matcher(fold(value)).find(); }

    /**
     * Finished once 95% has played. An unknown or live duration (0 or negative) never completes,
     * so such entries stay in progress.
     */
    static boolean completed(long position, long duration) { return duration > 0 && position * 100 >= duration * 95; }

    /**
     * container_extension may be missing, JSON null or blank; mp4 then stands in so a built URL
     * never ends in a bare dot.
     */
    static String mediaExtension(Object value) {
        // String.valueOf reads a missing value and JSON null alike as "null".
        String text = String.valueOf(value).trim();
        return text.isEmpty() || text.equalsIgnoreCase("null") ? "mp4" : text;
    }

    /**
     * Gives scheme://host[:port][/path] without query or trailing slash, so "/player_api.php" can
     * be appended. http is assumed when the panel omits the scheme. Applying it twice changes
     * nothing, which AccountScreen relies on when it compares two normalized addresses.
     */
    static String normalizeServer(String url) throws IOException {
        String value = url.trim();
        if (!value.matches("(?i)https?://.*")) value = "http://" + value;
        HttpUrl parsed = HttpUrl.parse(value);
        if (parsed == null) throw new IOException("Endereço de servidor inválido.");
        return parsed.newBuilder().query(null).fragment(null).build().toString().replaceAll("/+$", "");
    }

    /**
     * Null when HomeData.status reads the account as active, else the message for its verdict. The
     * first three carry the words HomeData.supportStatus and NetworkErrors.needsSupport look for.
     */
    static String accountError(JSONObject info, long nowSeconds) {
        switch (HomeData.status(info, false, nowSeconds)) {
            case "ASSINATURA ATIVA": return null;
            case "CONTA BLOQUEADA": return "Conta bloqueada. Fale com o suporte para continuar assistindo.";
            case "CONTA DESATIVADA": return "Conta desativada. Fale com o suporte para continuar assistindo.";
            case "ASSINATURA VENCIDA": return "Assinatura vencida. Fale com o suporte para continuar assistindo.";
            default: return "Conta sem acesso ativo no servidor.";
        }
    }
}
