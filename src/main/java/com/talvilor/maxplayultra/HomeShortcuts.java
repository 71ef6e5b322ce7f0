/*
 * Opens the favorites and kids shortcut menus as choice dialogs; each pick builds a catalog
 * screen, sets its filter before showing it, and shows it.
 */
package com.talvilor.maxplayultra;

final class HomeShortcuts {
    static void favorites(MainActivity host) {
        String[] labels = {"Canais", "Filmes", "Séries"};
        UltraDialog.choices(host, "Favoritos", labels, "heart", 0, index -> {
            CatalogScreen screen = index == 0
                    ? new LiveScreen(host)
                    : host.catalog(index == 1 ? "movie" : "series", false);
            screen.selected = "fav";
            screen.show();
        });
    }

    static void kids(MainActivity host) {
        String[] labels = {"Filmes infantis", "Séries infantis", "Canais infantis"};
        UltraDialog.choices(host, "Kids", labels, "tv", 0, index -> {
            // The kids menu lists live channels last, so here index 2 opens them instead of index
            // 0.
            CatalogScreen screen = index == 2
                    ? new LiveScreen(host)
                    : new VodScreen(host, index == 0 ? "movie" : "series", false);
            screen.kids = true;
            screen.show();
        });
    }
}
