/*
 * Builds one catalog section screen for a content kind and keeps its poster or channel list in
 * step with the chosen category and the search text. show() lays out a search toolbar, a category
 * column, a result list and, for the live kind, a preview panel, then calls filter(). filter() is
 * also run from the query field through activity.watch, from category picks, from resume and after
 * a catalog refresh. filter() scans the repository index on the repo.io executor and posts the
 * results back to the main thread. Each run takes a new revision number, and a result is dropped
 * if its revision is stale, the screen is suspended, or the session has changed.
 */
package com.talvilor.maxplayultra;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Seção de catálogo (ao vivo/filmes/séries) ou tela especializada
 * (anime/kids). Concentra lista, categorias, busca incremental
 * e carregamento assíncrono com revisão.
 */
class CatalogScreen {
    final MainActivity activity;
    final Repository repo;
    final String session;
    final String kind;
    final boolean anime;
    /**
     * When true, categories and items are limited to those that kidsCategory and kidsItem accept.
     */
    boolean kids;

    EditText query;
    TextView count;
    RecyclerView grid;
    RecyclerView categories;
    TextView status;
    MainActivity.ItemAdapter adapter;

    /**
     * Id of the chosen category row. The fixed rows built in showCategories use "all", "fav",
     * "recent" and "resume", and any other value is a repository category id.
     */
    String selected = "all";
    /**
     * Category whose results the adapter last committed; the new category is compared with it to
     * build the second submitList argument.
     */
    String displayedCategory = "";
    /**
     * False between suspend and resume; filter and every posted callback check it, so a hidden
     * screen does no work and touches no views.
     */
    boolean active = true;
    /**
     * Set once the anime shortcut has been applied or the user has picked a category, so the
     * preferred anime category is no longer forced over the selection.
     */
    boolean animeResolved;
    boolean animeUnavailable;
    /**
     * Limits the repository refresh check in filter to the first run on this screen.
     */
    boolean refreshChecked;
    /**
     * Cleared the first time a view takes focus, so only the first layout moves focus.
     */
    boolean initialFocus = true;
    /**
     * Set by a category pick so the next committed result list scrolls back to the top.
     */
    boolean resetPosition;
    boolean recentFirst;
    /**
     * Incremented by each filter and by suspend; a background result is applied only while
     * revision still equals the number it started with.
     */
    int revision;
    /**
     * Last submitted filter task, cancelled with interruption when a newer one starts or the
     * screen is suspended.
     */
    Future<?> pending;
    /**
     * Screen open time, used only for the elapsedMs figure in the catalogReady log.
     */
    final long opened = SystemClock.elapsedRealtime();

    CatalogScreen(MainActivity activity, String kind, boolean anime) {
        this.activity = activity;
        repo = activity.repo;
        this.kind = kind;
        this.anime = anime;
        session = repo.session;
    }

    /**
     * Must run before filter, because filter reads query, count, categories and grid. It also
     * registers suspend and resume as the activity's leave and resume hooks.
     */
    void show() {
        activity.page(kind, true);
        activity.leaveScreen = this::suspend;
        activity.resumeScreen = this::resume;
        String title;
        // Any kind other than live or movie gets the series title.
        if (kind.equals("live")) title = "CANAIS AO VIVO";
        else if (kind.equals("movie")) title = "FILMES";
        else title = "SÉRIES";
        activity.internalHeader(title);
        LinearLayout toolbar = activity.row();
        query = activity.field("Buscar nesta seção", false);
        query.setTextSize(13);
        query.setPadding(activity.dp(10), activity.dp(3), activity.dp(10), activity.dp(3));
        toolbar.addView(query, new LinearLayout.LayoutParams(0, activity.dp(34), 1));
        count = activity.text("", 11, UltraUI.MUTED);
        count.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        toolbar.addView(count, new LinearLayout.LayoutParams(activity.dp(126), activity.dp(34)));
        activity.body.addView(toolbar, new LinearLayout.LayoutParams(-1, activity.dp(40)));
        LinearLayout browser = activity.row();
        browser.setGravity(Gravity.TOP);
        activity.body.addView(browser, new LinearLayout.LayoutParams(-1, 0, 1));
        categories = new RecyclerView(activity);
        categories.setTag("catalog-categories");
        // Generated ids are needed for the focus links set at the end of show.
        categories.setId(View.generateViewId());
        categories.setLayoutManager(new LinearLayoutManager(activity));
        categories.setItemAnimator(null);
        browser.addView(categories, new LinearLayout.LayoutParams(activity.dp(142), -1));
        FrameLayout gridHost = new FrameLayout(activity);
        // The live list takes weight 1.12 against the preview panel's 1.6; other kinds use weight
        // 1 and have no panel beside the list.
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                0, -1, kind.equals("live") ? 1.12f : 1f);
        gp.leftMargin = activity.dp(6);
        browser.addView(gridHost, gp);
        grid = new RecyclerView(activity);
        grid.setTag("catalog-grid");
        grid.setId(View.generateViewId());
        grid.setItemAnimator(null);
        grid.setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(2));
        grid.setClipToPadding(true);
        // Live channels are shown one per row. Other kinds start as a six-column grid, and the
        // layout listener resets the span count.
        grid.setLayoutManager(kind.equals("live") ? new LinearLayoutManager(activity)
                : new GridLayoutManager(activity, 6));
        gridHost.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        status = activity.text("Carregando catálogo...", 14, UltraUI.MUTED);
        status.setGravity(Gravity.CENTER);
        status.setPadding(activity.dp(18), activity.dp(12), activity.dp(18), activity.dp(12));
        gridHost.addView(status, new FrameLayout.LayoutParams(-1, -1));
        // Clicking a live channel that is already playing toggles full screen. Any other channel
        // replaces the play queue with the whole live catalog, plays in the preview host from its
        // saved position and shows its EPG. Items of other kinds open the detail screen.
        adapter = activity.new ItemAdapter(kind.equals("live"), item -> activity.protect(item,
                () -> {
            if (kind.equals("live")) {
                if (activity.playing != null && activity.playing.id.equals(item.id)
                        && activity.player != null) activity.toggleFull();
                else {
                    activity.queue = repo.catalogs.getOrDefault(kind, Collections.emptyList());
                    activity.play(item, activity.previewHost, false,
                            repo.db.position(repo.session, item));
                    activity.showEpg(item, false);
                }
            } else activity.detail(item);
        }));
        grid.setAdapter(adapter);
        if (kind.equals("live")) {
            livePreview(browser);
            grid.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                // Splits the inner height into whole rows of at least 58 dp and gives each row an
                // equal share, minus 3 dp of margin per side. E.g. at density 1 with h = 610:
                // visible = 10, liveHeight = 61 - 6 = 55, and the 10 px remainder goes into the
                // bottom padding. It returns early on zero or unchanged height, so the padding
                // change cannot retrigger it endlessly.
                int h = b - t - grid.getPaddingTop() - grid.getPaddingBottom();
                if (h <= 0 || (b - t) == (ob - ot)) return;
                int visible = Math.max(1, h / activity.dp(58));
                adapter.liveHeight = h / visible - activity.dp(3) * 2;
                grid.setPadding(activity.dp(2), activity.dp(2), activity.dp(2),
                        activity.dp(2) + h % visible); // alinha a última linha até a borda
                // Rows that are already bound keep their old size, so each attached holder is
                // resized here and a fresh layout pass is queued.
                for (int child = 0; child < grid.getChildCount(); child++) {
                    RecyclerView.ViewHolder holder =
                            grid.getChildViewHolder(grid.getChildAt(child));
                    adapter.bindSize((MainActivity.ItemHolder) holder, false);
                }
                grid.post(grid::requestLayout);
            });
        } else grid.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Only a real size change recomputes the grid.
            if (r - l == or - ol && b - t == ob - ot) return;
            int width = r - l - grid.getPaddingLeft() - grid.getPaddingRight();
            int height = b - t - grid.getPaddingTop() - grid.getPaddingBottom();
            if (width <= 0 || height <= 0) return;
            // Uses columns of about 105 dp, clamped to 5..9, and at least two rows of about 205
            // dp. E.g. at density 1 with a 1000×500 inner area: 1000/105 = 9 columns, itemW = 111
            // and rows = 2, so each poster is 105×244 after the 3 dp margins.
            int columns = Math.max(5, Math.min(9, width / activity.dp(105)));
            ((GridLayoutManager) grid.getLayoutManager()).setSpanCount(columns);
            int itemW = width / columns;
            int rows = Math.max(2, height / activity.dp(205));
            adapter.size(itemW - activity.dp(3) * 2, height / rows - activity.dp(3) * 2);
        });
        grid.addOnChildAttachStateChangeListener(
                new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View child) {
                // Focus is requested on a post, after layout, and only if the screen is still
                // active and no earlier request has already taken it.
                if (initialFocus) grid.post(() -> {
                    if (active && initialFocus) {
                        initialFocus = false;
                        child.requestFocus();
                    }
                });
            }
            @Override public void onChildViewDetachedFromWindow(View child) {}
        });
        // The category adapter must exist before filter runs, because the anime shortcut selects
        // and scrolls to a row in it.
        showCategories();
        activity.watch(query, this::filter);
        // Links the categories and results to each other with left and right, and the search field
        // down into the results, for key navigation.
        categories.setNextFocusRightId(grid.getId());
        grid.setNextFocusLeftId(categories.getId());
        query.setNextFocusDownId(grid.getId());
        filter();
    }

    /**
     * Builds the side panel for live channels. Its preview host, status text and EPG progress bar
     * are stored on the activity, and the click handler passes previewHost to play.
     */
    void livePreview(LinearLayout browser) {
        LinearLayout side = activity.column();
        side.setPadding(activity.dp(12), activity.dp(2), 0, 0);
        browser.addView(side, new LinearLayout.LayoutParams(0, -1, 1.6f));
        activity.previewHost = new FrameLayout(activity);
        activity.previewHost.setTag("live-preview");
        activity.previewHost.setBackground(UltraUI.box(0xe00e090a, 0xff573035, activity.dp(8)));
        side.addView(activity.previewHost, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.playerStatus = activity.text(
                "Selecione um canal para iniciar\nOK novamente para tela cheia", 12, UltraUI.MUTED);
        activity.playerStatus.setPadding(0, activity.dp(8), 0, activity.dp(4));
        activity.playerStatus.setMaxLines(4);
        activity.playerStatus.setEllipsize(TextUtils.TruncateAt.END);
        side.addView(activity.playerStatus, new LinearLayout.LayoutParams(-1, activity.dp(77)));
        activity.epgProgress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        // EPG progress uses a 0..1000 scale and starts hidden.
        activity.epgProgress.setMax(1000);
        activity.epgProgress.setVisibility(View.GONE);
        side.addView(activity.epgProgress, new LinearLayout.LayoutParams(-1, activity.dp(3)));
        LinearLayout actions = activity.row();
        side.addView(actions, new LinearLayout.LayoutParams(-1, activity.dp(36)));
        // labels and actionsRun are paired by index: full screen, favourite toggle, EPG for the
        // playing channel and audio track choice. The favourite and EPG actions do nothing when no
        // channel is playing.
        String[] labels = {"Tela cheia", "★", "EPG", "Áudio"};
        Runnable[] actionsRun = {activity::toggleFull, () -> {
            if (activity.playing != null) {
                repo.db.toggleFavorite(repo.session, activity.playing);
                activity.message(repo.db.favorite(repo.session, activity.playing)
                        ? "Adicionado aos favoritos" : "Removido dos favoritos");
            }
        }, () -> {
            if (activity.playing != null) activity.showEpg(activity.playing, true);
        }, () -> activity.tracks(C.TRACK_TYPE_AUDIO)};
        for (int index = 0; index < labels.length; index++) {
            Button button = activity.compactButton(labels[index], actionsRun[index]);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    0, activity.dp(32), index == 0 ? 1.5f : 1f);
            bp.setMargins(activity.dp(2), 0, activity.dp(2), 0);
            actions.addView(button, bp);
        }
    }

    /**
     * Rebuilds the category column from three fixed rows plus this kind's repository categories,
     * keeping only kids-suitable ones when kids is set. Live screens get a Recent row; other kinds
     * get a continue-watching row whose id is "resume".
     */
    void showCategories() {
        List<Repository.Category> rows = new ArrayList<>();
        rows.add(new Repository.Category("all", "Todos"));
        rows.add(new Repository.Category("fav", "★ Favoritos"));
        rows.add(new Repository.Category(kind.equals("live") ? "recent" : "resume",
                kind.equals("live") ? "Recentes" : "Continuar assistindo"));
        for (Repository.Category category : repo.categories.getOrDefault(kind, Collections.emptyList()))
            if (!kids || kidsCategory(category)) rows.add(category);
        MainActivity.CategoryAdapter categoryAdapter = activity.new CategoryAdapter(rows, item -> {
            // A pick marks the anime shortcut as resolved, so the user's choice is not replaced,
            // and asks for a scroll to the top once the results arrive.
            Runnable change = () -> {
                animeResolved = true;
                animeUnavailable = false;
                selected = item.id;
                resetPosition = true;
                count.setText("Carregando...");
                ((MainActivity.CategoryAdapter) categories.getAdapter()).select(item.id);
                filter();
            };
            // Categories whose names Rules.adult flags are passed to activity.pin instead of being
            // applied at once.
            if (Rules.adult(item.name)) activity.pin(change);
            else change.run();
        });
        // Keeps the current highlight when the column is rebuilt after a refresh.
        categoryAdapter.selected = selected;
        categories.setAdapter(categoryAdapter);
    }

    /**
     * A hidden category never counts. Otherwise a category qualifies by its own name, or when any
     * item of this kind in it passes the kids check with that category name. That item scan walks
     * the whole catalog for each category that fails the name test.
     */
    boolean kidsCategory(Repository.Category category) {
        if (repo.prefs.getStringSet("hidden_" + kind, Collections.emptySet()).contains(category.id))
            return false;
        if (HomeData.kids(category.name)) return true;
        List<Repository.Item> source = repo.catalogs.getOrDefault(kind, Collections.emptyList());
        for (Repository.Item item : source)
            if (item.categoryIds.contains(category.id)
                    && HomeData.kids(item.json, category.name)) return true;
        return false;
    }

    /**
     * An item in any category listed under adult_categories is rejected before the index's kids
     * check runs.
     */
    boolean kidsItem(Repository.Item item) {
        if (!Collections.disjoint(item.categoryIds, repo.prefs
                .getStringSet("adult_categories", Collections.emptySet()))) return false;
        return repo.index(kind).kids(item);
    }

    /**
     * These defaults are read by filter: no anime scope for index.select, the anime shortcut
     * allowed, the selection id passed through unchanged and every item accepted.
     */
    boolean animeScope() { return false; }

    boolean animeShortcut() { return true; }

    String emptyMessage(boolean unavailable) {
        if (kids) return "Nenhum conteúdo infantil disponível para este filtro.";
        if (unavailable) return "Nenhuma categoria de animes encontrada.";
        return "Nenhum conteúdo disponível para este filtro.";
    }

    String selectionSource(String selected) { return selected; }

    boolean acceptsFilter(Repository.Item item, String selected) { return true; }

    /**
     * The category, the folded query and a copy of the hidden category set are captured on the
     * main thread, so the background scan never reads the views for them.
     */
    void filter() {
        // Does nothing while suspended; resume calls it again.
        if (!active) return;
        final int version = ++revision;
        // cancel(true) interrupts the older scan, which polls the interrupt flag; its results
        // would also fail the revision check.
        if (pending != null) pending.cancel(true);
        final long started = SystemClock.elapsedRealtime();
        final String chosen = selected;
        final String term = Rules.fold(query.getText().toString());
        final Set<String> hidden = new HashSet<>(repo.prefs
                .getStringSet("hidden_" + kind, Collections.emptySet()));
        pending = repo.io.submit(() -> {
            try {
                long loadStarted = SystemClock.elapsedRealtime();
                CatalogIndex index = repo.index(kind);
                // The shortcut applies only until animeResolved is set. It swaps the chosen
                // category for the index's preferred anime category, and when there is none the
                // list is forced empty and marked unavailable.
                boolean preferAnime = anime && animeShortcut() && !animeResolved;
                Repository.Category chosenAnime = preferAnime
                        ? index.preferredAnime(hidden) : null;
                String actual = chosenAnime == null ? chosen : chosenAnime.id;
                boolean unavailable = preferAnime ? chosenAnime == null : animeUnavailable;
                if (preferAnime)
                    Log.i("MaxPlayCatalog", "Anime shortcut category="
                            + (chosenAnime == null ? "none"
                            : chosenAnime.id + " name=" + chosenAnime.name));
                // progress keeps the first history entry seen per key, and its position becomes
                // the poster's saved position. Series history is read as episodes and keyed by
                // series_id, so each series maps to a single episode entry.
                Map<String, Repository.Item> progress = new HashMap<>();
                List<Repository.Item> saved = repo.db.history(session,
                        kind.equals("series") ? "episode" : kind, false);
                Set<String> known = new HashSet<>();
                for (Repository.Item old : saved) {
                    String key = kind.equals("series")
                            ? old.json.optString("series_id") : old.id;
                    if (!progress.containsKey(key)) progress.put(key, old);
                    // known feeds the Recent and continue rows: it holds every history key, except
                    // that for "resume" only entries with a position above zero that
                    // Rules.completed does not count as finished.
                    boolean includeRecent = !actual.equals("resume")
                            || (old.position > 0 && !Rules.completed(old.position, old.duration));
                    if (includeRecent) known.add(key);
                }
                Set<String> favorites = actual.equals("fav")
                        ? repo.db.favoriteIds(session, kind) : Collections.emptySet();
                List<MainActivity.PosterRow> results = new ArrayList<>();
                int checked = 0;
                for (Repository.Item item :
                        unavailable ? Collections.<Repository.Item>emptyList()
                                : index.select(selectionSource(actual), animeScope())) {
                    // Checks for interruption on items 1, 257, 513 and so on, once every 256
                    // items, and quits without posting anything.
                    if ((checked++ & 255) == 0 && Thread.currentThread().isInterrupted()) return;
                    // Items in any hidden category are skipped, even on the fav, recent and resume
                    // rows.
                    if (!Collections.disjoint(item.categoryIds, hidden)) continue;
                    // An item is kept only if its search text contains the folded term and it
                    // passes the kids and acceptsFilter checks. On the fav, recent and resume rows
                    // its id must also be in the matching set.
                    if (item.searchText.contains(term)
                            && (!kids || kidsItem(item))
                            && acceptsFilter(item, actual)
                            && (!actual.equals("fav") || favorites.contains(item.id))
                            && ((!actual.equals("recent") && !actual.equals("resume"))
                            || known.contains(item.id))) {
                        Repository.Item old = progress.get(item.id);
                        results.add(new MainActivity.PosterRow(item,
                                old == null ? 0 : old.position));
                    }
                }
                // This sort tests chosen, the user's row, not the shortcut's category. "launches"
                // orders by release year, newest first, so unknown years (0) come last.
                if (chosen.equals("launches")) results.sort(Comparator
                        .comparingInt((MainActivity.PosterRow row) ->
                                releaseYear(row.item)).reversed());
                // recentFirst sorts last, so it decides the final order. List.sort is stable, so
                // items with equal added values keep their previous order.
                if (recentFirst) results.sort(Comparator.comparingLong(
                        (MainActivity.PosterRow row) ->
                                HomeScreen.added(row.item)).reversed());
                final String empty = emptyMessage(unavailable);
                Log.i("MaxPlayCatalog", "Filter kind=" + kind
                        + " anime=" + (anime) + " workerMs="
                        + (SystemClock.elapsedRealtime() - loadStarted)
                        + " items=" + results.size()
                        + " compatibleCategories=" + index.animeCategories.size());
                // The view update is dropped if the screen was suspended, a newer filter started,
                // or the repository session changed after this screen opened.
                activity.main.post(() -> {
                    if (!active || revision != version
                            || !session.equals(repo.session)) return;
                    // Only the shortcut's result commits its category to the screen state and
                    // scrolls the category column to that row.
                    if (preferAnime) {
                        animeResolved = true;
                        animeUnavailable = unavailable;
                        selected = actual;
                        MainActivity.CategoryAdapter categoryAdapter =
                                (MainActivity.CategoryAdapter) categories.getAdapter();
                        categoryAdapter.select(actual);
                        for (int position = 0;
                             position < categoryAdapter.items.size(); position++) {
                            if (categoryAdapter.items.get(position).id.equals(actual)) {
                                ((LinearLayoutManager) categories.getLayoutManager())
                                        .scrollToPositionWithOffset(position, 0);
                                break;
                            }
                        }
                    }
                    // Count, scroll reset, empty status and focus are applied in the commit
                    // callback, after the list is in place. The revision is checked again because
                    // another filter may have started before the commit.
                    adapter.submitList(results, () -> {
                        if (!active || revision != version) return;
                        displayedCategory = actual;
                        grid.setContentDescription("catalog:" + actual);
                        count.setText(kind.equals("live")
                                ? "Canais (" + results.size() + ")"
                                : results.size() + " conteúdos");
                        if (resetPosition) {
                            grid.stopScroll();
                            ((LinearLayoutManager) grid.getLayoutManager())
                                    .scrollToPositionWithOffset(0, 0);
                            resetPosition = false;
                        }
                        status.setText(empty);
                        // The status view covers the grid and is shown only for an empty result,
                        // with the message chosen by emptyMessage.
                        status.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
                        grid.post(() -> {
                            // First-time focus goes to the first result, or to the category column
                            // when there are no results.
                            if (initialFocus) {
                                View first = (results.isEmpty()
                                        ? categories : grid).getChildAt(0);
                                if (first != null) {
                                    initialFocus = false;
                                    first.requestFocus();
                                }
                            }
                            Log.i("MaxPlayPerf", "catalogReady kind=" + kind
                                    + " anime=" + (anime) + " category=" + actual
                                    + " filterMs="
                                    + (SystemClock.elapsedRealtime() - started)
                                    + " elapsedMs="
                                    + (SystemClock.elapsedRealtime() - opened));
                        });
                    },
                            !actual.equals(displayedCategory));
                });
                // Runs on the worker after the update is queued, and only on the first filter.
                // When refreshKind returns true, the category column and results are rebuilt on
                // the main thread, and an unavailable anime shortcut is reset so it is tried
                // again.
                if (!refreshChecked) {
                    refreshChecked = true;
                    if (repo.refreshKind(kind)) activity.main.post(() -> {
                        if (active && revision == version) {
                            if (animeUnavailable) animeResolved = false;
                            showCategories();
                            filter();
                        }
                    });
                }
            } catch (Exception e) {
                // An interrupt from cancel can end in an exception, and that case stops quietly.
                if (Thread.currentThread().isInterrupted()) return;
                Log.w("MaxPlayCatalog", "Load failed: " + e.getClass().getSimpleName());
                activity.main.post(() -> {
                    // The error text replaces the status only if this run is still current.
                    if (active && revision == version) {
                        status.setText("Não foi possível carregar. Volte e tente novamente.");
                        status.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    int releaseYear(Repository.Item item) {
        // Tries year, then releaseDate, then releasedate, skipping empty ones. When none holds a
        // value, the name is searched instead.
        String date = HomeScreen.first(item.json, "year", "releaseDate", "releasedate");
        // Takes the first four-digit run starting with 19 or 20. E.g. "2019-05-03" gives 2019 and
        // a name like "Title (1998)" gives 1998; with no match the result is 0.
        Matcher match = Pattern.compile("(?:19|20)\\d{2}")
                .matcher(date.isEmpty() ? item.name : date);
        return match.find() ? Integer.parseInt(match.group()) : 0;
    }

    /**
     * Bumping revision invalidates the running scan and every callback already posted, and active
     * = false makes filter a no-op until resume.
     */
    void suspend() {
        adapter.suspendImages();
        active = false;
        revision++;
        if (pending != null) pending.cancel(true);
    }

    /**
     * Reruns filter so the results reflect changes made while the screen was hidden.
     */
    void resume() {
        active = true;
        adapter.resumeImages();
        filter();
    }
}
