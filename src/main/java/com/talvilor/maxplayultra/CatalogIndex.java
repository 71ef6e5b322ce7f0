package com.talvilor.maxplayultra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Lookups over one kind's catalog. source and categories are the very lists it was built from,
 * because Repository.index reuses an index only while both are the same objects. Everything is
 * built in the constructor and never changed, so worker and UI threads can share one index.
 */
final class CatalogIndex {
    final List<Repository.Item> source, all;
    final List<Repository.Category> categories, animeCategories;
    /** Items per category id, in catalog order. Every listed category has an entry, maybe empty. */
    private final Map<String, List<Repository.Item>> byCategory = new HashMap<>();
    private final Map<String, String> names = new HashMap<>();
    /** Folded genre fields plus category names per item; Item has identity equality. */
    private final Map<Repository.Item, String> genres = new HashMap<>();
    private final List<Repository.Item> anime;
    private final Set<Repository.Item> animeItems;

    CatalogIndex(List<Repository.Item> source, List<Repository.Category> categories) {
        this.source = all = source; this.categories = categories;
        List<Repository.Category> animeGroups = new ArrayList<>();
        for (Repository.Category category : categories) {
            names.put(category.id, category.name); byCategory.put(category.id, new ArrayList<>());
            if (Rules.anime(category.name)) animeGroups.add(category);
        }
        animeCategories = Collections.unmodifiableList(animeGroups);
        List<Repository.Item> animeList = new ArrayList<>();
        for (Repository.Item item : source) {
            for (String id : item.categoryIds) byCategory.computeIfAbsent(id, key -> new ArrayList<>()).add(item);
            String text = genreText(item);
            genres.put(item, text);
            // An item is anime when a category name or its own genre says so.
            if (Rules.anime(text)) animeList.add(item);
        }
        anime = Collections.unmodifiableList(animeList); animeItems = new HashSet<>(animeList);
    }

    /** Names of every listed category the item is in, space separated. */
    private String categoryNames(Repository.Item item) {
        StringBuilder text = new StringBuilder();
        for (String id : item.categoryIds) if (names.containsKey(id)) text.append(names.get(id)).append(' ');
        return text.toString().trim();
    }

    private String genreText(Repository.Item item) {
        JSONObject info = item.json.optJSONObject("info");
        return Rules.fold(categoryNames(item) + " " + HomeData.value(item.json, "genre") + " " + HomeData.value(item.json, "genres")
                + " " + HomeData.value(info, "genre") + " " + HomeData.value(info, "genres"));
    }

    /**
     * A category id gives its items; any other id (all, fav, resume, recent) gives everything,
     * since filter() narrows those itself. animeScope keeps only anime items.
     */
    List<Repository.Item> select(String selection, boolean animeScope) {
        List<Repository.Item> picked = byCategory.get(selection);
        if (picked == null) return animeScope ? anime : all;
        if (!animeScope) return Collections.unmodifiableList(picked);
        List<Repository.Item> result = new ArrayList<>();
        for (Repository.Item item : picked) if (animeItems.contains(item)) result.add(item);
        return result;
    }

    /** HomeData's kids rule, judged with the names of every category the item is in. */
    boolean kids(Repository.Item item) { return HomeData.kids(item.json, categoryNames(item)); }

    /** The visible anime category with the most items, or null when none holds any. */
    Repository.Category preferredAnime(Set<String> hidden) {
        Repository.Category best = null;
        for (Repository.Category category : animeCategories)
            if (!hidden.contains(category.id) && !byCategory.get(category.id).isEmpty()
                    && (best == null || byCategory.get(category.id).size() > byCategory.get(best.id).size())) best = category;
        return best;
    }

    /** id is "fusion-genre:" plus a CatalogGenres key; unknown keys match nothing. */
    boolean genre(String id, Repository.Item item) {
        Pattern words = CatalogGenres.WORDS.get(id.substring(id.indexOf(':') + 1));
        String text = genres.get(item);
        return words != null && words.matcher(text != null ? text : genreText(item)).find();
    }
}
