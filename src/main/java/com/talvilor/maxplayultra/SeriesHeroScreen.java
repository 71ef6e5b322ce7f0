/*
 * Shows a TV-style overview page for one series: a background task loads the details, then a
 * fixed-proportion hero area is laid over a full-screen backdrop, with action buttons and a
 * horizontal row of related series chosen by shared genre. show() must run first. Its success
 * callback fills data and related and then calls build(), which creates the views that the other
 * methods touch. suspend and resume are installed as the activity's leave and resume hooks; they
 * clear and reload the backdrop and refresh the favorite and continue-watching state. play()
 * queues every episode of every season and starts at this series' entry from the episode history
 * when one is found.
 */
package com.talvilor.maxplayultra;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class SeriesHeroScreen {
    final MainActivity activity;
    final Repository repo;
    final TvStyle ui;
    final Repository.Item series;
    /**
     * Null until the details task succeeds; resume() checks it to tell whether build() has run.
     */
    SeriesDetailsData data;
    /**
     * Replaced by recommend() just before build(), because build() and the adapter both read this
     * list.
     */
    List<Repository.Item> related = Collections.emptyList();
    FrameLayout hero;
    ImageView backdrop;
    ImageView poster;
    Button watch;
    Button seasons;
    Button favorite;
    RecyclerView recommendations;
    /**
     * Cleared by suspend() and set again by resume().
     */
    boolean active = true;

    SeriesHeroScreen(MainActivity activity, Repository.Item item) {
        this.activity = activity;
        repo = activity.repo;
        series = item;
        ui = new TvStyle(activity);
    }

    void show() {
        activity.page("series-overview", true);
        // Zeroing the body padding lets place() offsets, which are computed from the full display
        // width, line up with the screen edge.
        activity.body.setPadding(0, 0, 0, 0);
        // The hooks are installed before loading, so leaving during the load calls suspend() with
        // a null backdrop, and resume() skips its refresh while data is still null.
        activity.leaveScreen = this::suspend;
        activity.resumeScreen = this::resume;
        // This placeholder stays in the body until build() clears it; on failure it shows the
        // failure text in up to three lines instead.
        TextView status = ui.text("Carregando informações da série...", 18, UltraUI.MUTED);
        status.setGravity(Gravity.CENTER);
        activity.body.addView(status, new LinearLayout.LayoutParams(-1, -1));
        // The loader joins repo.detail with the list item's image, id, name and category; the
        // success callback computes related before build() so the empty-row check there sees the
        // final list.
        activity.task(() -> new SeriesDetailsData(repo.detail(series), series.image, series.id, series.name,
                series.category), loaded -> {
            data = loaded;
            related = recommend();
            build();
        }, failure -> {
            status.setText(failure);
            status.setMaxLines(3);
        });
    }

    void build() {
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        backdrop = new ImageView(activity);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Indexes 1, 2 and 3 stack the backdrop, then the left scrim, then the bottom scrim above
        // root child 0 and below later children. Root must already hold at least one child, or
        // addView at index 1 throws IndexOutOfBoundsException.
        activity.root.addView(backdrop, 1, new FrameLayout.LayoutParams(-1, -1));
        loadBackdrop();
        View leftScrim = new View(activity);
        // The left-to-right gradient goes from nearly opaque dark to almost clear, darkening the
        // side where the text sits.
        leftScrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xee080808, 0xd9080808, 0x82080808, 0x16080808}));
        activity.root.addView(leftScrim, 2, new FrameLayout.LayoutParams(-1, -1));
        View bottomScrim = new View(activity);
        // The top-to-bottom gradient stays nearly clear until it turns almost opaque at the
        // bottom, under the recommendation row.
        bottomScrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x08080808, 0x18080808, 0xf5080808}));
        activity.root.addView(bottomScrim, 3, new FrameLayout.LayoutParams(-1, -1));
        // Removes the loading status text before the hero is added.
        activity.body.removeAllViews();
        hero = new FrameLayout(activity);
        // The hero takes 64% of the display height; place() uses the same factor, so its vertical
        // fractions are relative to the hero. For example, 1080 px gives a 691 px hero.
        activity.body.addView(hero, new LinearLayout.LayoutParams(-1,
                Math.round(height * 0.64f)));

        // place() arguments are left, top, width and height as fractions.
        place(new UltraUI.Brand(activity), .036f, .033f, .155f, .112f);
        Button home = ui.button("Início", "home", () -> activity.home(false));
        Button back = ui.button("Voltar", "back", activity::onBackPressed);
        place(home, .774f, .058f, .098f, .096f);
        place(back, .882f, .058f, .090f, .096f);

        poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        TvStyle.focus(poster, false, ui.px(10));
        poster.setClipToOutline(true);
        poster.setPadding(ui.px(2), ui.px(2), ui.px(2), ui.px(2));
        poster.setContentDescription("Capa de " + series.name);
        // Selecting the poster opens the same seasons screen as the Temporadas button.
        poster.setOnClickListener(view -> openSeasons());
        place(poster, .036f, .230f, .176f, .720f);
        Glide.with(activity).load(data.poster)
                .override(ui.px(260), ui.px(390)).fitCenter()
                .placeholder(R.drawable.cine_launcher)
                .error(R.drawable.cine_launcher)
                .into(poster);

        TextView title = ui.text(series.name, 39, UltraUI.WHITE);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        place(title, .239f, .257f, .580f, .107f);

        List<String> facts = new ArrayList<>();
        // Only non-empty values join facts, so a missing field leaves no empty segment between
        // separators.
        String date = SeriesDetailsData.first(data.info, "releaseDate", "release_date", "releasedate", "year");
        if (!date.isEmpty()) facts.add(date);
        String rating = SeriesDetailsData.first(data.info, "rating");
        if (!rating.isEmpty()) facts.add("★ " + rating);
        String genre = SeriesDetailsData.first(data.info, "genre");
        if (!genre.isEmpty()) facts.add(genre);
        // The season count is pluralized: one season gives "1 Temporada", three give "3
        // Temporadas".
        if (!data.seasons.isEmpty()) facts.add(data.seasons.size()
                + (data.seasons.size() == 1 ? " Temporada" : " Temporadas"));
        String quality = SeriesDetailsData.first(data.info, "quality");
        if (!quality.isEmpty()) facts.add(quality);
        // For example, a date, a rating and a genre join as "2019   |   ★ 8.1   |   Drama".
        TextView meta = ui.text(TextUtils.join("   |   ", facts), 17, UltraUI.MUTED);
        place(meta, .239f, .385f, .590f, .075f);

        TextView overview = ui.text(SeriesDetailsData.first(data.info, "plot", "description"), 17,
                UltraUI.WHITE);
        // The synopsis is not focusable, so D-pad navigation skips it.
        overview.setFocusable(false);
        overview.setTextIsSelectable(false);
        overview.setMaxLines(4);
        overview.setEllipsize(TextUtils.TruncateAt.END);
        overview.setGravity(Gravity.TOP);
        overview.setLineSpacing(ui.px(5), 1f);
        place(overview, .239f, .482f, .370f, .210f);

        String cast = SeriesDetailsData.first(data.info, "cast", "actors");
        TextView members = ui.text(cast.isEmpty() ? "" : "Elenco: " + cast, 16, UltraUI.MUTED);
        members.setMaxLines(2);
        members.setGravity(Gravity.TOP);
        members.setLineSpacing(ui.px(3), 1f);
        place(members, .239f, .716f, .370f, .101f);
        // The hero is a FrameLayout with absolute margins, so hiding the cast line does not shift
        // the buttons below it.
        if (cast.isEmpty()) members.setVisibility(View.GONE);

        LinearLayout actions = activity.row();
        watch = action("Assistir", "play", this::play);
        watch.setBackground(new SeriesDetailsScreen.WatchBackground());
        seasons = action("Temporadas", "layers", this::openSeasons);
        favorite = action("Favorito", "heart", () -> {
            repo.db.toggleFavorite(repo.session, series);
            updateFavorite();
        });
        // The three buttons share the row width equally. The left margin goes only on the second
        // and third, because the row is still empty when the first is added.
        for (Button button : new Button[]{watch, seasons, favorite}) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, -1, 1f);
            if (actions.getChildCount() > 0) params.leftMargin = ui.px(12);
            actions.addView(button, params);
        }
        place(actions, .239f, .858f, .416f, .120f);
        UltraUI.linkRow(watch, seasons, favorite);
        // Manual focus wiring: poster right and down go to Assistir, Assistir and Temporadas up go
        // to the poster, Favorito up goes to Back, and Home and Back down go to Favorito.
        poster.setNextFocusRightId(watch.getId());
        poster.setNextFocusDownId(watch.getId());
        watch.setNextFocusUpId(poster.getId());
        seasons.setNextFocusUpId(poster.getId());
        favorite.setNextFocusUpId(back.getId());
        home.setNextFocusDownId(favorite.getId());
        back.setNextFocusDownId(favorite.getId());

        LinearLayout lower = activity.column();
        lower.setPadding(ui.px(45), ui.px(5), ui.px(22), ui.px(32));
        // A height of zero with weight 1 gives the lower section whatever body height the hero
        // leaves.
        activity.body.addView(lower, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout heading = activity.row();
        View accent = new View(activity);
        accent.setBackground(UltraUI.box(UltraUI.GREEN, UltraUI.GREEN, ui.px(2)));
        LinearLayout.LayoutParams accentParams =
                new LinearLayout.LayoutParams(ui.px(5), ui.px(23));
        accentParams.rightMargin = ui.px(13);
        heading.addView(accent, accentParams);
        TextView recommendationTitle = ui.text("VOCÊ PODE GOSTAR", 19, UltraUI.WHITE);
        recommendationTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        heading.addView(recommendationTitle);
        lower.addView(heading, new LinearLayout.LayoutParams(-1, ui.px(34)));
        recommendations = new RecyclerView(activity);
        // An id is generated so the action buttons can name the list as their down-focus target.
        recommendations.setId(View.generateViewId());
        recommendations.setContentDescription("Você pode gostar");
        recommendations.setLayoutManager(new LinearLayoutManager(activity,
                RecyclerView.HORIZONTAL, false));
        recommendations.setItemAnimator(null);
        recommendations.setClipToPadding(false);
        recommendations.setPadding(ui.px(4), ui.px(4), ui.px(4), ui.px(4));
        recommendations.setAdapter(new RelatedAdapter());
        lower.addView(recommendations, new LinearLayout.LayoutParams(-1, 0, 1f));
        for (Button button : new Button[]{watch, seasons, favorite}) {
            button.setNextFocusDownId(recommendations.getId());
        }
        // With nothing related, the title turns into a message and the list is hidden. Each
        // button's down focus then points to itself, so D-pad down stays put instead of aiming at
        // a gone view.
        if (related.isEmpty()) {
            recommendationTitle.setText("Nenhuma série relacionada disponível");
            recommendations.setVisibility(View.GONE);
            for (Button button : new Button[]{watch, seasons, favorite}) {
                button.setNextFocusDownId(button.getId());
            }
        }
        // Watch is disabled when there are no seasons; play() also returns early on an empty
        // queue.
        watch.setEnabled(!data.seasons.isEmpty());
        updateFavorite();
        updateContinue();
        // Posting defers the focus request until after the views added above are attached and laid
        // out.
        watch.post(watch::requestFocus);
    }

    /**
     * Horizontal values scale by display width and vertical ones by the hero height, which is 64%
     * of display height. For example, at 1920x1080 the hero is 691 px tall, so the poster (.036,
     * .230, .176, .720) gets left 69, top 159, width 338 and height 498.
     */
    void place(View view, float left, float top, float width, float height) {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int totalHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels
                * 0.64f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(screenWidth * width), Math.round(totalHeight * height));
        params.leftMargin = Math.round(screenWidth * left);
        params.topMargin = Math.round(totalHeight * top);
        hero.addView(view, params);
    }

    /**
     * Action buttons get no second argument to ui.button; instead the icon name becomes a left
     * compound drawable, 24 px and white.
     */
    Button action(String label, String icon, Runnable action) {
        Button button = ui.button(label, null, action);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(18));
        button.setPadding(ui.px(15), 0, ui.px(12), 0);
        button.setCompoundDrawablePadding(ui.px(12));
        button.setCompoundDrawables(new UltraIcon(icon, ui.px(24), UltraUI.WHITE), null, null, null);
        TvStyle.focus(button, false, ui.px(10));
        return button;
    }

    void updateFavorite() {
        // State is read from the database each time, so after a toggle the button shows what was
        // stored, not a local flag.
        boolean favorited = repo.db.favorite(repo.session, series);
        favorite.setSelected(favorited);
        favorite.setText(favorited ? "Favoritado" : "Favorito");
        favorite.setContentDescription(favorited
                ? "Remover série dos favoritos" : "Adicionar série aos favoritos");
    }

    /**
     * Returns the first episode entry whose JSON series_id matches this series, in the order
     * history returns them, or null when none matches.
     */
    Repository.Item recent() {
        for (Repository.Item item : repo.db.history(repo.session, "episode", true)) {
            if (series.id.equals(item.json.optString("series_id"))) return item;
        }
        return null;
    }

    /**
     * Only the accessibility description changes; the visible label stays "Assistir".
     */
    void updateContinue() {
        Repository.Item recentItem = recent();
        watch.setContentDescription(recentItem == null
                ? "Assistir primeiro episódio"
                : "Assistir · continuar " + recentItem.name);
    }

    void play() {
        List<Repository.Item> queue = new ArrayList<>();
        // Seasons are walked in data.seasons order, and each listed season must have an entry in
        // data.episodes.
        for (String season : data.seasons) {
            for (JSONObject episodeJson : data.episodes.get(season)) {
                queue.add(new Repository.Item("episode", episodeJson));
            }
        }
        if (queue.isEmpty()) return;
        Repository.Item recentItem = recent();
        // Defaults to the first episode. If the history entry's id is not in the queue, for
        // example because it was removed from the catalog, the default stands.
        Repository.Item selected = queue.get(0);
        if (recentItem != null) {
            for (Repository.Item episode : queue) {
                if (episode.id.equals(recentItem.id)) {
                    selected = episode;
                    break;
                }
            }
        }
        // The whole ordered queue is stored on the activity before the player opens.
        activity.queue = queue;
        Repository.Item target = selected;
        // The player opens through activity.protect with the saved position for the chosen
        // episode.
        activity.protect(target, () -> activity.openPlayer(
                target, repo.db.position(repo.session, target)));
    }

    void openSeasons() {
        // The details already loaded are handed over, so the seasons screen can show them without
        // fetching again.
        new SeriesDetailsScreen(activity, series).showLoaded(data);
    }

    /**
     * Genres come from the details and fall back to the catalog item's own field. An empty genre
     * set matches nothing, so the result is then empty. Results keep catalog order and stop at 18.
     */
    List<Repository.Item> recommend() {
        Set<String> genres = genres(SeriesDetailsData.first(data.info, "genre"));
        if (genres.isEmpty()) genres = genres(series.json.optString("genre"));
        List<Repository.Item> result = new ArrayList<>();
        Set<String> identifiers = new HashSet<>();
        for (Repository.Item candidate :
                repo.catalogs.getOrDefault("series", Collections.emptyList())) {
            // Because of short-circuiting, the id is recorded only for candidates that are not
            // this series, hidden or adult; a repeated id is skipped.
            if (candidate.id.equals(series.id)
                    || repo.hidden(candidate) || repo.adult(candidate)
                    || !identifiers.add(candidate.id)) continue;
            Set<String> candidateGenres = genres(candidate.json.optString("genre"));
            // retainAll narrows the candidate's own new set to the shared genres and leaves genres
            // unchanged.
            candidateGenres.retainAll(genres);
            if (!candidateGenres.isEmpty()) result.add(candidate);
            if (result.size() == 18) break;
        }
        return result;
    }

    static Set<String> genres(String value) {
        Set<String> result = new HashSet<>();
        // Splits on comma, slash, pipe or semicolon, then folds and trims each part. For example,
        // "Drama / Ação, " gives three parts, and the blank third part is dropped.
        for (String part : value.split("[,/|;]")) {
            String normalized = Rules.fold(part).trim();
            if (!normalized.isEmpty()) result.add(normalized);
        }
        return result;
    }

    void loadBackdrop() {
        // The poster is used when there is no backdrop; nothing loads when both are empty.
        String url = data.backdrop.isEmpty() ? data.poster : data.backdrop;
        if (url.isEmpty()) return;
        Glide.with(activity).load(url)
                .override(activity.getResources().getDisplayMetrics().widthPixels,
                        activity.getResources().getDisplayMetrics().heightPixels)
                .centerCrop()
                .into(backdrop);
    }

    void suspend() {
        active = false;
        // Clearing the Glide target releases the backdrop image while the screen is away; the null
        // check covers leaving before build().
        if (backdrop != null) Glide.with(activity).clear(backdrop);
    }

    void resume() {
        active = true;
        // data is set just before build(), so a non-null value means the views exist.
        if (data != null) {
            loadBackdrop();
            updateFavorite();
            updateContinue();
        }
    }

    /**
     * The adapter reads the outer related list directly; this code does not change that list after
     * build().
     */
    final class RelatedAdapter extends RecyclerView.Adapter<RelatedHolder> {
        @Override
        public int getItemCount() {
            return related.size();
        }

        @Override
        public RelatedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RelatedHolder();
        }

        @Override
        public void onBindViewHolder(RelatedHolder holder, int adapterPosition) {
            Repository.Item item = related.get(adapterPosition);
            holder.title.setText(item.name);
            String releaseYear = SeriesDetailsData.first(item.json, "year", "releaseDate", "release_date");
            // The year keeps only its first four characters, so "2019-05-14" becomes "2019";
            // shorter values are shown whole.
            holder.year.setText(releaseYear.length() >= 4 ? releaseYear.substring(0, 4) : releaseYear);
            holder.itemView.setContentDescription(item.name);
            Glide.with(activity).load(item.image)
                    .override(ui.px(175), ui.px(190)).centerCrop()
                    .placeholder(R.drawable.cine_launcher)
                    .error(R.drawable.cine_launcher)
                    .into(holder.image);
            // Selecting a card opens that series through activity.detail.
            holder.itemView.setOnClickListener(view -> activity.detail(item));
            // Only key-down events are handled. Up jumps to Temporadas, down is swallowed, and
            // left on the first card or right on the last is swallowed so focus cannot leave the
            // row. Everything else returns false and keeps the default handling.
            holder.itemView.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    seasons.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return true;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        && holder.getBindingAdapterPosition() == 0) return true;
                return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        && holder.getBindingAdapterPosition() == getItemCount() - 1;
            });
        }

        @Override
        public void onViewRecycled(RelatedHolder holder) {
            // Clearing the request on recycle keeps a late load from landing in a reused card.
            Glide.with(activity).clear(holder.image);
        }
    }

    final class RelatedHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView year;

        /**
         * Each card is built in code: 180 px wide and filling the row height, with the image
         * taking the height left over by the title and year lines.
         */
        RelatedHolder() {
            super(new LinearLayout(activity));
            LinearLayout card = (LinearLayout) itemView;
            card.setOrientation(LinearLayout.VERTICAL);
            TvStyle.focus(card, false, ui.px(10));
            card.setPadding(ui.px(2), ui.px(2), ui.px(2), ui.px(6));
            card.setClipToOutline(true);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ui.px(180), -1);
            params.rightMargin = ui.px(10);
            card.setLayoutParams(params);
            image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(image, new LinearLayout.LayoutParams(-1, 0, 1f));
            title = ui.text("", 13, UltraUI.WHITE);
            title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            title.setPadding(ui.px(6), 0, ui.px(6), 0);
            card.addView(title, new LinearLayout.LayoutParams(-1, ui.px(26)));
            year = ui.text("", 12, UltraUI.MUTED);
            year.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            card.addView(year, new LinearLayout.LayoutParams(-1, ui.px(18)));
            // A focused card scales up by 2.5% over 120 ms and scales back on losing focus.
            card.setOnFocusChangeListener((view, focused) -> {
                view.animate().scaleX(focused ? 1.025f : 1f).scaleY(focused ? 1.025f : 1f)
                        .setDuration(120).start();
                view.invalidate();
            });
        }
    }
}
