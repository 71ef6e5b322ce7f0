/*
 * Builds a catalog page for one content kind into the activity body: a header row, a search field,
 * and a vertical category rail beside a poster grid with a status overlay. show assigns the
 * inherited fields (query, categories, grid, status, count, adapter), wires the layout, attach,
 * focus and text listeners, fills the rail through showCategories, and finally runs filter once.
 * The overrides add rail-only entries ("launches" and "fusion-genre:" ids). selectionSource maps
 * these back to "all", and acceptsFilter narrows items by genre.
 */
package com.talvilor.maxplayultra;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Catalog screen: search field above a category rail beside a poster grid.
final class MaxProVodScreen extends VodScreen {
    MaxProVodScreen(MainActivity activity, String kind) {
        super(activity, kind, false);
    }

    @Override
    void show() {
        // Hands the activity method references, so it can call suspend when leaving this screen
        // and resume when returning to it.
        activity.page(kind, true);
        activity.leaveScreen = this::suspend;
        activity.resumeScreen = this::resume;
        activity.body.setPadding(ui.px(22), ui.px(12), ui.px(22), ui.px(14));
        MaxProCatalogStyle.Background background = new MaxProCatalogStyle.Background(activity);
        // The index min(1, childCount) puts the backdrop at 0 on an empty root and at 1 otherwise.
        // It then draws above the existing first child and behind every later one.
        activity.root.addView(background, Math.min(1, activity.root.getChildCount()),
            new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = activity.row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(new MaxProCatalogStyle.Brand(activity),
            new LinearLayout.LayoutParams(ui.px(190), ui.px(68)));
        View divider = new View(activity);
        divider.setBackgroundColor(0xffd72732);
        top.addView(divider, new LinearLayout.LayoutParams(ui.px(1), ui.px(44)));
        // The kids flag wins regardless of kind. Otherwise "movie" gives FILMES, and any other
        // kind gives SÉRIES.
        TextView title = ui.text(kids ? "CRIANÇAS" : kind.equals("movie") ? "FILMES" : "SÉRIES", 34,
            MaxProCatalogStyle.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(ui.px(24), 0, 0, 0);
        top.addView(title, new LinearLayout.LayoutParams(0, ui.px(68), 1));
        Button home = ui.button("Início", "home", () -> activity.home(false));
        Button back = ui.button("Voltar", "back", activity::onBackPressed);
        home.setTag("catalog-home");
        back.setTag("catalog-back");
        LinearLayout.LayoutParams homeParams = new LinearLayout.LayoutParams(ui.px(122), ui.px(46));
        homeParams.setMargins(ui.px(8), 0, 0, 0);
        top.addView(home, homeParams);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(ui.px(122), ui.px(46));
        backParams.setMargins(ui.px(8), 0, 0, 0);
        top.addView(back, backParams);
        activity.body.addView(top, new LinearLayout.LayoutParams(-1, ui.px(72)));

        query = activity.field(kind.equals("movie") ? "Buscar filmes, atores, diretores..."
            : "Buscar séries, atores, diretores...", false);
        query.setTag("catalog-search");
        // The size is set in plain pixels, so the system font scale does not apply to it.
        query.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ui.px(18));
        query.setPadding(ui.px(22), 0, ui.px(22), 0);
        query.setCompoundDrawables(new TvStyle.Icon("search", ui.px(24)), null, null, null);
        query.setCompoundDrawablePadding(ui.px(18));
        query.setBackground(new MaxProCatalogStyle.Surface(ui.px(18)));
        LinearLayout.LayoutParams queryParams = new LinearLayout.LayoutParams(-1, ui.px(58));
        queryParams.topMargin = ui.px(10);
        activity.body.addView(query, queryParams);

        LinearLayout content = activity.row();
        content.setGravity(Gravity.TOP);
        // Zero height with weight 1 lets the content row take all the vertical space left after
        // the header and the search field.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, 0, 1);
        contentParams.topMargin = ui.px(14);
        activity.body.addView(content, contentParams);

        categories = new CategoryRail(activity);
        categories.setTag("catalog-categories");
        categories.setId(View.generateViewId());
        categories.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        categories.setItemAnimator(null);
        categories.setPadding(0, ui.px(2), ui.px(4), ui.px(2));
        content.addView(categories, new LinearLayout.LayoutParams(ui.px(268), -1));

        // A frame holding both the grid and the status text, so the message covers the grid's
        // area.
        FrameLayout cover = new FrameLayout(activity);
        content.addView(cover, new LinearLayout.LayoutParams(0, -1, 1));
        grid = new RecyclerView(activity);
        grid.setTag("catalog-grid");
        grid.setId(View.generateViewId());
        grid.setItemAnimator(null);
        grid.setPadding(ui.px(2), ui.px(2), ui.px(2), ui.px(2));
        // Six columns is only a starting value; the layout listener replaces it once the grid has
        // a real width.
        grid.setLayoutManager(new GridLayoutManager(activity, 6));
        cover.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        status = ui.text("Carregando catálogo...", 16, MaxProCatalogStyle.MUTED);
        status.setGravity(Gravity.CENTER);
        status.setPadding(ui.px(20), ui.px(12), ui.px(20), ui.px(12));
        cover.addView(status, new FrameLayout.LayoutParams(-1, -1));
        count = ui.text("", 12, MaxProCatalogStyle.MUTED);
        count.setGravity(Gravity.RIGHT);

        adapter = new Posters();
        grid.setAdapter(adapter);
        grid.addOnLayoutChangeListener((view, left, top2, right, bottom, oldLeft, oldTop, oldRight,
                                        oldBottom) -> {
            // Sizing pass. If ui.px returned its argument, a 1000×600 inner area gives span min(6,
            // 1000/150=6)=6 and rows max(2, 600/208=2)=2. Posters are then sized (1000/6-10,
            // 600/2-10) = (156, 290). A 500px width gives 500/150=3, which is raised to 4.
            int width = right - left - grid.getPaddingLeft() - grid.getPaddingRight();
            int height = bottom - top2 - grid.getPaddingTop() - grid.getPaddingBottom();
            // Skips passes before the grid has a size; these would produce zero or negative poster
            // sizes.
            if (width <= 0 || height <= 0) return;
            int span = Math.max(4, Math.min(6, width / ui.px(150)));
            ((GridLayoutManager) grid.getLayoutManager()).setSpanCount(span);
            int rows = Math.max(2, height / ui.px(208));
            adapter.size(width / span - ui.px(10), height / rows - ui.px(10));
        });
        grid.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override public void onChildViewAttachedToWindow(View child) {
                // While initialFocus is set, the first attached poster takes focus. The flags are
                // checked again inside the post because the screen may have become inactive by
                // then, or another child may have claimed the flag first. Clearing it there limits
                // this to one focus request per set.
                if (!initialFocus) return;
                grid.post(() -> {
                    if (!active || !initialFocus) return;
                    initialFocus = false;
                    child.requestFocus();
                });
            }

            @Override public void onChildViewDetachedFromWindow(View child) {
            }
        });
        showCategories();
        // D-pad links: down from search goes to the rail, up from the rail to search, right from
        // the rail to the grid, and left from the grid back to the rail.
        query.setNextFocusDownId(categories.getId());
        categories.setNextFocusUpId(query.getId());
        categories.setNextFocusRightId(grid.getId());
        grid.setNextFocusLeftId(categories.getId());
        // Every text change sets resetPosition before re-filtering. The filter call after this
        // runs the first pass without setting it.
        activity.watch(query, () -> {
            resetPosition = true;
            filter();
        });
        filter();
    }

    @Override
    void showCategories() {
        // The rail order is fixed: four built-in entries, then genre entries, then repository
        // categories.
        List<Repository.Category> rail = new ArrayList<>();
        rail.add(new Repository.Category("all", "Todos"));
        rail.add(new Repository.Category("fav", "Favoritos"));
        rail.add(new Repository.Category("resume", "Continuar assistindo"));
        rail.add(new Repository.Category("launches", "Lançamentos"));
        CatalogIndex index = repo.index(kind);
        // Each choice's first element forms the id after "fusion-genre:", and its second is the
        // label. A genre is added only if at least one item of this kind matches it. The inner
        // loop stops at the first match, so a genre with no items never appears.
        for (String[] choice : CatalogGenres.choices(false)) {
            String id = "fusion-genre:" + choice[0];
            for (Repository.Item item : index.all) {
                if (index.genre(id, item)) {
                    rail.add(new Repository.Category(id, choice[1]));
                    break;
                }
            }
        }
        // existing is filled once, before the loop. Repository categories are checked only against
        // the built-in and genre entries, not against each other.
        Set<String> existing = new HashSet<>();
        for (Repository.Category c : rail) existing.add(c.id);
        for (Repository.Category category : index.categories) {
            // Categories listed in the "hidden_" plus kind preference set are skipped. A missing
            // set counts as empty.
            if (!existing.contains(category.id) && !repo.prefs.getStringSet("hidden_" + kind,
                Collections.emptySet()).contains(category.id)) {
                rail.add(category);
            }
        }
        ProCategories adapter = new ProCategories(rail);
        // Carries the current selection into the rebuilt adapter, so the matching row binds as
        // selected.
        adapter.selected = selected;
        categories.setAdapter(adapter);
    }

    @Override
    String selectionSource(String id) {
        // Rail-only ids have no source category of their own. For example, "launches" or
        // "fusion-genre:x" gives "all", while any other id is returned unchanged.
        return id.equals("launches") || id.startsWith("fusion-genre:") ? "all" : id;
    }

    @Override
    boolean acceptsFilter(Repository.Item item, String category) {
        // A non-genre category passes every item here. A "fusion-genre:" category keeps only items
        // that the kind's index matches to that genre.
        return !category.startsWith("fusion-genre:") || repo.index(kind).genre(category, item);
    }

    final class ProCategories extends MainActivity.CategoryAdapter {
        ProCategories(List<Repository.Category> items) {
            // Qualified superclass constructor call: CategoryAdapter is an inner class of
            // MainActivity, so this screen's activity becomes its enclosing instance, and select
            // becomes the click callback.
            MaxProVodScreen.this.activity.super(items, MaxProVodScreen.this::select);
        }

        @Override public MainActivity.CategoryHolder onCreateViewHolder(ViewGroup parent, int type) {
            // The no-op action is used because onBindViewHolder attaches the real click listener
            // per bound category.
            Button row = ui.button("", null, () -> {
            });
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            row.setSingleLine(false);
            row.setMaxLines(2);
            row.setEllipsize(TextUtils.TruncateAt.END);
            row.setPadding(ui.px(18), 0, ui.px(10), 0);
            row.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ui.px(16));
            row.setBackground(new MaxProCatalogStyle.Surface(ui.px(17)));
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, ui.px(58));
            params.setMargins(0, ui.px(4), 0, ui.px(4));
            row.setLayoutParams(params);
            return new MainActivity.CategoryHolder(row);
        }

        @Override public void onBindViewHolder(MainActivity.CategoryHolder holder, int position) {
            Repository.Category category = items.get(position);
            holder.button.setText(category.name);
            holder.button.setTag(category.id);
            holder.button.setContentDescription(category.name);
            holder.button.setSelected(category.id.equals(selected));
            // Picks icons for the four built-in ids. Every other id, whether a genre or a
            // repository category, gets "category".
            String icon = category.id.equals("fav") ? "fav" : category.id.equals("resume") ? "resume" :
                category.id.equals("launches") ? "cup" : category.id.equals("all") ? "all" : "category";
            holder.button.setCompoundDrawables(new TvStyle.Icon(icon, ui.px(24)), null, null, null);
            holder.button.setCompoundDrawablePadding(ui.px(13));
            holder.button.setOnClickListener(view -> click.accept(category));
            // Handles key-down only. Right jumps to the grid's first attached child and is
            // consumed even when the grid has none, which leaves focus on the rail. Up from the
            // first row returns to the search field. All other keys fall through to default focus
            // handling.
            holder.button.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    View poster = grid.getChildAt(0);
                    if (poster != null) poster.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && holder.getBindingAdapterPosition() == 0) {
                    query.requestFocus();
                    return true;
                }
                return false;
            });
        }

    }
}
