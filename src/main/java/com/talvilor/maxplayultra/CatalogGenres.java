package com.talvilor.maxplayultra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Synthetic genre chips for the catalog rails. A key doubles as the chip's icon name, so keys are
 * folded lowercase words: IllustratedCatalogStyle.Icon draws infantis, aventuras, romance,
 * animais, fantasia, comedia, acao and misterio. CatalogIndex.genre matches items by WORDS.
 */
final class CatalogGenres {
    /**
     * key, label, folded whole words that mark the genre, and the sets holding it (k kids, g
     * general). Table order is chip order.
     */
    private static final String[][] TABLE = {
        {"infantis", "Infantis", "infantil|infantis|kids|criancas?|children|desenhos?|cartoons?|animacao|animation|familia|family", "k"},
        {"animais", "Animais", "animal|animais|animals|bichos|pets?", "k"},
        {"acao", "Ação", "acao|action", "kg"},
        {"aventuras", "Aventura", "aventuras?|adventure", "kg"},
        {"comedia", "Comédia", "comedias?|comedy|humor", "kg"},
        {"fantasia", "Fantasia", "fantasia|fantasy", "kg"},
        {"misterio", "Mistério", "misterio|mystery", "kg"},
        {"romance", "Romance", "romances?|romantic[oa]|romantic", "kg"},
        {"drama", "Drama", "dramas?", "g"},
        {"terror", "Terror", "terror|horror", "g"},
        {"suspense", "Suspense", "suspense|thriller", "g"},
        {"ficcao", "Ficção científica", "ficcao|sci.?fi|science fiction", "g"},
        {"crime", "Crime", "crimes?|policial", "g"},
        {"animacao", "Animação", "animacao|animation", "g"},
        {"documentario", "Documentário", "documentarios?|documentary", "g"},
        {"familia", "Família", "familia|family", "g"},
        {"guerra", "Guerra", "guerra|war", "g"},
        {"faroeste", "Faroeste", "faroeste|western", "g"}};
    static final Map<String, Pattern> WORDS = new HashMap<>();
    static { for (String[] genre : TABLE) WORDS.put(genre[0], Pattern.compile("\\b(?:" + genre[2] + ")\\b")); }

    /** {key, label} pairs of the kids set or the general set. */
    static List<String[]> choices(boolean kids) {
        List<String[]> result = new ArrayList<>();
        for (String[] genre : TABLE) if (genre[3].contains(kids ? "k" : "g")) result.add(new String[]{genre[0], genre[1]});
        return result;
    }
}
