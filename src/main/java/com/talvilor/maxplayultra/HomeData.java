/*
 * Reads catalog and account fields from loosely typed JSON and turns them into display labels and
 * kids-content decisions. value is the shared reader: it trims and turns the literal text "null"
 * into empty, so missing, blank and "null" fields are handled alike. status gives a Portuguese
 * account label from the credential's status text and exp_date, and supportStatus lets an
 * authorization message override it. kids sorts an item using its category, metadata text, genre
 * ids and known title patterns, and adult signals rule it out first.
 */
package com.talvilor.maxplayultra;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeData {
    /**
     * Used with matches, so the leading and trailing .* let the word sit anywhere, while \b needs
     * a whole word: "kids" matches but "kidsplus" does not.
     */
    private static final Pattern KIDS_WORDS =
            Pattern.compile(
                    ".*\\b(kids|infantil|infantis|criancas|children|desenhos)\\b.*"
            );
    /**
     * \w* after each stem accepts longer words, so "familia" and "cartoons" both match.
     */
    private static final Pattern FAMILY_WORDS =
            Pattern.compile(
                    ".*\\b(famil|family|fam[ií]lia|children|crianc|kids|infantil|cartoon|"
                    + "desenho|disney|nickelodeon|preschool|junior)\\w*.*"
            );
    /**
     * Used with find, so a title match anywhere in the text is enough.
     */
    private static final Pattern KIDS_TITLES =
            Pattern.compile(
                    "\\b(disney junior|nickelodeon|nick jr|cartoon network|discovery kids|baby tv|preschool|pre school|peppa|"
                    + "patrulha canina|paw patrol|galinha pintadinha|mundo bita|bob esponja|sponge bob|spongebob|"
                    + "dora|mickey|turma da monica|cocomelon|pocoyo|tom e jerry|tom and jerry)\\b"
            );

    static String value(JSONObject item, String key) {
        String raw = item == null ? "" : item.optString(key, "").trim();
        return raw.equalsIgnoreCase("null") ? "" : raw;
    }

    static String expiry(JSONObject credential) {
        // exp_date is read as seconds and multiplied by 1000 for Date; a missing value or 0 gives
        // "Não informado".
        long timestamp = credential.optLong("exp_date", 0);
        return timestamp > 0
            ? new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("pt", "BR"))
                .format(new Date(timestamp * 1000L))
            : "Não informado";
    }

    /**
     * The checks run in order, so blocked beats disabled and disabled beats expired: "banned" with
     * a past exp_date gives "CONTA BLOQUEADA". now must use the same unit as exp_date. Only a
     * status of exactly "active" gives the active label.
     */
    static String status(JSONObject credential, boolean m3u, long now) {
        if (m3u) {
            return "LISTA M3U";
        }
        String status = Rules.fold(value(credential, "status"));
        long expiry = credential.optLong("exp_date", 0);
        if (status.contains("ban") || status.contains("block")) {
            return "CONTA BLOQUEADA";
        }
        if (status.contains("disabl")) {
            return "CONTA DESATIVADA";
        }
        if (status.contains("expir") || (expiry > 0 && expiry <= now)) {
            return "ASSINATURA VENCIDA";
        }
        return status.equals("active") ? "ASSINATURA ATIVA" : "STATUS NÃO INFORMADO";
    }

    /**
     * An authorization message can only push the result toward one of the three negative labels.
     * If it has none of them, an active, M3U or unknown local result becomes "ACESSO NÃO
     * VALIDADO", while a negative local result stays as it is.
     */
    static String supportStatus(JSONObject credential, boolean m3u, long now, String authorization) {
        String local = status(credential, m3u, now);
        if (authorization == null || authorization.isEmpty()) {
            return local;
        }
        String folded = Rules.fold(authorization);
        if (folded.contains("conta bloqueada")) {
            return "CONTA BLOQUEADA";
        }
        if (folded.contains("conta desativada")) {
            return "CONTA DESATIVADA";
        }
        if (folded.contains("assinatura vencida")) {
            return "ASSINATURA VENCIDA";
        }
        if (local.equals("ASSINATURA ATIVA") || local.equals("LISTA M3U")
                || local.equals("STATUS NÃO INFORMADO")) {
            return "ACESSO NÃO VALIDADO";
        }
        return local;
    }

    static boolean kids(String categoryName) {
        String category = Rules.fold(categoryName);
        return KIDS_WORDS.matcher(category).matches();
    }

    static boolean kids(JSONObject item, String categoryName) {
        if (item == null) {
            return kids(categoryName);
        }
        String itemText = Rules.fold(categoryName + " "
                + value(item, "name") + " " + value(item, "title") + " "
                + value(item, "genre") + " " + value(item, "genres") + " "
                + value(item, "plot") + " " + value(item, "description") + " "
                + value(item, "overview") + " " + value(item, "cast"));
        // Adult signals are checked first on the broad text, including plot, description and cast,
        // so they rule an item out even if its genre ids look like kids content.
        if (Rules.adult(itemText) || item.optBoolean("adult", false)) {
            return false;
        }
        JSONObject info = item.optJSONObject("info");
        if (info != null) {
            String infoText = value(info, "name")
                    + " " + value(info, "genre") + " " + value(info, "plot");
            if (Rules.adult(infoText) || info.optBoolean("adult", false)) {
                return false;
            }
        }
        String identity = Rules.fold(categoryName + " "
                + value(item, "name") + " " + value(item, "title") + " "
                + value(item, "genre") + " " + value(item, "genres") + " "
                + (info == null ? "" : value(info, "genre")
                + " " + value(info, "genres")));
        // classification leaves out names and titles, so a kids word that appears only in a title
        // doesn't pass the first test; titles are checked later against KIDS_TITLES.
        String classification = Rules.fold(categoryName + " "
                + value(item, "genre") + " " + value(item, "genres") + " "
                + (info == null ? "" : value(info, "genre")
                + " " + value(info, "genres")));
        if (kids(classification)
                || hasGenreId(item, "10762")
                || (info != null && hasGenreId(info, "10762"))) {
            return true;
        }
        // Genre id 10751 alone isn't enough: the identity text must also contain a family or kids
        // word, such as a genre of "family".
        if (hasGenreId(item, "10751") || (info != null && hasGenreId(info, "10751"))) {
            return FAMILY_WORDS.matcher(identity).matches();
        }
        return KIDS_TITLES.matcher(identity).find();
    }

    private static boolean hasGenreId(JSONObject metadata, String genreId) {
        // Array entries are compared as exact strings, and numeric ids convert through optString;
        // after that, a plain substring test on the genres text accepts forms such as "16,10762".
        Object genreIds = metadata.opt("genre_ids");
        if (genreIds instanceof JSONArray) {
            JSONArray values = (JSONArray) genreIds;
            for (int index = 0; index < values.length(); index++) {
                if (genreId.equals(values.optString(index))) {
                    return true;
                }
            }
        }
        return value(metadata, "genres").contains(genreId);
    }

    static String backdrop(JSONObject metadata) {
        Object direct = metadata.opt("backdrop_path");
        if (direct instanceof JSONArray) {
            return ((JSONArray) direct).optString(0, "");
        }
        String value = value(metadata, "backdrop_path");
        return value.startsWith("http://") || value.startsWith("https://") ? value : "";
    }

    static String plot(JSONObject metadata) {
        // Returns the first non-empty field in this key order, then falls back to the nested info
        // object; the recursion ends at the first level without info.
        for (String key : new String[]{"plot", "description", "overview", "synopsis"}) {
            String value = value(metadata, key);
            if (!value.isEmpty()) {
                return value;
            }
        }
        JSONObject nested = metadata.optJSONObject("info");
        return nested == null ? "" : plot(nested);
    }
}
