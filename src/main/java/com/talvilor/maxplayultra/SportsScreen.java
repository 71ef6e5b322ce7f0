/*
 * Builds the sports screen inside the host's body and drives it from two game feeds, one for today
 * and one for tomorrow. show() lays out a header, a large featured card, filter tabs, a horizontal
 * row of game cards and a row of competitions, then reads both feeds from the cache on the
 * repository's I/O executor and asks refresh() to fetch them if they are stale. Background work
 * posts its results to the main thread, and receive() and apply() use them only while the screen
 * is active and no newer request has started. The revision counter decides which request is
 * newest. Choosing a card opens a dialog of broadcast channels, which are matched against the live
 * catalog, and a matched item is sent to the native player. The host calls suspend() and resume()
 * when the screen is left and re-entered.
 */
package com.talvilor.maxplayultra;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Keeps all view references and feed state as plain fields that only the main thread changes,
 * except channelIndex, which the I/O thread also writes.
 */
final class SportsScreen {
    /**
     * Game cards count as the same item when their ids are equal and are rebound only when their
     * fingerprint changes, so a refresh with unchanged data leaves the cards alone.
     */
    static final DiffUtil.ItemCallback<SportsData.Game> DIFF = new DiffUtil.ItemCallback<SportsData.Game>() {
        @Override
        public boolean areItemsTheSame(SportsData.Game oldItem, SportsData.Game newItem) { return oldItem.id.equals(newItem.id); }
        @Override
        public boolean areContentsTheSame(SportsData.Game oldItem, SportsData.Game newItem) { return oldItem.fingerprint.equals(newItem.fingerprint); }
    };

    /**
     * The host supplies the repository, the main-thread handler used for every post, the body
     * container and the layout helpers.
     */
    final MainActivity host;
    final Repository repo;
    final String session;
    final TvStyle ui;
    final Bitmap stadium;
    /**
     * Filled in tab order by show(). apply() marks one of these as selected by comparing each tag
     * with "sports-filter-" plus the current tab.
     */
    final List<Button> tabs = new ArrayList<>();
    /**
     * Re-runs a non-forced refresh every two minutes while the screen is active. refresh() itself
     * returns early when the feeds are less than REFRESH_TTL old.
     */
    final Runnable pulse = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            refresh(false);
            host.main.postDelayed(this, 120_000);
        }
    };
    final Runnable minute = new Runnable() {
        @Override
        public void run() {
            // The header clock is redrawn at each minute's turn while active. suspend() removes
            // it, and show() and resume() start it again.
            if (!active) return;
            updateClock();
            // The delay reaches the next whole minute. At a time where now % 60_000 is 45_300, the
            // next run is 14_700 ms later.
            host.main.postDelayed(this, 60_000 - System.currentTimeMillis() % 60_000);
        }
    };

    GameView hero;
    RecyclerView matches;
    RecyclerView leagues;
    GameAdapter gameAdapter;
    LeagueAdapter leagueAdapter;
    TextView section;
    TextView status;
    Button refreshButton;
    TextView clock;
    /**
     * Today's and tomorrow's games merged. apply() filters this list for the cards and also reads
     * it for the featured game and the competition row.
     */
    List<SportsData.Game> games = Collections.emptyList();
    /**
     * One of "live", "upcoming", "finished" or "leagues". It is used together with competition,
     * where an empty string means no competition filter.
     */
    String tab = "live";
    String competition = "";
    /**
     * The latest background task. suspend() cancels it with interruption.
     */
    Future<?> job;
    /**
     * Bumped by every loadCache(), refresh() and suspend(). A posted result is used only if it
     * still matches the value taken when its task started, so older results are dropped.
     */
    int revision;
    boolean active = true;
    /**
     * Blocks overlapping refreshes. It is cleared by the matching final result or by suspend().
     */
    boolean loading;
    /**
     * The time shown in the status as "atualizado HH:mm". It comes from the feed timestamps in
     * receive().
     */
    long fetchedAt;
    Dialog popup;
    /**
     * The view that had focus in the channel dialog when it was hidden, so focus can go back to it
     * when the dialog is shown again.
     */
    View popupFocus;
    TextView popupStatus;
    LinearLayout channelList;
    SportsData.Game selectedGame;
    /**
     * The card that opened the channel dialog. It gets focus back when the dialog is dismissed.
     */
    View gameFocus;
    /**
     * Volatile because prepareChannels() replaces it on the I/O thread while available() reads it
     * on the main thread.
     */
    volatile SportsData.ChannelIndex channelIndex;
    String endpoint = "https://feed.example/jogos.json";
    String tomorrowEndpoint = "https://feed.example/jogos.json";
    private final String todayCache = "sports-v1";
    private final String tomorrowCache = "sports-tomorrow-v1";
    /**
     * Cached feeds older than one day (24 × 60 × 60 × 1000 ms) are passed over by repo.db.cached.
     */
    private static final long CACHE_TTL = 24L * 60 * 60 * 1_000;
    /**
     * Feeds younger than one minute are not fetched again unless the refresh is forced.
     */
    private static final long REFRESH_TTL = 60_000;
    /**
     * Empty feeds with timestamp 0 stand for "no data yet". refresh() treats a zero timestamp as
     * stale.
     */
    Feed todayFeed = new Feed(Collections.emptyList(), 0);
    Feed tomorrowFeed = new Feed(Collections.emptyList(), 0);
    String feedWarning = "";
    /**
     * True while the channel dialog should come back on resume(). suspend(), openChannels() and
     * the dismiss listener set or clear it.
     */
    boolean returnPopup;
    /**
     * Counts fetchFeed() calls. Nothing shown here reads it.
     */
    int networkCalls;
    Dialog versions;

    /**
     * Reads the repository and its session once. The stadium bitmap may be null, and Arena then
     * paints a plain colour instead.
     */
    SportsScreen(MainActivity host) {
        this.host = host;
        this.repo = host.repo;
        this.session = repo.session;
        ui = new TvStyle(host);
        stadium = RasterAssets.bitmap(R.drawable.sports_stadium);
    }

    void show() {
        // Registers suspend and resume as the host's leave and resume hooks before any view is
        // built, so leaving during setup still stops the timers.
        host.page("sports", true);
        host.leaveScreen = this::suspend;
        host.resumeScreen = this::resume;
        // The 28-unit padding on each side is the ui.px(56) taken off the screen width when the
        // header and card widths are computed.
        host.body.setPadding(ui.px(28), ui.px(14), ui.px(28), ui.px(15));
        header();

        hero = new GameView(true);
        hero.setSelected(true);
        hero.setTag("sports-featured");
        // Weight 1 with zero height gives the featured card all the vertical space the
        // fixed-height rows leave.
        host.body.addView(hero, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout filter = host.row();
        filter.setGravity(Gravity.CENTER);
        String[] labels = {"Ao Vivo", "Próximos", "Encerrados", "Campeonatos"};
        String[] tabIds = {"live", "upcoming", "finished", "leagues"};
        String[] icons = {"live", "category", "clock", "cup"};
        for (int i = 0; i < labels.length; i++) {
            String value = tabIds[i];
            // Each tab clears any competition filter, so tapping a tab after choosing a
            // competition shows that tab's full list again.
            Button button = ui.button(labels[i], icons[i], () -> {
                tab = value;
                competition = "";
                apply();
            });
            TvStyle.focus(button, true, ui.px(24));
            button.setTag("sports-filter-" + value);
            // Only the default "live" tab starts selected. apply() keeps the selection in step
            // with later changes.
            button.setSelected(value.equals(tab));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(ui.px(5), 0, ui.px(5), 0);
            filter.addView(button, params);
            tabs.add(button);
        }
        // A forced refresh ignores REFRESH_TTL but still does nothing while a refresh is loading
        // or the screen is inactive.
        refreshButton = ui.button("Atualizar", "refresh", () -> refresh(true));
        refreshButton.setTag("sports-refresh");
        TvStyle.focus(refreshButton, true, ui.px(24));
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        refreshParams.setMargins(ui.px(5), 0, ui.px(5), 0);
        filter.addView(refreshButton, refreshParams);
        LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.px(43));
        filterParams.topMargin = ui.px(12);
        host.body.addView(filter, filterParams);

        LinearLayout sectionRow = host.row();
        section = ui.text("AO VIVO", 13, UltraUI.WHITE);
        section.setLetterSpacing(.18f);
        sectionRow.addView(section, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        status = ui.text("Carregando jogos...", 11, UltraUI.MUTED);
        sectionRow.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        host.body.addView(sectionRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.px(34)));

        matches = new RecyclerView(host);
        matches.setTag("sports-games");
        // Gets a generated id so the RecyclerView can save and restore its state.
        matches.setId(View.generateViewId());
        matches.setLayoutManager(new LinearLayoutManager(host, RecyclerView.HORIZONTAL, false));
        // With no item animator, cards are swapped without animation when a refresh rebinds them.
        matches.setItemAnimator(null);
        gameAdapter = new GameAdapter();
        matches.setAdapter(gameAdapter);
        host.body.addView(matches, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.px(158)));

        TextView leagueTitle = ui.text("CAMPEONATOS EM DESTAQUE", 13, UltraUI.WHITE);
        leagueTitle.setLetterSpacing(.18f);
        host.body.addView(leagueTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.px(31)));
        leagues = new RecyclerView(host);
        leagues.setTag("sports-leagues");
        leagues.setLayoutManager(new LinearLayoutManager(host, RecyclerView.HORIZONTAL, false));
        leagues.setItemAnimator(null);
        leagueAdapter = new LeagueAdapter();
        leagues.setAdapter(leagueAdapter);
        host.body.addView(leagues, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.px(79)));

        // Stays hidden until apply() finds a featured game, so no empty card shows while the cache
        // loads.
        hero.setVisibility(View.INVISIBLE);
        // The cache is read only after every view exists, because receive() and apply() write to
        // refreshButton, status, hero and both adapters.
        loadCache();
        // The first periodic refresh is two minutes away, because loadCache() already asks for one
        // as soon as the cache is read.
        host.main.postDelayed(pulse, 120_000);
        host.main.post(minute);
        tabs.get(0).requestFocus();
    }

    void header() {
        FrameLayout header = new FrameLayout(host);
        // The header is laid out against the body width minus its left and right padding.
        int pageWidth = host.getResources().getDisplayMetrics().widthPixels - ui.px(56);
        int height = ui.px(88);
        // Each place() call gives a child position and size as fractions of pageWidth × height.
        // Here the brand takes the left 20% of the width.
        host.place(header, new UltraUI.Brand(host), 0f, 0f, .2f, .83f, pageWidth, height);
        LinearLayout center = host.column();
        center.setGravity(Gravity.CENTER);
        TextView title = ui.text("ÁREA DE ESPORTES", 32, UltraUI.GOLD);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        SpannableString heading = new SpannableString("ÁREA DE ESPORTES");
        // Paints the first seven characters, "ÁREA DE", white. The rest of the text, "ESPORTES",
        // keeps the gold text colour.
        heading.setSpan(new ForegroundColorSpan(UltraUI.WHITE), 0, 7, 0);
        title.setText(heading);
        center.addView(title);
        TextView subtitle = ui.text("AO VIVO, PRÓXIMOS JOGOS E RESULTADOS", 12, UltraUI.WHITE);
        subtitle.setLetterSpacing(.18f);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, ui.px(25));
        center.addView(subtitle, subtitleParams);
        host.place(header, center, .27f, .03f, .46f, .88f, pageWidth, height);
        LinearLayout actions = host.row();
        int[] icons = {0, 2, 3, 4};
        String[] labels = {"Home", "Busca", "Configurações", "Perfil"};
        // Indexed together with icons and labels, so the three arrays must stay in the same order
        // and length.
        Runnable[] destinations = {() -> host.home(false), host::search,
                host::settings, host::account};
        for (int i = 0; i < icons.length; i++) {
            UltraUI.NavIcon item = new UltraUI.NavIcon(host, icons[i], labels[i]);
            Runnable action = destinations[i];
            item.setOnClickListener(view -> action.run());
            actions.addView(item, new LinearLayout.LayoutParams(
                    0, -1, 1));
        }
        host.place(header, actions, .735f, .15f, .18f, .58f, pageWidth, height);
        clock = ui.text("", 14, UltraUI.WHITE);
        clock.setMaxLines(2);
        clock.setGravity(Gravity.CENTER);
        host.place(header, clock, .922f, .13f, .078f, .67f, pageWidth, height);
        updateClock();
        host.body.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    void updateClock() {
        // Returns while the header is not yet built, because the minute task could run before a
        // clock view exists.
        if (clock == null) return;
        Date now = new Date();
        // Writes the time on the first line and the pt-BR weekday and date on the second. Periods
        // in the abbreviated names are removed.
        clock.setText(new SimpleDateFormat("HH:mm", Locale.US).format(now) + "\n"
                + new SimpleDateFormat("EEE, dd MMM", new Locale("pt", "BR"))
                .format(now).replace(".", ""));
    }

    void prepareChannels() {
        // Reads the "live" catalog, or an empty list if there is none.
        List<Repository.Item> live = repo.catalogs.getOrDefault("live", Collections.emptyList());
        // Rebuilds the index only when the catalog list is a different instance, because the check
        // compares references and not contents.
        if (channelIndex == null || channelIndex.source != live) {
            channelIndex = new SportsData.ChannelIndex(live);
        }
    }

    Feed cachedFeed(String key) {
        try {
            // Any failure while reading or parsing, including missing "at" or "feed" keys, gives
            // the same empty feed with timestamp 0 as a cache miss.
            String cached = repo.db.cached(session, key, CACHE_TTL);
            if (cached != null) {
                JSONObject value = new JSONObject(cached);
                long at = value.getLong("at");
                return new Feed(SportsData.parse(value.getString("feed"), at), at);
            }
        } catch (Exception ignored) {
        }
        return new Feed(Collections.emptyList(), 0);
    }

    Feed fetchFeed(String url, String key) throws Exception {
        networkCalls++;
        // Parsing runs before caching, so a response that makes SportsData.parse throw is never
        // written to the cache. The caller's failure path handles it instead.
        String feed = repo.fetch(url, null);
        long at = System.currentTimeMillis();
        List<SportsData.Game> parsed = SportsData.parse(feed, at);
        // Stores the raw response together with its fetch time, so cachedFeed() can parse it again
        // later with the same timestamp.
        repo.db.cache(session, key, new JSONObject()
                .put("at", at)
                .put("feed", feed)
                .toString());
        return new Feed(parsed, at);
    }

    void receive(Feed today, Feed tomorrow, String warning) {
        todayFeed = today;
        tomorrowFeed = tomorrow;
        games = SportsData.merge(today.games, tomorrow.games);
        // Uses the older timestamp when both feeds have data, and otherwise the one that is not
        // zero. Today at 1000 and tomorrow at 0 gives 1000. Two zeros give 0.
        fetchedAt = today.at != 0 && tomorrow.at != 0
                ? Math.min(today.at, tomorrow.at)
                : Math.max(today.at, tomorrow.at);
        feedWarning = warning;
        // A non-empty warning relabels the refresh button as a retry.
        refreshButton.setText(warning.isEmpty() ? "Atualizar" : "Tentar novamente");
        apply();
    }

    void loadCache() {
        // Takes a new revision, so results of any earlier task are ignored once this one posts.
        int current = ++revision;
        job = repo.io.submit(() -> {
            prepareChannels();
            Feed today = cachedFeed(todayCache);
            Feed tomorrow = cachedFeed(tomorrowCache);
            host.main.post(() -> {
                if (active && current == revision) {
                    receive(today, tomorrow, "");
                    // Chains into a non-forced refresh, which fetches only when a cached feed is
                    // missing or older than REFRESH_TTL.
                    refresh(false);
                }
            });
        });
    }

    void refresh(boolean force) {
        // Skips when inactive, when already loading, or when not forced and both feeds exist with
        // the older one less than 60 s old. Feeds fetched at 10:00:00 and 10:00:30, checked at
        // 10:00:50, give 50 s and the refresh is skipped.
        if (!active || loading || (!force && todayFeed.at > 0 && tomorrowFeed.at > 0
                && System.currentTimeMillis() - Math.min(todayFeed.at, tomorrowFeed.at) < REFRESH_TTL)) return;
        loading = true;
        status.setText("Atualizando...");
        int current = ++revision;
        // Keeps the current feeds so that a failed fetch falls back to the data already shown
        // instead of emptying the list.
        Feed oldToday = todayFeed;
        Feed oldTomorrow = tomorrowFeed;
        job = repo.io.submit(() -> {
            prepareChannels();
            Feed today = oldToday;
            Feed tomorrow = oldTomorrow;
            boolean todayFailed = false;
            boolean tomorrowFailed = false;
            try {
                today = fetchFeed(endpoint, todayCache);
                Feed acceptedToday = today;
                // Shows today's new games before tomorrow's fetch finishes. The status is set
                // after receive(), because apply() overwrites it.
                host.main.post(() -> {
                    if (active && current == revision) {
                        receive(acceptedToday, oldTomorrow, "");
                        status.setText("Atualizando jogos de amanhã...");
                    }
                });
            } catch (Exception error) {
                todayFailed = true;
                Log.w("MaxPlaySports", "Today refresh failed: " + error.getClass().getSimpleName());
            }
            // Stops here if suspend() cancelled the job during the first fetch. No second fetch
            // and no final post follow.
            if (Thread.currentThread().isInterrupted()) return;
            try {
                tomorrow = fetchFeed(tomorrowEndpoint, tomorrowCache);
            } catch (Exception error) {
                tomorrowFailed = true;
                Log.w("MaxPlaySports", "Tomorrow refresh failed: " + error.getClass().getSimpleName());
            }
            Feed finalToday = today;
            Feed finalTomorrow = tomorrow;
            // Chooses a message that names which feed failed. When both fetches succeed the
            // warning is empty and apply() shows the normal game count.
            String warning = todayFailed && tomorrowFailed
                    ? "Não foi possível atualizar os jogos."
                    : todayFailed ? "Não foi possível atualizar os jogos de hoje."
                    : tomorrowFailed ? "Não foi possível atualizar os jogos de amanhã." : "";
            host.main.post(() -> {
                if (active && current == revision) {
                    // loading is cleared only when this result is still current. Otherwise
                    // suspend() has already cleared it.
                    loading = false;
                    receive(finalToday, finalTomorrow, warning);
                }
            });
        });
    }

    void apply() {
        // Does nothing while suspended, so late clicks or posts do not touch hidden views.
        if (!active) return;
        for (Button button : tabs) {
            button.setSelected(button.getTag().equals("sports-filter-" + tab));
        }
        List<SportsData.Game> visible = SportsData.filter(games, tab, competition);
        gameAdapter.submitList(visible);
        // The featured game is chosen from all games, not from the filtered list, so switching
        // tabs does not change the large card.
        SportsData.Game featured = SportsData.featured(games, System.currentTimeMillis());
        if (featured != null) {
            hero.bind(featured);
            hero.setVisibility(View.VISIBLE);
        } else {
            hero.setVisibility(View.INVISIBLE);
        }
        LinkedHashMap<String, SportsData.Game> leaguesSeen = new LinkedHashMap<>();
        // Keeps the first game seen for each competition name in feed order. That game supplies
        // the name and image for the competition card.
        for (SportsData.Game game : games) leaguesSeen.putIfAbsent(game.competition, game);
        leagueAdapter.submitList(new ArrayList<>(leaguesSeen.values()));
        String label = tab.equals("live") ? "AO VIVO"
                : tab.equals("upcoming") ? "PRÓXIMOS JOGOS"
                : tab.equals("finished") ? "ENCERRADOS" : "TODOS OS CAMPEONATOS";
        // A chosen competition replaces the tab label, so a competition tap shows its name in
        // upper case.
        section.setText(competition.isEmpty() ? label : competition.toUpperCase(Locale.ROOT));
        status.setText(visible.isEmpty() ? "Nenhum jogo neste filtro."
                : visible.size() + " jogos · atualizado "
                + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(fetchedAt)));
        // A feed warning replaces the game count and update time in the status line.
        if (!feedWarning.isEmpty()) status.setText(feedWarning);
    }

    void suspend() {
        active = false;
        // Bumping the revision makes any result already posted by a running task be ignored.
        revision++;
        loading = false;
        if (job != null) job.cancel(true);
        host.main.removeCallbacks(pulse);
        host.main.removeCallbacks(minute);
        if (popup != null && popup.isShowing()) {
            popupFocus = popup.getCurrentFocus();
            // Hides the channel dialog instead of dismissing it, because dismissing would run its
            // listener and clear returnPopup and selectedGame.
            popup.hide();
            returnPopup = true;
        }
        // The version picker is not restored on return. Only the channel dialog comes back.
        if (versions != null) versions.dismiss();
    }

    void resume() {
        active = true;
        if (returnPopup && popup != null) {
            popup.show();
            if (popupFocus != null) popupFocus.requestFocus();
        }
        // Removes any pending runs first so that the pulse and minute chains never run twice.
        host.main.removeCallbacks(pulse);
        host.main.postDelayed(pulse, 120_000);
        host.main.removeCallbacks(minute);
        host.main.post(minute);
        // Returning after more than a minute fetches again. Otherwise refresh() returns without
        // work.
        refresh(false);
    }

    void openChannels(SportsData.Game game) {
        selectedGame = game;
        gameFocus = host.getCurrentFocus();
        // Set before the dialog exists, so a suspend() at this point restores the dialog. The
        // dismiss listener clears it.
        returnPopup = true;
        LinearLayout layout = host.column();
        layout.setPadding(ui.px(26), ui.px(22), ui.px(26), ui.px(18));
        layout.setBackground(new TvStyle.Surface(true, ui.px(18), false));
        TextView title = ui.text(game.home + " x " + game.away, 23, UltraUI.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        layout.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView detail = ui.text(game.competition + "\n" + game.when(), 15, UltraUI.MUTED);
        detail.setMaxLines(2);
        detail.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1,
                ui.px(51));
        detailParams.topMargin = ui.px(10);
        layout.addView(detail, detailParams);
        TextView where = ui.text("ESCOLHA ONDE ASSISTIR", 16, UltraUI.GOLD);
        where.setGravity(Gravity.CENTER);
        layout.addView(where, new LinearLayout.LayoutParams(-1, ui.px(40)));
        ScrollView scroll = new ScrollView(host);
        channelList = host.column();
        channelList.setTag("sports-channel-options");
        scroll.addView(channelList);
        // Shows between one and four 54-unit rows. A game with no channels still reserves one row,
        // and seven channels scroll inside four rows.
        int rows = Math.min(4, Math.max(1, game.channels.size()));
        layout.addView(scroll, new LinearLayout.LayoutParams(-1, ui.px(rows * 54)));
        View firstAvailable = null;
        for (SportsData.Channel channel : game.channels) {
            LinearLayout choice = host.row();
            TvStyle.focus(choice, true, ui.px(10));
            choice.setPadding(ui.px(12), 0, ui.px(12), 0);
            choice.setTag(channel.name);
            ImageView icon = new ImageView(host);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            choice.addView(icon, new LinearLayout.LayoutParams(
                    ui.px(54), ui.px(34)));
            load(channel.image, icon);
            TextView name = ui.text(channel.name, 17, UltraUI.WHITE);
            name.setPadding(ui.px(14), 0, 0, 0);
            choice.addView(name, new LinearLayout.LayoutParams(0, -1, 1));
            choice.setContentDescription(channel.name);
            choice.setOnClickListener(view -> chooseChannel(channel));
            LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(-1, ui.px(48));
            choiceParams.setMargins(0, ui.px(3), 0, ui.px(3));
            channelList.addView(choice, choiceParams);
            // Remembers the first channel that has at least one visible catalog match. It gets the
            // initial focus.
            if (firstAvailable == null && !available(channel.name).isEmpty()) firstAvailable = choice;
        }
        popupStatus = ui.text(game.channels.isEmpty()
                ? "Nenhum canal informado para este jogo." : "", 14, UltraUI.MUTED);
        popupStatus.setGravity(Gravity.CENTER);
        layout.addView(popupStatus, new LinearLayout.LayoutParams(-1, ui.px(32)));
        // The lambda reads the popup field when clicked. That field holds this dialog until its
        // dismiss listener sets it to null.
        Button cancel = ui.button("Cancelar", null, () -> popup.dismiss());
        layout.addView(cancel, new LinearLayout.LayoutParams(-1, ui.px(42)));
        popup = dialog(layout, ui.px(570));
        // On dismissal the dialog is not shown again on resume, and focus goes back to the card
        // that opened it.
        popup.setOnDismissListener(dialog -> {
            returnPopup = false;
            selectedGame = null;
            popup = null;
            if (gameFocus != null) gameFocus.requestFocus();
        });
        popup.show();
        // Focus goes to the first playable channel, otherwise to the first listed channel,
        // otherwise to the cancel button when there are no channels.
        View first = firstAvailable != null ? firstAvailable
                : channelList.getChildCount() > 0 ? channelList.getChildAt(0) : cancel;
        first.requestFocus();
    }

    List<Repository.Item> available(String name) {
        // With no index yet, returns a new empty list. Otherwise it takes the index's matches for
        // the name and drops any item repo.hidden reports.
        List<Repository.Item> matches = channelIndex == null
                ? new ArrayList<>() : channelIndex.match(name);
        matches.removeIf(repo::hidden);
        return matches;
    }

    void chooseChannel(SportsData.Channel channel) {
        List<Repository.Item> matchesForChannel = available(channel.name);
        // The dialog stays open with a message, so the user can pick another channel.
        if (matchesForChannel.isEmpty()) {
            popupStatus.setText("Canal não disponível na sua lista.");
            return;
        }
        popupStatus.setText("");
        // A single match plays at once. Two or more open a second dialog to choose a version.
        if (matchesForChannel.size() == 1) {
            play(matchesForChannel.get(0));
            return;
        }
        LinearLayout layout = host.column();
        layout.setPadding(ui.px(22), ui.px(18), ui.px(22), ui.px(18));
        layout.setBackground(new TvStyle.Surface(true, ui.px(15), false));
        TextView title = ui.text(channel.name + " · Escolha a versão", 20, UltraUI.GOLD);
        layout.addView(title, new LinearLayout.LayoutParams(-1, ui.px(38)));
        ScrollView scroll = new ScrollView(host);
        LinearLayout options = host.column();
        scroll.addView(options);
        layout.addView(scroll, new LinearLayout.LayoutParams(-1,
                ui.px(Math.min(5, matchesForChannel.size()) * 51)));
        for (Repository.Item item : matchesForChannel) {
            Button option = ui.button(item.name, null, () -> {
                versions.dismiss();
                play(item);
            });
            option.setTag(item.id);
            LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(-1, ui.px(45));
            optionParams.setMargins(0, ui.px(3), 0, ui.px(3));
            options.addView(option, optionParams);
        }
        Button back = ui.button("Voltar", null, () -> versions.dismiss());
        layout.addView(back, new LinearLayout.LayoutParams(-1, ui.px(40)));
        versions = dialog(layout, ui.px(530));
        versions.show();
        // Safe to index 0 because this branch runs only with at least two matches.
        options.getChildAt(0).requestFocus();
    }

    void play(Repository.Item item) {
        // The player opens only through host.protect. The channel dialog is hidden, not dismissed,
        // so it comes back on resume with focus where it was.
        host.protect(item, () -> {
            popupFocus = popup.getCurrentFocus();
            popup.hide();
            host.openNativePlayer(item, 0L);
        });
    }

    Dialog dialog(View content, int width) {
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        // A transparent window background lets the rounded Surface drawn by the content show at
        // its corners.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = .74f;
        window.setAttributes(params);
        // Touches outside do not close the dialog, so it closes only through its buttons or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    void load(String url, ImageView target) {
        // The same launcher image stands in while loading and when a URL fails.
        Glide.with(host).load(url).fitCenter()
                .placeholder(R.drawable.cine_launcher)
                .error(R.drawable.cine_launcher)
                .into(target);
    }

    final class GameHolder extends RecyclerView.ViewHolder {
        final GameView card;

        GameHolder(GameView card) {
            super(card);
            this.card = card;
        }
    }

    final class GameAdapter extends ListAdapter<SportsData.Game, GameHolder> {
        GameAdapter() {
            super(DIFF);
            // Delays restoring the saved scroll position until the adapter has items, which
            // matters because the list starts empty until the cache arrives.
            setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        }

        @Override
        public void onBindViewHolder(GameHolder holder, int position) {
            holder.card.bind(getItem(position));
        }

        @Override
        public GameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            GameView card = new GameView(false);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    (host.getResources().getDisplayMetrics().widthPixels - ui.px(56)) / 6
                            - ui.px(8), ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(ui.px(3), ui.px(3), ui.px(5), ui.px(3));
            card.setLayoutParams(params);
            return new GameHolder(card);
        }

        @Override
        public void onViewRecycled(GameHolder holder) {
            // Cancels pending image loads so that a reused card does not show a logo that arrives
            // late from its previous game.
            Glide.with(host).clear(holder.card.homeLogo);
            Glide.with(host).clear(holder.card.awayLogo);
            Glide.with(host).clear(holder.card.competitionLogo);
        }
    }

    static class LeagueHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        LeagueHolder(View view, ImageView image, TextView title) {
            super(view);
            this.image = image;
            this.title = title;
        }
    }

    final class LeagueAdapter extends ListAdapter<SportsData.Game, LeagueHolder> {
        LeagueAdapter() {
            // Competition cards are the same item when their names match and are redrawn only when
            // their image URL changes.
            super(new DiffUtil.ItemCallback<SportsData.Game>() {
                @Override
                public boolean areItemsTheSame(SportsData.Game first, SportsData.Game second) {
                    return first.competition.equals(second.competition);
                }

                @Override
                public boolean areContentsTheSame(SportsData.Game first, SportsData.Game second) {
                    return first.competitionImage.equals(second.competitionImage);
                }
            });
        }

        @Override
        public void onBindViewHolder(LeagueHolder holder, int position) {
            SportsData.Game game = getItem(position);
            holder.title.setText(game.competition);
            holder.itemView.setContentDescription(game.competition);
            // Switches to the "leagues" tab filtered to this competition. The tab buttons clear
            // the filter again.
            holder.itemView.setOnClickListener(view -> {
                tab = "leagues";
                competition = game.competition;
                apply();
            });
            load(game.competitionImage, holder.image);
        }

        @Override
        public LeagueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout item = host.row();
            item.setPadding(ui.px(12), ui.px(6), ui.px(10), ui.px(6));
            TvStyle.focus(item, true, ui.px(10));
            item.setBackground(new Arena());
            // View.setForeground is available only on a FrameLayout below API 23, so this row gets
            // the focus overlay only from 23 on.
            if (Build.VERSION.SDK_INT >= 23) {
                item.setForeground(new TvStyle.Surface(true, ui.px(10), true));
            }
            item.setClipToOutline(true);
            // Clipping to a rounded outline keeps the stadium background and overlay inside the
            // 10-unit corners.
            item.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                            ui.px(10));
                }
            });
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    (host.getResources().getDisplayMetrics().widthPixels - ui.px(56))
                            / 5 - ui.px(8), ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(ui.px(3), ui.px(3), ui.px(5), ui.px(3));
            item.setLayoutParams(params);
            ImageView image = new ImageView(host);
            item.addView(image, new LinearLayout.LayoutParams(ui.px(60), -1));
            TextView title = ui.text("", 15, UltraUI.WHITE);
            title.setPadding(ui.px(9), 0, 0, 0);
            title.setMaxLines(2);
            item.addView(title, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            return new LeagueHolder(item, image, title);
        }

        @Override
        public void onViewRecycled(LeagueHolder holder) {
            Glide.with(host).clear(holder.image);
        }
    }

    final class GameView extends FrameLayout {
        /**
         * Chooses between the featured layout, with larger text and a gold "choose channel" badge,
         * and the compact layout used in the list.
         */
        final boolean large;
        final ImageView homeLogo;
        final ImageView awayLogo;
        final ImageView competitionLogo;
        final TextView homeName;
        final TextView awayName;
        final TextView competitionName;
        final TextView score;
        final TextView when;
        final TextView badge;
        /**
         * The game last passed to bind(). A click before any bind() opens nothing.
         */
        SportsData.Game game;

        GameView(boolean large) {
            super(host);
            this.large = large;
            setPadding(ui.px(large ? 20 : 8), ui.px(8), ui.px(large ? 20 : 8), ui.px(8));
            TvStyle.focus(this, true, ui.px(12));
            setBackground(new Arena());
            setForeground(new TvStyle.Surface(true, ui.px(12), true));
            setClipToOutline(true);
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ui.px(12));
                }
            });
            homeLogo = new ImageView(host);
            awayLogo = new ImageView(host);
            competitionLogo = new ImageView(host);
            homeName = ui.text("", large ? 24 : 10, UltraUI.WHITE);
            awayName = ui.text("", large ? 24 : 10, UltraUI.WHITE);
            competitionName = ui.text("", large ? 16 : 10, UltraUI.WHITE);
            score = ui.text("", large ? 40 : 19, UltraUI.GOLD);
            when = ui.text("", large ? 17 : 11, UltraUI.WHITE);
            badge = ui.text("", large ? 19 : 12, large ? Color.BLACK : UltraUI.WHITE);
            for (TextView text : new TextView[]{homeName, awayName, competitionName, score, when, badge}) {
                text.setGravity(Gravity.CENTER);
                text.setTypeface(null, Typeface.BOLD);
            }
            homeName.setMaxLines(2);
            awayName.setMaxLines(2);
            competitionName.setMaxLines(2);
            for (View view : new View[]{homeLogo, awayLogo, competitionLogo, homeName, awayName,
                    competitionName, score, when, badge}) addView(view);
            setOnClickListener(view -> {
                if (game != null) openChannels(game);
            });
        }

        void position(View view, float x, float y, float width, float height,
                      int pageWidth, int pageHeight) {
            // Turns fractional coordinates into absolute margins and size. In a 1000 × 400 area, x
            // .12 and width .21 give a left margin of 120 and a width of 210.
            LayoutParams params = new LayoutParams(Math.round(pageWidth * width),
                    Math.round(pageHeight * height));
            params.leftMargin = Math.round(pageWidth * x);
            params.topMargin = Math.round(pageHeight * y);
            view.setLayoutParams(params);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Positions are computed inside the padding, so the text and logos keep clear of the
            // card edges.
            int usableWidth = width - getPaddingLeft() - getPaddingRight();
            int usableHeight = height - getPaddingTop() - getPaddingBottom();
            // Layout params are reassigned on every size change, so the children's positions
            // follow the card's current size.
            if (large) {
                position(homeLogo, .12f, .04f, .21f, .69f, usableWidth, usableHeight);
                position(awayLogo, .67f, .04f, .21f, .69f, usableWidth, usableHeight);
                position(homeName, .045f, .74f, .35f, .20f, usableWidth, usableHeight);
                position(awayName, .605f, .74f, .35f, .20f, usableWidth, usableHeight);
                position(competitionLogo, .46f, 0f, .08f, .23f, usableWidth, usableHeight);
                position(competitionName, .35f, .24f, .30f, .13f, usableWidth, usableHeight);
                position(score, .40f, .38f, .20f, .23f, usableWidth, usableHeight);
                position(when, .34f, .62f, .32f, .12f, usableWidth, usableHeight);
                position(badge, .36f, .79f, .28f, .20f, usableWidth, usableHeight);
            } else {
                position(competitionLogo, .06f, 0f, .20f, .23f, usableWidth, usableHeight);
                position(competitionName, .29f, 0f, .67f, .24f, usableWidth, usableHeight);
                position(homeLogo, .08f, .25f, .30f, .36f, usableWidth, usableHeight);
                position(awayLogo, .62f, .25f, .30f, .36f, usableWidth, usableHeight);
                position(score, .36f, .35f, .28f, .20f, usableWidth, usableHeight);
                position(homeName, 0f, .63f, .48f, .20f, usableWidth, usableHeight);
                position(awayName, .52f, .63f, .48f, .20f, usableWidth, usableHeight);
                position(when, 0f, .84f, 1f, .15f, usableWidth, usableHeight);
                position(badge, .08f, .84f, .84f, .16f, usableWidth, usableHeight);
            }
        }

        void bind(SportsData.Game value) {
            game = value;
            setTag(value.id);
            setContentDescription(value.home + " x " + value.away + " · " + value.badge());
            homeName.setText(value.home.toUpperCase(Locale.ROOT));
            awayName.setText(value.away.toUpperCase(Locale.ROOT));
            competitionName.setText(value.competition);
            score.setText(value.versus());
            // Live games show their status text and finished games their time. Other games show
            // when().
            when.setText(value.phase == SportsData.Phase.LIVE ? "AO VIVO · " + value.status
                    : value.phase == SportsData.Phase.FINISHED ? "ENCERRADO · " + value.time
                    : value.when());
            badge.setText(large ? "▶  ESCOLHER CANAL"
                    : value.phase == SportsData.Phase.LIVE ? "AO VIVO"
                    : value.phase == SportsData.Phase.FINISHED ? "ENCERRADO" : value.when());
            // The featured badge is gold. Compact badges are red for live games, blue for finished
            // ones and translucent dark for the rest.
            badge.setBackground(UltraUI.box(large ? UltraUI.GOLD
                    : value.phase == SportsData.Phase.LIVE ? 0xFFD90C18
                    : value.phase == SportsData.Phase.FINISHED ? 0xFF4285C5
                    : 0x99080808, large ? UltraUI.GOLD : 0x555555, ui.px(large ? 20 : 8)));
            // Compact cards hide the when line, because their badge already carries the phase or
            // the kick-off.
            if (!large) when.setVisibility(View.GONE);
            load(value.homeImage, homeLogo);
            load(value.awayImage, awayLogo);
            load(value.competitionImage, competitionLogo);
        }
    }

    final class Arena extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (stadium != null) {
                // Takes the larger scale so both sides cover the bounds. Bounds of 300 × 150 with
                // a 600 × 400 bitmap give max(0.5, 0.375) = 0.5, a 300 × 200 image and a top at
                // −25.
                float scale = Math.max(bounds.width() / (float) stadium.getWidth(),
                        bounds.height() / (float) stadium.getHeight());
                float width = stadium.getWidth() * scale;
                float height = stadium.getHeight() * scale;
                canvas.drawBitmap(stadium, null, new RectF((bounds.width() - width) / 2f,
                        (bounds.height() - height) / 2f, (bounds.width() + width) / 2f,
                        (bounds.height() + height) / 2f), paint);
            } else {
                canvas.drawColor(0xFF14090B);
            }
            paint.setShader(new LinearGradient(0, 0, 0, bounds.bottom,
                    new int[]{0x05080808, 0x28080808, 0xA6080808},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
            // Removes the shader so the next draw starts without it, because the paint is kept
            // between draws.
            paint.setShader(null);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        /**
         * The cover image or the solid fallback colour fills the whole bounds, so the drawable
         * reports itself as opaque.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * Holds a parsed game list with the time it was fetched. A time of 0 marks an empty feed that
     * refresh() treats as stale.
     */
    static final class Feed {
        final List<SportsData.Game> games;
        final long at;

        Feed(List<SportsData.Game> games, long at) {
            this.games = games;
            this.at = at;
        }
    }
}
