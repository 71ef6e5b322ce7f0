/*
 * Builds and drives a TV-style details page for one series: a hero panel with artwork, metadata,
 * plot and Watch, Continue and Favorite buttons, above a split of a season list and an episode
 * list. Details arrive already parsed through showLoaded, or are built on a background task by
 * show; build then groups episodes into bySeason and all before creating any views. Playback
 * history from the repository database drives the Continue button and the per-episode progress
 * bars, and refreshProgress re-reads it when the activity resumes this screen. The active flag,
 * cleared and set by the activity's leave and resume hooks, gates the background duration loads
 * that rebind episode rows.
 */
package com.talvilor.maxplayultra;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class SeriesDetailsScreen {
    /**
     * Episodes count as the same row when their ids match, and as unchanged when their whole JSON
     * serializes to identical text, so any changed field rebinds the row.
     */
    static final DiffUtil.ItemCallback<Repository.Item> DIFF = new DiffUtil.ItemCallback<>() {
        public boolean areItemsTheSame(Repository.Item left, Repository.Item right) {
            return left.id.equals(right.id);
        }

        public boolean areContentsTheSame(Repository.Item left, Repository.Item right) {
            return left.json.toString().equals(right.json.toString());
        }
    };
    final MainActivity activity;
    final Repository repo;
    final Repository.Item series;
    final TvStyle ui;
    /**
     * True while the screen is showing. The leave hook clears it and the resume hook sets it, and
     * duration work checks it before loading and again before touching the adapter.
     */
    boolean active = true;
    /**
     * Ids of episodes whose duration load is queued or running. Set.add returning false stops a
     * second request for the same episode, and the id is removed again if the screen was inactive
     * when the job ran.
     */
    final Set<String> durationRequests = new HashSet<>();
    SeriesDetailsData data;
    Repository.Item recent;
    /**
     * Current season key and focused episode id, both empty at first. An empty selectedSeason
     * means there is no scroll state to save yet.
     */
    String selectedSeason = "", selectedEpisode = "";
    /**
     * Episodes per season in the order of data.seasons; LinkedHashMap keeps that insertion order.
     */
    final Map<String, List<Repository.Item>> bySeason = new LinkedHashMap<>();
    /**
     * All episodes of all seasons in season order; this list becomes the activity's play queue.
     */
    final List<Repository.Item> all = new ArrayList<>();
    /**
     * History entries for this series keyed by episode id, rebuilt by refreshHistory and read by
     * episode row binding.
     */
    final Map<String, Repository.Item> history = new HashMap<>();
    /**
     * Saved episode-list scroll state per season, so going back to a season restores where its
     * list was.
     */
    final Map<String, Parcelable> scrolls = new HashMap<>();
    final EpisodeAdapter episodeAdapter = new EpisodeAdapter();
    final SeasonAdapter seasonAdapter = new SeasonAdapter();
    FrameLayout hero;
    TextView status, episodeHeading;
    Button watch, continueButton, favorite;
    android.widget.ProgressBar continueProgress;
    RecyclerView seasons, episodes;

    /**
     * Captures the activity's repository and creates a TvStyle helper; no views exist until build
     * runs.
     */
    SeriesDetailsScreen(MainActivity activity, Repository.Item series) {
        this.activity = activity;
        repo = activity.repo;
        this.series = series;
        ui = new TvStyle(activity);
    }

    void show() {
        show(null);
    }

    /**
     * Entry point when the details are already parsed. It installs the same leave and resume hooks
     * as show(JSONObject) and builds at once, with no loading message.
     */
    void showLoaded(SeriesDetailsData loaded) {
        activity.page("series-detail", true);
        activity.body.setPadding(0, 0, 0, 0);
        // Leaving stops duration work. Resuming re-reads history, because playback may have moved
        // the saved position, and requests durations for the rows in view.
        activity.leaveScreen = () -> active = false;
        activity.resumeScreen = () -> {
            active = true;
            refreshProgress();
            requestDurations();
        };
        data = loaded;
        build();
    }

    /**
     * Shows a loading message, then builds SeriesDetailsData on a background task, from the given
     * JSON or from repo.detail when it is null. On success build replaces the loading view; on
     * failure the message is written into the same status view.
     */
    void show(JSONObject loaded) {
        activity.page("series-detail", true);
        activity.body.setPadding(0, 0, 0, 0);
        activity.leaveScreen = () -> active = false;
        activity.resumeScreen = () -> {
            active = true;
            refreshProgress();
            requestDurations();
        };
        status = ui.text("Carregando informações da série...", 18, UltraUI.MUTED);
        status.setGravity(Gravity.CENTER);
        activity.body.addView(status, new LinearLayout.LayoutParams(-1, -1));
        activity.task(() -> new SeriesDetailsData(
                loaded == null ? repo.detail(series) : loaded, series.image, series.id, series.name, series.category), result -> {
            data = result;
            build();
        }, message -> {
            status.setText(message);
            // Lets the error message wrap to three lines.
            status.setMaxLines(3);
        });
    }

    /**
     * Indexes the episodes, then replaces the body with a hero panel placed by fractions of the
     * screen and a lower row holding the season column and the episode list. It then wires D-pad
     * focus between them and selects the first season.
     */
    void build() {
        // Each episode JSON is wrapped once as an episode Item, and that same object is shared by
        // bySeason and all.
        for (String season : data.seasons) {
            List<Repository.Item> values = new ArrayList<>();
            for (JSONObject episode : data.episodes.get(season)) {
                Repository.Item item = new Repository.Item("episode", episode);
                values.add(item);
                all.add(item);
            }
            bySeason.put(season, values);
        }
        activity.body.removeAllViews();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        hero = new FrameLayout(activity);
        // The hero is 49% of the screen height; place uses the same 0.490 factor, so its fractions
        // are relative to this panel.
        activity.body.addView(hero, new LinearLayout.LayoutParams(-1, Math.round(height * 0.490f)));
        if (!data.backdrop.isEmpty()) {
            ImageView back = new ImageView(activity);
            back.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The backdrop fills the right 79% of the hero width at full height and is cropped to
            // fill.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(width * 0.790f), -1, Gravity.RIGHT);
            hero.addView(back, params);
            Glide.with(activity).load(data.backdrop).into(back);
        }
        View darkness = new View(activity);
        // A left-to-right fade from opaque near-black to mostly transparent is layered over the
        // backdrop. The next view adds a top-to-bottom fade toward the lower panels.
        darkness.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                0xFF080808, 0xED080808, 0x98080808, 0x20080808}));
        hero.addView(darkness, new FrameLayout.LayoutParams(-1, -1));
        View bottom = new View(activity);
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0, 0x20080808, 0xE0080808}));
        hero.addView(bottom, new FrameLayout.LayoutParams(-1, -1));
        // Fractions are left, top, width and height of the hero. On a 1920x1080 screen the hero is
        // 529 px tall, so the brand sits at 73,20 with a size of 319x82.
        place(hero, new UltraUI.Brand(activity), .038f, .038f, .166f, .155f);
        Button home = ui.button("Início", "home", () -> activity.home(false));
        Button returnButton = ui.button("Voltar", "back", activity::onBackPressed);
        place(hero, home, .780f, .045f, .092f, .140f);
        place(hero, returnButton, .881f, .045f, .092f, .140f);
        ImageView poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        poster.setBackground(new TvStyle.Surface(false, ui.px(10), false));
        poster.setClipToOutline(true);
        place(hero, poster, .038f, .224f, .165f, .729f);
        Glide.with(activity).load(data.poster).placeholder(R.drawable.cine_launcher)
                .error(R.drawable.cine_launcher).into(poster);
        TextView name = ui.text(series.name, 36, UltraUI.WHITE);
        name.setTypeface(null, Typeface.BOLD);
        place(hero, name, .229f, .256f, .530f, .139f);
        LinearLayout meta = activity.row();
        // Looks up the rating under several alternative keys; an empty result skips the badge.
        String rating = SeriesDetailsData.first(data.info, "age_rating", "certification", "mpaa");
        if (!rating.isEmpty()) {
            TextView age = ui.text(rating, 17, UltraUI.WHITE);
            age.setGravity(Gravity.CENTER);
            age.setPadding(ui.px(7), 0, ui.px(7), 0);
            age.setBackground(UltraUI.box(0xFFB50914, 0xFFE50914, ui.px(4)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, ui.px(26));
            params.rightMargin = ui.px(14);
            meta.addView(age, params);
        }
        List<String> values = new ArrayList<>();
        String year = SeriesDetailsData.first(data.info, "releaseDate", "releasedate", "year");
        // Only a leading four-digit year is shown. A date like 2019-05-01 yields 2019, and a short
        // or non-numeric value is dropped.
        if (year.length() >= 4 && year.substring(0, 4).matches("\\d{4}")) {
            values.add(year.substring(0, 4));
        }
        String genre = SeriesDetailsData.first(data.info, "genre");
        if (!genre.isEmpty()) values.add(genre);
        if (!data.seasons.isEmpty()) {
            // Season count with a singular or plural label, for example 1 Temporada or 3
            // Temporadas.
            values.add(data.seasons.size() + (data.seasons.size() == 1 ? " Temporada" : " Temporadas"));
        }
        TextView stats = ui.text(TextUtils.join("   |   ", values), 17, UltraUI.MUTED);
        meta.addView(stats, new LinearLayout.LayoutParams(0, -1, 1));
        place(hero, meta, .229f, .412f, .550f, .068f);
        String plot = SeriesDetailsData.first(data.info, "plot", "description");
        // The plot scroll view blocks focus for itself and its text, so the D-pad moves between
        // the buttons instead of stopping in the synopsis.
        ScrollView plotScroll = new ScrollView(activity);
        plotScroll.setFillViewport(false);
        plotScroll.setFocusable(false);
        plotScroll.setFocusableInTouchMode(false);
        plotScroll.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        plotScroll.setVerticalScrollBarEnabled(false);
        TextView summary = ui.text(plot, 17, UltraUI.WHITE);
        summary.setFocusable(false);
        summary.setTextIsSelectable(false);
        summary.setMaxLines(Integer.MAX_VALUE);
        summary.setEllipsize(null);
        summary.setGravity(Gravity.TOP);
        summary.setLineSpacing(ui.px(3), 1f);
        plotScroll.addView(summary, new FrameLayout.LayoutParams(-1, -2));
        place(hero, plotScroll, .229f, .511f, .440f, .223f);
        // Hidden with INVISIBLE when there is no plot; with absolute placement, nothing else moves
        // either way.
        if (plot.isEmpty()) plotScroll.setVisibility(View.INVISIBLE);
        LinearLayout buttons = activity.row();
        buttons.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        watch = action("Assistir", "play", this::watch);
        watch.setTextColor(UltraUI.WHITE);
        // Replaces the button's background with a solid red one that adds a gold stroke when
        // focused.
        watch.setBackground(new WatchBackground());
        watch.setCompoundDrawables(new UltraIcon("play", ui.px(24), UltraUI.WHITE), null, null, null);
        buttons.addView(watch, new LinearLayout.LayoutParams(0, -1, 1));
        FrameLayout continueHost = new FrameLayout(activity);
        continueButton = action("Continuar", "play", this::continueWatching);
        continueHost.addView(continueButton, new FrameLayout.LayoutParams(-1, -1));
        // A thin progress bar over the bottom of the Continue button shows how far playback of the
        // recent episode got, in thousandths (max 1000).
        continueProgress = new android.widget.ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        continueProgress.setMax(1000);
        continueProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(UltraUI.GREEN));
        continueProgress.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF38262B));
        FrameLayout.LayoutParams progress = new FrameLayout.LayoutParams(-1, ui.px(4), Gravity.BOTTOM);
        progress.setMargins(ui.px(23), 0, ui.px(23), ui.px(9));
        continueHost.addView(continueProgress, progress);
        LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(0, -1, 1);
        continueParams.leftMargin = ui.px(14);
        buttons.addView(continueHost, continueParams);
        // Toggles the series in the session's favorites, then re-reads the state so the label and
        // description match the database.
        favorite = action("Favorito", "heart", () -> {
            repo.db.toggleFavorite(repo.session, series);
            updateFavorite();
        });
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(0, -1, .94f);
        favoriteParams.leftMargin = ui.px(14);
        buttons.addView(favorite, favoriteParams);
        place(hero, buttons, .229f, .767f, .435f, .163f);
        UltraUI.linkRow(watch, continueButton, favorite);

        LinearLayout lower = activity.row();
        lower.setBaselineAligned(false);
        // The lower row takes the body height left after the fixed-height hero, through weight 1.
        activity.body.addView(lower, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout left = activity.column();
        left.setPadding(ui.px(46), ui.px(12), ui.px(25), ui.px(12));
        left.setBackgroundColor(0x95080808);
        // The season column is 22.2% of the screen width; the episode column takes the rest by
        // weight.
        lower.addView(left, new LinearLayout.LayoutParams(Math.round(width * .222f), -1));
        TextView seasonTitle = ui.text("T E M P O R A D A S", 14, UltraUI.MUTED);
        left.addView(seasonTitle, new LinearLayout.LayoutParams(-1, ui.px(27)));
        seasons = new RecyclerView(activity);
        seasons.setId(View.generateViewId());
        seasons.setContentDescription("Temporadas da série");
        seasons.setLayoutManager(new LinearLayoutManager(activity));
        seasons.setItemAnimator(null);
        seasons.setAdapter(seasonAdapter);
        left.addView(seasons, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout right = activity.column();
        right.setPadding(ui.px(23), ui.px(12), ui.px(39), ui.px(9));
        right.setBackground(new TvStyle.Surface(false, ui.px(12), false));
        lower.addView(right, new LinearLayout.LayoutParams(0, -1, 1));
        episodeHeading = ui.text("EPISÓDIOS", 14, UltraUI.MUTED);
        right.addView(episodeHeading, new LinearLayout.LayoutParams(-1, ui.px(27)));
        FrameLayout episodesFrame = new FrameLayout(activity);
        right.addView(episodesFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        episodes = new RecyclerView(activity);
        episodes.setId(View.generateViewId());
        episodes.setLayoutManager(new LinearLayoutManager(activity));
        episodes.setItemAnimator(null);
        episodes.setAdapter(episodeAdapter);
        episodes.setClipToPadding(true);
        // Pad away the remainder so the list height divides evenly into five rows.
        episodes.addOnLayoutChangeListener((view, viewLeft, top, viewRight, viewBottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Reacts just to a new, non-zero height. For example, 533 px gives 533 % 5 = 3 px of
            // bottom padding. Padding does not change the view's own height, so this does not fire
            // again for its own change.
            if (viewBottom - top > 0 && viewBottom - top != oldBottom - oldTop) {
                episodes.setPadding(0, 0, 0, (viewBottom - top) % 5);
            }
        });
        episodes.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView v, int newState) {
                // Durations are fetched once scrolling settles, for the rows now in view.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) requestDurations();
            }
        });
        episodesFrame.addView(episodes, new FrameLayout.LayoutParams(-1, -1));
        // status now points at the empty-list message; the earlier loading text went away with the
        // body's views.
        status = ui.text("Nenhum episódio disponível.", 17, UltraUI.MUTED);
        status.setGravity(Gravity.CENTER);
        episodesFrame.addView(status, new FrameLayout.LayoutParams(-1, -1));

        // Explicit focus ids let the D-pad cross between the season and episode lists, and move
        // down from the action buttons into the episodes.
        seasons.setNextFocusRightId(episodes.getId());
        episodes.setNextFocusLeftId(seasons.getId());
        for (Button button : new Button[]{watch, continueButton, favorite}) button.setNextFocusDownId(episodes.getId());
        home.setNextFocusDownId(favorite.getId());
        returnButton.setNextFocusDownId(favorite.getId());

        // History must be loaded before selectSeason binds rows and before updateContinue reads
        // recent.
        refreshHistory();
        if (!data.seasons.isEmpty()) selectSeason(data.seasons.get(0));
        updateContinue();
        updateFavorite();
        // Watch is disabled when the series has no episodes at all; selectSeason has already set
        // it for the first season.
        watch.setEnabled(!all.isEmpty());
        // Focus is requested through post, so the button is attached and laid out when it takes
        // focus.
        watch.post(watch::requestFocus);
    }

    /**
     * Converts fractional coordinates into pixel margins and a pixel size in a FrameLayout. It
     * recomputes the hero size from the display on each call, so the fractions make sense for the
     * hero panel.
     */
    void place(FrameLayout layout, View view, float left, float top, float width, float height) {
        int heroWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int heroHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.490f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(heroWidth * width), Math.round(heroHeight * height));
        params.leftMargin = Math.round(heroWidth * left);
        params.topMargin = Math.round(heroHeight * top);
        layout.addView(view, params);
    }

    /**
     * Builds a hero action button. Its text size and padding come from ui.px, a white icon with
     * the given name is drawn before the text, and TvStyle.focus applies the focus styling.
     */
    Button action(String text, String icon, Runnable click) {
        Button button = ui.button(text, null, click);
        button.setPadding(ui.px(20), 0, ui.px(15), 0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(19));
        button.setCompoundDrawables(new UltraIcon(icon, ui.px(24), UltraUI.WHITE), null, null, null);
        TvStyle.focus(button, false, ui.px(10));
        return button;
    }

    /**
     * A state list is matched in the order added. The focused entry comes first, so the
     * gold-stroked version wins when focused, and the wildcard covers every other state.
     */
    static final class WatchBackground extends StateListDrawable {
        WatchBackground() {
            GradientDrawable focused = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFFE50914, 0xFFE50914});
            focused.setCornerRadius(12f);
            focused.setStroke(3, UltraUI.GOLD);
            addState(new int[]{android.R.attr.state_focused}, focused);
            GradientDrawable idle = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFFE50914, 0xFFE50914});
            idle.setCornerRadius(12f);
            addState(StateSet.WILD_CARD, idle);
        }
    }

    /**
     * Rebuilds the history map for this series and picks recent. recent is the first history entry
     * that has a position, is not complete according to Rules.completed, and is still among this
     * series' episodes. Which entry counts as first depends on the order repo.db.history returns.
     */
    void refreshHistory() {
        history.clear();
        recent = null;
        for (Repository.Item item : repo.db.history(repo.session, "episode", false)) {
            // The episode history spans all series, so entries are filtered by the series_id
            // stored in their JSON.
            if (!series.id.equals(item.json.optString("series_id"))) continue;
            history.put(item.id, item);
            // The recent == null test keeps the earliest match. all must already be filled, which
            // is why build indexes episodes before calling this.
            if (recent == null && item.position > 0 && !Rules.completed(item.position, item.duration)
                    && all.stream().anyMatch(value -> value.id.equals(item.id))) recent = item;
        }
    }

    /**
     * Runs from the resume hook. It does nothing before data exists; otherwise it re-reads history
     * and favorite state and rebinds every episode row with the progress payload.
     */
    void refreshProgress() {
        if (data == null) return;
        refreshHistory();
        updateContinue();
        updateFavorite();
        episodeAdapter.notifyItemRangeChanged(0, episodeAdapter.getItemCount(), "progress");
        // Resets the activity's queue to this series' full episode list, as open also does.
        activity.queue = new ArrayList<>(all);
    }

    void updateContinue() {
        boolean exists = recent != null;
        continueButton.setEnabled(exists);
        continueButton.setFocusable(exists);
        continueButton.setAlpha(exists ? 1f : .42f);
        continueProgress.setVisibility(exists ? View.VISIBLE : View.GONE);
        if (exists) {
            continueButton.setContentDescription("Continuar " + recent.name);
            // The fraction is in thousandths, capped at 1000. Position 1800000 of duration 2400000
            // gives 750, and a zero duration gives 0.
            continueProgress.setProgress(recent.duration > 0
                    ? (int) Math.min(1000, recent.position * 1000 / recent.duration) : 0);
        }
        // When Continue is disabled, right and left focus skip over it between Watch and Favorite.
        watch.setNextFocusRightId((exists ? continueButton : favorite).getId());
        favorite.setNextFocusLeftId((exists ? continueButton : watch).getId());
    }

    void updateFavorite() {
        boolean favorited = repo.db.favorite(repo.session, series);
        favorite.setSelected(favorited);
        favorite.setText(favorited ? "Favoritado" : "Favorito");
        favorite.setContentDescription(favorited ? "Remover série dos favoritos"
                : "Adicionar série aos favoritos");
    }

    /**
     * Plays the selected episode of the selected season, or the season's first episode when no id
     * matches (selectSeason clears the selection). An empty season does nothing.
     */
    void watch() {
        List<Repository.Item> values = bySeason.getOrDefault(selectedSeason, Collections.emptyList());
        Repository.Item item = values.stream().filter(value -> value.id.equals(selectedEpisode))
                .findFirst().orElse(values.isEmpty() ? null : values.get(0));
        if (item != null) open(item);
    }

    /**
     * Looks up recent in all, so the Item that plays is the one from this screen's list and not
     * the history entry. If the episode is no longer listed, nothing opens.
     */
    void continueWatching() {
        if (recent == null) return;
        for (Repository.Item item : all) if (item.id.equals(recent.id)) {
            open(item);
            return;
        }
    }

    /**
     * Marks the episode as selected, sets the queue to all episodes, and passes activity.protect
     * the item together with an action that opens the player at the stored position.
     */
    void open(Repository.Item item) {
        selectedEpisode = item.id;
        activity.queue = new ArrayList<>(all);
        activity.protect(item, () -> activity.openPlayer(item, repo.db.position(repo.session, item)));
    }

    void selectSeason(String season) {
        // Saves the outgoing season's scroll state before the list changes. This is skipped on the
        // first selection, when no season is current.
        if (!selectedSeason.isEmpty()) {
            scrolls.put(selectedSeason, episodes.getLayoutManager().onSaveInstanceState());
        }
        selectedSeason = season;
        selectedEpisode = "";
        episodeHeading.setText("EPISÓDIOS - TEMPORADA " + season);
        episodes.setContentDescription("Episódios da temporada " + season);
        List<Repository.Item> values = bySeason.getOrDefault(season, Collections.emptyList());
        // The commit callback runs after the new list is applied, so restoring scroll state or
        // scrolling to the top acts on the new rows. Durations are requested 300 ms later, after
        // those rows are laid out.
        episodeAdapter.submitList(new ArrayList<>(values), () -> {
            Parcelable state = scrolls.get(season);
            if (state != null) {
                episodes.getLayoutManager().onRestoreInstanceState(state);
            } else {
                episodes.scrollToPosition(0);
            }
            episodes.postDelayed(this::requestDurations, 300L);
        });
        status.setVisibility(values.isEmpty() ? View.VISIBLE : View.GONE);
        watch.setEnabled(!values.isEmpty());
        // Rebinds every season button with a payload so the selected highlight moves to the new
        // season.
        seasonAdapter.notifyItemRangeChanged(0, data.seasons.size(), "selection");
    }

    /**
     * Starts background duration loads for the rows in view that lack a duration both in their
     * JSON and in the cache, then rebinds the matching row on the main thread.
     */
    void requestDurations() {
        if (!active || episodes == null) return;
        LinearLayoutManager layout = (LinearLayoutManager) episodes.getLayoutManager();
        // The range covers at least five rows from the first visible one, clamped to the list.
        // With first 2, last visible 4 and 10 items, indexes 2 to 6 are checked. With no items,
        // last is -1 and the loop is skipped.
        int first = Math.max(0, layout.findFirstVisibleItemPosition());
        int last = Math.min(episodeAdapter.getItemCount() - 1,
                Math.max(first + 4, layout.findLastVisibleItemPosition()));
        for (int index = first; index <= last; index++) {
            Repository.Item item = episodeAdapter.getCurrentList().get(index);
            if (SeriesDetailsData.duration(item.json).isEmpty()
                    && EpisodeDurations.cached(repo, item) <= 0 && durationRequests.add(item.id)) {
                EpisodeDurations.WORK.execute(() -> {
                    // Bails out if the screen left before the job ran, clearing the pending mark
                    // on the main thread so a later resume can request it again.
                    if (!active) {
                        activity.main.post(() -> durationRequests.remove(item.id));
                        return;
                    }
                    try {
                        // A load failure is swallowed. The row is still rebound and shows whatever
                        // duration is available, or the placeholder.
                        EpisodeDurations.load(repo, item);
                    } catch (Exception ignored) {
                    }
                    activity.main.post(() -> {
                        if (!active) return;
                        // Finds the row by id because the season may have changed during the load.
                        // If the episode is not in the current list, nothing is rebound.
                        for (int current = 0; current < episodeAdapter.getItemCount(); current++) {
                            if (episodeAdapter.getCurrentList().get(current).id.equals(item.id)) {
                                episodeAdapter.notifyItemChanged(current, "duration");
                                break;
                            }
                        }
                    });
                });
            }
        }
    }

    /**
     * Focuses the selected season's button. If it is off screen, the list scrolls to it first and
     * focus follows after the next layout pass; an unknown season falls back to position 0.
     */
    void focusSeason() {
        int selected = data.seasons.indexOf(selectedSeason);
        View view = seasons.getLayoutManager().findViewByPosition(selected);
        if (view != null) {
            view.requestFocus();
            return;
        }
        seasons.scrollToPosition(Math.max(0, selected));
        seasons.post(() -> {
            View restored = seasons.getLayoutManager().findViewByPosition(Math.max(0, selected));
            if (restored != null) restored.requestFocus();
        });
    }

    /**
     * Focuses the row of selectedEpisode, or row 0 when no row matches. If that row is not laid
     * out, the first attached child takes focus instead.
     */
    void focusEpisode() {
        int selected = 0;
        for (int index = 0; index < episodeAdapter.getItemCount(); index++) {
            if (episodeAdapter.getCurrentList().get(index).id.equals(selectedEpisode)) {
                selected = index;
            }
        }
        View view = episodes.getLayoutManager().findViewByPosition(selected);
        if (view == null && episodes.getChildCount() > 0) view = episodes.getChildAt(0);
        if (view != null) view.requestFocus();
    }

    final class EpisodeAdapter extends ListAdapter<Repository.Item, EpisodeHolder> {
        EpisodeAdapter() {
            super(DIFF);
        }

        public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EpisodeHolder();
        }

        @Override
        public void onBindViewHolder(EpisodeHolder holder, int position) {
            Repository.Item item = getItem(position);
            // The episode number comes from episode_num, or the 1-based position when that key is
            // absent, and is zero-padded: 3 becomes 03.
            holder.number.setText(String.format(Locale.ROOT, "%02d",
                    item.json.optInt("episode_num", position + 1)));
            holder.title.setText(SeriesDetailsData.first(item.json, "title", "name"));
            JSONObject info = item.json.optJSONObject("info");
            holder.plot.setText(SeriesDetailsData.first(info, "plot", "description"));
            holder.plot.setVisibility(holder.plot.getText().length() == 0 ? View.GONE : View.VISIBLE);
            Repository.Item watched = history.get(item.id);
            String durationText = SeriesDetailsData.duration(item.json);
            // A watched duration from history takes priority over the cached value, and either is
            // used only when the JSON has no duration text. For example, 2,730,000 ms rounds to 46
            // min, and anything under 30 s still shows 1 min.
            long ms = watched != null && watched.duration > 0
                    ? watched.duration : EpisodeDurations.cached(repo, item);
            if (durationText.isEmpty() && ms > 0) {
                durationText = Math.max(1, Math.round(ms / 60000f)) + " min";
            }
            holder.duration.setText(durationText.isEmpty() ? "— min" : durationText);
            holder.duration.setVisibility(View.VISIBLE);
            // The progress bar appears just when history has both a position and a duration for
            // this episode.
            holder.progress.setVisibility(watched != null && watched.position > 0
                    && watched.duration > 0 ? View.VISIBLE : View.GONE);
            holder.progress.setProgress(watched != null && watched.duration > 0
                    ? (int) Math.min(1000, watched.position * 1000 / watched.duration) : 0);
            holder.itemView.setContentDescription(item.name);
            holder.itemView.setSelected(item.id.equals(selectedEpisode));
            Glide.with(activity).load(data.thumbnail(item.json)).placeholder(R.drawable.cine_launcher)
                    .error(R.drawable.cine_launcher).centerCrop().into(holder.thumbnail);
            // Listeners are set again on each bind because a recycled holder can show a different
            // episode.
            holder.itemView.setOnClickListener(view -> open(item));
            // Focusing a row makes it the episode that Watch will play.
            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    selectedEpisode = item.id;
                    view.invalidate();
                }
            });
            // LEFT jumps to the selected season instead of using ordinary focus search, and UP
            // from the first row returns to Watch.
            holder.itemView.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusSeason();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && holder.getBindingAdapterPosition() == 0) {
                    watch.requestFocus();
                    return true;
                }
                return false;
            });
        }
    }

    final class EpisodeHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView number, title, plot;
        final android.widget.ProgressBar progress;
        final TextView duration;

        EpisodeHolder() {
            super(new LinearLayout(activity));
            LinearLayout root = (LinearLayout) itemView;
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setGravity(Gravity.CENTER_VERTICAL);
            TvStyle.focus(root, false, ui.px(9));
            // Row height divides 51% of the screen height, less 48 scaled px, into five rows,
            // minus the 4 px bottom margin, and never goes under 48 scaled px. At 1080 px tall,
            // with ui.px returning its argument, that is (551-48)/5-4 = 96.
            RecyclerView.LayoutParams rootParams = new RecyclerView.LayoutParams(-1,
                    Math.max(ui.px(48), (Math.round(activity.getResources()
                            .getDisplayMetrics().heightPixels * 0.510f) - ui.px(48)) / 5 - ui.px(4)));
            rootParams.bottomMargin = ui.px(4);
            root.setLayoutParams(rootParams);
            root.setPadding(ui.px(2), ui.px(2), ui.px(12), ui.px(2));
            thumbnail = new ImageView(activity);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setBackground(new TvStyle.Surface(false, ui.px(7), false));
            thumbnail.setClipToOutline(true);
            root.addView(thumbnail, new LinearLayout.LayoutParams(ui.px(171), -1));
            number = ui.text("", 17, UltraUI.WHITE);
            number.setTypeface(null, Typeface.BOLD);
            number.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            number.setPadding(0, ui.px(7), 0, 0);
            root.addView(number, new LinearLayout.LayoutParams(ui.px(46), -1));
            FrameLayout text = new FrameLayout(activity);
            root.addView(text, new LinearLayout.LayoutParams(0, -1, 1));
            LinearLayout words = activity.column();
            words.setGravity(Gravity.CENTER_VERTICAL);
            words.setPadding(0, ui.px(4), ui.px(10), ui.px(4));
            text.addView(words, new FrameLayout.LayoutParams(-1, -1));
            title = ui.text("", 16, UltraUI.WHITE);
            title.setTypeface(null, Typeface.BOLD);
            words.addView(title, new LinearLayout.LayoutParams(-1, ui.px(21)));
            plot = ui.text("", 13, UltraUI.MUTED);
            plot.setMaxLines(2);
            plot.setGravity(Gravity.TOP);
            words.addView(plot, new LinearLayout.LayoutParams(-1, 0, 1));
            progress = new android.widget.ProgressBar(activity, null,
                    android.R.attr.progressBarStyleHorizontal);
            progress.setMax(1000);
            progress.setProgressTintList(android.content.res.ColorStateList.valueOf(UltraUI.GREEN));
            // The progress bar sits on the bottom edge of the text area, under the title and plot.
            text.addView(progress, new FrameLayout.LayoutParams(-1, ui.px(3), Gravity.BOTTOM));
            duration = ui.text("", 13, UltraUI.MUTED);
            duration.setCompoundDrawables(new TvStyle.Icon("clock", ui.px(15)), null, null, null);
            duration.setCompoundDrawablePadding(ui.px(6));
            root.addView(duration, new LinearLayout.LayoutParams(ui.px(88), -1));
        }
    }

    /**
     * Shows one button per entry of data.seasons, and reports zero items until data is set.
     */
    final class SeasonAdapter extends RecyclerView.Adapter<SeasonHolder> {
        public int getItemCount() {
            return data == null ? 0 : data.seasons.size();
        }

        public SeasonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The empty click action is replaced on bind by a listener that selects that button's
            // season.
            Button button = ui.button("", null, () -> { });
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(18));
            button.setPadding(ui.px(16), 0, ui.px(16), 0);
            TvStyle.focus(button, false, ui.px(10));
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, ui.px(53));
            params.bottomMargin = ui.px(6);
            button.setLayoutParams(params);
            return new SeasonHolder(button);
        }

        @Override
        public void onBindViewHolder(SeasonHolder holder, int position) {
            String season = data.seasons.get(position);
            Button button = (Button) holder.itemView;
            button.setText("Temporada " + season + "   ›");
            button.setContentDescription("Temporada " + season);
            button.setSelected(season.equals(selectedSeason));
            button.setOnClickListener(view -> selectSeason(season));
            // RIGHT jumps to the chosen episode row, and UP on the first season returns to Watch.
            button.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    focusEpisode();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && holder.getBindingAdapterPosition() == 0) {
                    watch.requestFocus();
                    return true;
                }
                return false;
            });
        }
    }

    static final class SeasonHolder extends RecyclerView.ViewHolder {
        SeasonHolder(View view) {
            super(view);
        }
    }
}
