/*
 * Builds the video catalog and player pages inside the activity's root layout, and drives them
 * with the D-pad. The catalog is a vertical list of horizontal rows, one per search query. Rows
 * load lazily on one background thread. Each load first consults VideoFeedCache, and results come
 * back to the main thread only if the catalogRequest epoch still matches. Selecting a card records
 * history and metadata in preferences, then opens a player page whose WebView hosts a YouTube
 * embed. That WebView floats over a placeholder slot, is polled each second for position and
 * errors, and can go fullscreen either from the button or from the page itself. The activity's
 * leaveScreen and resumeScreen hooks are swapped per page so leaving cancels loads or tears the
 * player down.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

final class VideosScreen {
    /**
     * A single daemon worker runs catalog searches one at a time in submit order, so rows fill
     * sequentially and the thread never keeps the process alive.
     */
    static final ExecutorService discovery = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VideosDiscovery");
        t.setDaemon(true);
        return t;
    });

    final MainActivity activity;
    final Repository repo;
    final VideoCatalogRepository catalog;
    /**
     * Design units are laid out for a 1600x900 canvas; the smaller axis ratio wins so nothing
     * overflows, e.g. 1920x1080 gives 1.2 on both axes.
     */
    final float scale;
    final int usableWidth;
    /**
     * Five cards and four 16-unit gaps fill the width; at scale 1.2, usableWidth is 1920 - 96 =
     * 1824, px(16) is 19, and (1824 - 76) / 5 gives 349 pixels by integer division.
     */
    final int cardWidth;
    /**
     * Every video shown in any row this session, deduplicated by id; it feeds the player's
     * next-videos row and is the first place saved lists look for metadata.
     */
    final List<VideoItem> videos = new ArrayList<>();
    final List<FeedRow> feeds = new ArrayList<>();
    /**
     * Futures of loads in flight, kept so a new search or leaving the page can cancel them.
     */
    final List<Future<?>> requests = new ArrayList<>();
    final Handler playerHandler = new Handler(Looper.getMainLooper());

    /**
     * Points at whichever header's search field was built last, which is the player header while
     * the player is open; homeSearch keeps the catalog's own field.
     */
    EditText search;
    TextView status;
    LinearLayout rows;
    LinearLayout playerShell;
    FeedRow nextRow;
    FrameLayout playerPreview;
    FrameLayout.LayoutParams previewBounds;
    View playerCustomView;
    WebChromeClient.CustomViewCallback playerCustomCallback;
    View fullscreenButton;
    View favoriteButton;
    View listButton;
    Button headerHome;
    Button headerSettings;
    LinearLayout content;
    ScrollView homeScroll;
    WebView playerWebView;
    Runnable playerPoll;
    VideoItem selected;
    boolean searchResults;
    boolean homeActive;
    boolean playerFullscreen;
    boolean nativeFullscreen;
    boolean retryScheduled;
    FeedRow returnRow;
    EditText homeSearch;
    View catalogReturnFocus;
    /**
     * Epoch counter: each load captures it, and any later bump (home, search, saved list, leaving)
     * makes a result that arrives afterwards be dropped unseen.
     */
    int catalogRequest;
    /**
     * Last position in seconds reported by the player poll; a recreated player seeks back to it,
     * and play() resets it for a new video.
     */
    double resumeVideoTime;
    /**
     * Together with returnRow, this remembers which catalog card opened the player, so focus can
     * go back to it on return.
     */
    int returnPosition;

    VideosScreen(MainActivity activity) {
        this.activity = activity;
        repo = activity.repo;
        catalog = new VideoCatalogRepository(repo);
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        scale = Math.min(m.widthPixels / 1600f, m.heightPixels / 900f);
        usableWidth = m.widthPixels - px(80);
        cardWidth = (usableWidth - px(16) * 4) / 5;
    }

    /**
     * Rounds to whole pixels and never returns below 1, so thin borders and small margins stay
     * visible on small screens.
     */
    int px(float v) {
        return Math.max(1, Math.round(v * scale));
    }

    TextView text(String value, float sp, int color) {
        TextView t = new TextView(activity);
        t.setText(value);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(sp));
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        return t;
    }

    /**
     * Gives each control a generated id so next-focus links can point at it. It also swaps the
     * platform focus highlight and press animation for the app's own outline drawable.
     */
    void surface(View v, boolean button) {
        v.setId(View.generateViewId());
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.setClickable(true);
        v.setBackground(new VideoVisuals.Outline(px(13), button));
        // The default focus highlight exists only from API 26, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.setDefaultFocusHighlightEnabled(false);
        v.setStateListAnimator(null);
    }

    Button button(String label, String icon, Runnable action) {
        Button b = new Button(activity);
        b.setText(label);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(21));
        b.setTextColor(VideoVisuals.WHITE);
        b.setAllCaps(false);
        b.setPadding(px(12), 0, px(12), 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        surface(b, true);
        // An empty icon name yields a text-only button, as the row state button uses.
        if (!icon.isEmpty()) {
            b.setCompoundDrawables(new CineStyle.Icon(icon, px(27), VideoVisuals.WHITE), null, null, null);
            b.setCompoundDrawablePadding(px(9));
        }
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * After the activity builds a fresh page, this inserts the animated background at index 0. The
     * loop then starts at 1 to skip it and hides every other root child except the body, such as a
     * leftover player preview.
     */
    void page(String route, boolean push) {
        activity.page(route, push);
        activity.body.setPadding(px(40), px(20), px(40), px(8));
        activity.root.addView(new VideoVisuals.Background(activity), 0, new FrameLayout.LayoutParams(-1, -1));
        for (int i = 1; i < activity.root.getChildCount(); i++) {
            View child = activity.root.getChildAt(i);
            if (child != activity.body) child.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the catalog page once: a header, a scrolling column of rows, and a status line. It
     * also installs the leave and resume hooks that pause and restart loading around other
     * screens.
     */
    void show() {
        page("videos", true);
        homeActive = true;
        searchResults = false;
        feeds.clear();

        content = activity.column();
        activity.body.addView(content, new LinearLayout.LayoutParams(-1, -1));
        buildHeader(content, false);
        // Saved now because opening the player builds a second header that overwrites search.
        homeSearch = search;

        homeScroll = new ScrollView(activity);
        homeScroll.setTag("videos-home-scroll");
        homeScroll.setFillViewport(false);
        homeScroll.setClipToPadding(false);
        homeScroll.setVerticalScrollBarEnabled(false);
        rows = activity.column();
        rows.setClipChildren(false);
        homeScroll.addView(rows, new FrameLayout.LayoutParams(-1, -2));
        content.addView(homeScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        status = text("", 16, VideoVisuals.MUTED);
        status.setTag("videos-status");
        status.setVisibility(View.GONE);
        content.addView(status, new LinearLayout.LayoutParams(-1, px(24)));

        // Scrolling reveals new rows, so each scroll step checks whether any row has come within
        // reach and should start loading.
        homeScroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> loadVisible());
        // Leaving cancels all work and clears each row's loading flag. Without that, rows whose
        // cancelled task never posted back would stay marked loading and never retry.
        activity.leaveScreen = () -> {
            homeActive = false;
            catalogRequest++;
            for (Future<?> f : requests) f.cancel(true);
            requests.clear();
            for (FeedRow f : feeds) f.loading = false;
        };
        activity.resumeScreen = () -> {
            homeActive = true;
            // Returning from the player restores the catalog field as the active search field
            // before reloading visible rows and restoring focus.
            search = homeSearch;
            loadVisible();
            restoreCatalogFocus();
        };
        populateHome();
        search.requestFocus();
    }

    void populateHome() {
        // Drops a search still in flight, as runSearch and openSaved do for earlier requests.
        catalogRequest++;
        searchResults = false;
        // The status line tells of a search; the home rows and saved lists hide it.
        status.setVisibility(View.GONE);
        rows.removeAllViews();
        feeds.clear();
        videos.clear();
        // Each pair is a visible row title and the search query used to fill it.
        String[][] sections = {
                {"Em alta", "vídeos em alta Brasil"},
                {"Notícias", "notícias Brasil hoje"},
                {"Infantil", "desenhos infantis em português"},
                {"Música", "música brasileira"},
                {"Games", "games Brasil"},
                {"Esportes", "esportes Brasil melhores momentos"},
                {"Tecnologia", "tecnologia Brasil"}
        };
        for (String[] section : sections) {
            FeedRow row = new FeedRow(section[0], section[1], false);
            feeds.add(row);
            rows.addView(row.box);
        }
        homeScroll.scrollTo(0, 0);
        // Deferred until layout so row tops and the scroll height are known when loadVisible
        // measures them.
        rows.post(this::loadVisible);
    }

    /**
     * Builds one header row: brand, title, search field, home, settings and clock. It is used both
     * by the catalog and, with playerHeader set, by the player, which changes the search tag, the
     * Home action and where D-pad down goes.
     */
    void buildHeader(LinearLayout parent, boolean playerHeader) {
        LinearLayout header = activity.row();
        header.setTag("videos-header");
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, 0, 0, px(10));
        VideoVisuals.Brand brand = new VideoVisuals.Brand(activity);
        header.addView(brand, new LinearLayout.LayoutParams(px(160), px(65)));

        TextView title = text("│  Vídeos", 28, VideoVisuals.WHITE);
        title.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(title, new LinearLayout.LayoutParams(px(180), -1));

        search = new EditText(activity);
        search.setId(View.generateViewId());
        search.setTag(playerHeader ? "videos-player-search" : "videos-search");
        search.setHint("Buscar vídeos, canais ou temas...");
        search.setContentDescription("Buscar vídeos, canais ou temas");
        search.setSingleLine(true);
        search.setTextColor(VideoVisuals.WHITE);
        search.setHintTextColor(VideoVisuals.MUTED);
        search.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(21));
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        search.setPadding(px(21), 0, px(14), 0);
        search.setBackground(new VideoVisuals.SearchBorder(px(14), Math.max(1f, scale)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) search.setDefaultFocusHighlightEnabled(false);
        search.setCompoundDrawables(new CineStyle.Icon("search", px(26), VideoVisuals.WHITE), null, null, null);
        search.setCompoundDrawablePadding(px(18));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, px(58), 1);
        searchParams.setMargins(px(10), 0, px(22), 0);
        header.addView(search, searchParams);

        // On the player, Home acts as back. On a search or saved list, it clears the query and
        // rebuilds the default rows. On the default rows, it leaves for the app's home.
        headerHome = button("Início", "home", () -> {
            if (playerHeader) activity.onBackPressed();
            else if (searchResults) {
                homeSearch.setText("");
                populateHome();
            } else activity.home(false);
        });
        headerHome.setTag("videos-home");
        header.addView(headerHome, new LinearLayout.LayoutParams(px(127), px(58)));

        headerSettings = button("", "settings", activity::settings);
        headerSettings.setContentDescription("Configurações");
        headerSettings.setTag("videos-settings");
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(px(60), px(58));
        settingsParams.leftMargin = px(14);
        header.addView(headerSettings, settingsParams);

        TextView clock = text("", 23, VideoVisuals.WHITE);
        // Set now and again at each minute's turn. A header that is not shown holds its next post
        // until it is shown again.
        new Runnable() {
            @Override
            public void run() {
                clock.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
                // Waits until the next whole minute; 15,000 ms into a minute gives a 45,000 ms
                // delay, so the clock flips close to the minute boundary.
                clock.postDelayed(this, 60_000 - System.currentTimeMillis() % 60_000);
            }
        }.run();
        clock.setGravity(Gravity.CENTER);
        header.addView(clock, new LinearLayout.LayoutParams(px(106), px(58)));
        parent.addView(header, new LinearLayout.LayoutParams(-1, px(72)));

        search.setNextFocusRightId(headerHome.getId());
        headerHome.setNextFocusLeftId(search.getId());
        headerHome.setNextFocusRightId(headerSettings.getId());
        headerSettings.setNextFocusLeftId(headerHome.getId());
        // Settings points right at itself so D-pad right stops there and does not leave the
        // header.
        headerSettings.setNextFocusRightId(headerSettings.getId());
        // Listeners keep this header's own controls, even after a later header replaces the fields.
        EditText field = search;
        Button homeControl = headerHome;
        field.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts both the keyboard's search action and a physical Enter key-down, since
            // remotes and hardware keyboards report Enter differently.
            boolean submit = actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
            if (submit) searchFrom(field, playerHeader);
            return submit;
        });
        field.setOnKeyListener((v, key, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (playerHeader && fullscreenButton != null) fullscreenButton.requestFocus();
                else focusFeed(0, 0);
                return true;
            }
            // Right only leaves the field when the cursor is at the end of the text, so the user
            // can still move the cursor within the query.
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT
                    && field.getSelectionEnd() == field.length()) {
                homeControl.requestFocus();
                return true;
            }
            // Up is swallowed because nothing sits above the header.
            if (key == KeyEvent.KEYCODE_DPAD_UP) return true;
            // Center opens the soft keyboard explicitly, since focusing the field with the D-pad
            // does not.
            if (key == KeyEvent.KEYCODE_DPAD_CENTER) {
                InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                input.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                return true;
            }
            return false;
        });
        for (Button control : new Button[]{headerHome, headerSettings}) {
            control.setOnKeyListener((v, key, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (playerHeader && fullscreenButton != null) fullscreenButton.requestFocus();
                    else focusFeed(0, 0);
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Ignores blank queries. When called from the player, it backs out to the catalog first and
     * copies the query into the catalog field, because runSearch reads search and works on the
     * catalog's rows.
     */
    void searchFrom(EditText field, boolean fromPlayer) {
        String query = field.getText().toString().trim();
        if (query.isEmpty()) return;
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(field.getWindowToken(), 0);
        if (fromPlayer) {
            activity.onBackPressed();
            homeSearch.setText(query);
            search = homeSearch;
        }
        runSearch();
    }

    /**
     * Replaces all rows with one results row for the query. It bumps the epoch and cancels pending
     * loads so older rows cannot write into the new page.
     */
    private void runSearch() {
        String query = search.getText().toString().trim();
        if (query.isEmpty()) return;
        catalogRequest++;
        for (Future<?> f : requests) f.cancel(true);
        requests.clear();
        searchResults = true;
        rows.removeAllViews();
        feeds.clear();
        videos.clear();
        status.setText("Buscando vídeos...");
        status.setVisibility(View.VISIBLE);
        // The row's query is the raw text, so its cache key and retry button both reuse it.
        FeedRow row = new FeedRow("Resultados para “" + query + "”", query, false);
        feeds.add(row);
        rows.addView(row.box);
        homeScroll.scrollTo(0, 0);
        load(row);
    }

    /**
     * Starts loading every idle row whose top is within 180 design units below the visible area,
     * so rows are ready just before they scroll in. It does nothing when another screen is active,
     * and rows that failed wait for a retry or a press on their state button.
     */
    void loadVisible() {
        if (!homeActive || !"videos".equals(activity.route)) return;
        int bottom = homeScroll.getScrollY() + homeScroll.getHeight() + px(180);
        for (FeedRow f : feeds) {
            if (f.box.getTop() < bottom && !f.loaded && !f.loading && !f.failed) load(f);
        }
    }

    /**
     * Puts results into a row while keeping paging and keyboard focus steady across a refresh. The
     * shown count keeps any pages already expanded but starts at 10, clamped to the result size:
     * 25 results on a first load show 10, and a later refresh after paging to 20 shows 20.
     */
    void display(FeedRow feed, List<VideoItem> result, boolean fromCache) {
        boolean stateFocused = feed.state.hasFocus();
        boolean hadFocus = feed.list.hasFocus();
        int lastPosition = feed.lastPosition;
        // Remembers the focused card's id so focus can follow that video if a refresh reorders the
        // list.
        String lastId = hadFocus && lastPosition >= 0 && lastPosition < feed.adapter.data.size()
                ? feed.adapter.data.get(lastPosition).id : "";
        feed.loaded = true;
        feed.all = new ArrayList<>(result);
        feed.shown = Math.min(result.size(), Math.max(10, feed.shown));
        feed.adapter.submit(new ArrayList<>(result.subList(0, feed.shown)));
        feed.state.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
        feed.state.setText("Nenhum vídeo encontrado. OK para tentar novamente.");
        // Adds only unseen ids, so a video in several rows appears once in the next-videos row.
        for (VideoItem item : result) {
            if (videos.stream().noneMatch(v -> v.id.equals(item.id))) videos.add(item);
        }
        if (searchResults)
            status.setText(fromCache ? "Resultados salvos · atualizando em segundo plano"
                    : "Resultados reais da busca no YouTube");
        if (hadFocus) {
            // Falls back to the old index clamped to the new size; a result of size 0 gives -1,
            // and then no card is focused.
            int target = Math.min(lastPosition, result.size() - 1);
            for (int i = 0; i < result.size(); i++) {
                if (result.get(i).id.equals(lastId)) {
                    target = i;
                    break;
                }
            }
            if (target >= 0) feed.focus(target);
        } else if (feed.pendingFocus >= 0 && stateFocused) {
            feed.focus(feed.pendingFocus);
        } else feed.pendingFocus = -1;
    }

    /**
     * Sets at most one delayed reload for the time the catalog reports the rate limit ends. It
     * fires one second after that time, and at least one second from now, then clears failures on
     * the rows shown by then.
     */
    void scheduleRetry() {
        if (retryScheduled) return;
        long delay = catalog.retryAt() - System.currentTimeMillis();
        if (delay <= 0L) return;
        retryScheduled = true;
        activity.main.postDelayed(() -> {
            retryScheduled = false;
            // Only a page that was left skips it. It serves whatever rows show by then: a search
            // made during the block could schedule no retry of its own while this one waited.
            if (!homeActive) return;
            for (FeedRow feed : feeds) if (feed.failed) {
                feed.failed = false;
                feed.loaded = false;
            }
            loadVisible();
            prefetchNext();
        }, Math.max(1000L, delay + 1000L));
    }

    /**
     * Loads at most one idle row, even off-screen, while the default rows are showing and no rate
     * limit is in force. Because display calls this after each success, rows fill one after
     * another without flooding the worker.
     */
    void prefetchNext() {
        if (!homeActive || searchResults || !"videos".equals(activity.route)
                || System.currentTimeMillis() < catalog.retryAt()) return;
        for (FeedRow row : feeds)
            if (!row.loaded && !row.loading && !row.failed) {
                load(row);
                return;
            }
    }

    /**
     * Loads a row unless it is already loading or loaded. A fresh cache entry is shown at once and
     * chains to the next row. Otherwise any stale entry is shown while a background search
     * refreshes the row. The result is applied only if the page is still active and the epoch has
     * not moved.
     */
    void load(FeedRow feed) {
        if (feed.loading || feed.loaded) return;
        feed.loading = true;
        feed.failed = false;
        feed.state.setText("Carregando vídeos...");
        int epoch = catalogRequest;
        // Separate cache keys for configured and public catalog sources keep results from one mode
        // out of the other.
        String key = (catalog.configured() ? "official:" : "public:") + feed.query;
        List<VideoItem> cached = VideoFeedCache.get(key, repo.prefs);
        if (cached != null) {
            feed.loading = false;
            display(feed, cached, false);
            prefetchNext();
            return;
        }
        List<VideoItem> stale = VideoFeedCache.stale(key, repo.prefs);
        // An empty stale list is not shown, so the row keeps its loading text instead of flashing
        // a no-results message.
        if (stale != null && !stale.isEmpty()) display(feed, stale, true);
        Future<?> request = discovery.submit(() -> {
            try {
                // Checks the cache again on the worker, because an earlier task on the same single
                // thread may have filled this key while this one waited.
                List<VideoItem> result = VideoFeedCache.get(key, repo.prefs);
                if (result == null) {
                    result = catalog.search(feed.query);
                    VideoFeedCache.put(key, result, repo.prefs);
                }
                List<VideoItem> data = result;
                activity.main.post(() -> {
                    if (homeActive && epoch == catalogRequest) {
                        feed.loading = false;
                        display(feed, data, false);
                        prefetchNext();
                    }
                });
            } catch (Exception ex) {
                // A cancelled task restores the interrupt flag and posts nothing; the code that
                // cancelled it has already reset or replaced the row.
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    return;
                }
                Log.w("VideosFeed", "Failed section: " + feed.query, ex);
                activity.main.post(() -> {
                    if (homeActive && epoch == catalogRequest) {
                        feed.loading = false;
                        feed.failed = true;
                        if (ex instanceof VideoCatalogRepository.TemporarilyLimited) scheduleRetry();
                        // If stale items are already displayed, they stay, and only the search
                        // status reports that the refresh failed.
                        if (feed.loaded) {
                            if (searchResults)
                                status.setText("Resultados salvos · atualização indisponível no momento");
                            return;
                        }
                        feed.state.setVisibility(View.VISIBLE);
                        // A rate-limit exception carries its own user-facing message, so it is
                        // shown as is.
                        feed.state.setText(ex instanceof VideoCatalogRepository.TemporarilyLimited
                                ? ex.getMessage() : "Não foi possível carregar. OK para tentar novamente.");
                    }
                });
            }
        });
        requests.add(request);
    }

    /**
     * Moves focus to a row and column. A row of -1 means above the first row, so the search field
     * takes focus. Rows past the end are ignored. Otherwise the row is scrolled into view and
     * loaded if needed, and focus waits on its state button until cards exist.
     */
    void focusFeed(int row, int column) {
        if (row < 0) {
            homeSearch.requestFocus();
            return;
        }
        if (row >= feeds.size()) return;
        FeedRow feed = feeds.get(row);
        feed.pendingFocus = column;
        homeScroll.requestChildRectangleOnScreen(rows, new Rect(0, feed.box.getTop(), rows.getWidth(), feed.box.getBottom()), false);
        if (!feed.loaded && !feed.failed) load(feed);
        feed.focus(column);
    }

    /**
     * Runs 150 ms later so the rebuilt page has laid out. It is skipped if another page has been
     * built meanwhile, as seen by a changed generation. The remembered card is preferred over the
     * remembered view, which may have been detached.
     */
    void restoreCatalogFocus() {
        int epoch = activity.generation;
        activity.root.postDelayed(() -> {
            if (epoch != activity.generation || !"videos".equals(activity.route)) return;
            if (returnRow != null && feeds.contains(returnRow)) returnRow.focus(returnPosition);
            else if (catalogReturnFocus != null && catalogReturnFocus.isAttachedToWindow()) catalogReturnFocus.requestFocus();
        }, 150);
    }

    /**
     * Remembers where focus was only when starting from the catalog, not when switching videos
     * inside the player, then records the video and opens it.
     */
    private void play(VideoItem item) {
        if ("videos".equals(activity.route)) {
            catalogReturnFocus = activity.getCurrentFocus();
            homeSearch = search;
        }
        selected = item;
        resumeVideoTime = 0d;
        repo.prefs.edit().putString("youtube_last_video", item.id).apply();
        rememberHistory(item);
        showPlayer(item);
    }

    /**
     * Keeps a comma-joined list of ids, newest first. Duplicates of the current id are dropped and
     * the list is capped at 30: count starts at 1 for the new id and at most 29 older ids pass the
     * check.
     */
    private void rememberHistory(VideoItem item) {
        String[] old = repo.prefs.getString("youtube_history", "").split(",");
        StringBuilder out = new StringBuilder(item.id);
        int count = 1;
        for (String id : old) {
            if (!id.isEmpty() && !id.equals(item.id) && count++ < 30) out.append(',').append(id);
        }
        repo.prefs.edit().putString("youtube_history", out.toString()).apply();
        remember(item);
    }

    /**
     * Stores the fields a card displays under a per-id key, so saved lists can show videos that
     * are no longer in memory. A failure just skips the write.
     */
    void remember(VideoItem item) {
        try {
            JSONObject json = new JSONObject()
                    .put("id", item.id).put("title", item.title).put("channel", item.channel)
                    .put("description", item.description).put("thumbnail", item.thumbnail)
                    .put("duration", item.duration).put("published", item.published)
                    .put("views", item.views).put("viewText", item.viewText);
            repo.prefs.edit().putString("youtube_meta_" + item.id, json.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a saved list from an id collection. History keeps its stored order, while favorites
     * and watchlist come from an unordered set. Each id prefers the in-memory item and otherwise
     * rebuilds one from stored metadata; ids whose metadata is missing or unparsable are skipped.
     */
    List<VideoItem> saved(String key) {
        List<VideoItem> result = new ArrayList<>();
        Collection<String> ids = key.equals("youtube_history")
                ? Arrays.asList(repo.prefs.getString(key, "").split(","))
                : repo.prefs.getStringSet(key, Collections.<String>emptySet());
        for (String id : ids) {
            VideoItem current = null;
            for (VideoItem video : videos) {
                if (video.id.equals(id)) {
                    current = video;
                    break;
                }
            }
            if (current != null) result.add(current);
            else {
                try {
                    JSONObject j = new JSONObject(repo.prefs.getString("youtube_meta_" + id, ""));
                    result.add(new VideoItem(id, j.optString("title"), j.optString("channel"),
                            j.optString("description"), j.optString("thumbnail"), j.optString("duration"),
                            j.optString("published"), j.optLong("views"), j.optString("viewText")));
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Shows a saved list as a single preloaded row with no query, so its state button does nothing
     * when pressed. Marking the page as results makes Home return to the default rows.
     */
    void openSaved(String key, String title) {
        if ("videos-player".equals(activity.route)) activity.onBackPressed();
        catalogRequest++;
        rows.removeAllViews();
        feeds.clear();
        searchResults = true;
        status.setVisibility(View.GONE);
        FeedRow row = new FeedRow(title, "", false);
        row.loaded = true;
        row.all = saved(key);
        feeds.add(row);
        rows.addView(row.box);
        // Shows only the first ten items; the rest are appended as the row scrolls.
        row.appendPage();
        row.state.setText("Nenhum vídeo salvo nesta lista.");
        row.state.setVisibility(row.all.isEmpty() ? View.VISIBLE : View.GONE);
        homeScroll.scrollTo(0, 0);
        row.focus(0);
    }

    /**
     * Joins views and date with a separator only when both are present. A numeric count is
     * formatted with Brazilian grouping when no text is supplied, and an ISO-style date prefix
     * such as yyyy-mm-dd... becomes dd/mm/yyyy.
     */
    String metrics(VideoItem item) {
        String views = item.viewText;
        if (views.isEmpty() && item.views > 0)
            views = NumberFormat.getIntegerInstance(new Locale("pt", "BR")).format(item.views) + " visualizações";
        String date = item.published;
        if (date.matches("\\d{4}-\\d{2}-\\d{2}.*"))
            date = date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
        return views + (views.isEmpty() || date.isEmpty() ? "" : " · ") + date;
    }

    /**
     * Builds the player page: header, a video-sized slot with details and actions beside it, and a
     * next-videos row below. The WebView itself lives in a separate frame added to the activity
     * root, aligned over the slot, so it can grow to fullscreen while the body is hidden.
     */
    private void showPlayer(VideoItem item) {
        boolean alreadyOpen = "videos-player".equals(activity.route);
        page("videos-player", !alreadyOpen);
        selected = item;

        playerShell = activity.column();
        activity.body.addView(playerShell, new LinearLayout.LayoutParams(-1, -1));
        buildHeader(playerShell, true);

        // The video takes 58% of the usable width at 16:9; with 1824 usable pixels that is 1058 by
        // 595.
        int videoWidth = Math.round(usableWidth * 0.58f);
        int videoHeight = Math.round(videoWidth * 9f / 16f);
        LinearLayout videoArea = activity.row();
        videoArea.setGravity(Gravity.TOP);
        playerShell.addView(videoArea, new LinearLayout.LayoutParams(-1, videoHeight));
        View videoSlot = new View(activity);
        videoArea.addView(videoSlot, new LinearLayout.LayoutParams(videoWidth, videoHeight));

        LinearLayout info = activity.column();
        info.setPadding(px(28), px(7), 0, px(7));
        videoArea.addView(info, new LinearLayout.LayoutParams(0, -1, 1));
        ScrollView details = new ScrollView(activity);
        details.setFocusable(false);
        LinearLayout detailContent = activity.column();
        details.addView(detailContent);
        info.addView(details, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView title = text(item.title, 32, VideoVisuals.WHITE);
        title.setTag("videos-player-title");
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setMaxLines(5);
        detailContent.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView channel = text(item.channel, 25, VideoVisuals.WHITE);
        channel.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams channelParams = new LinearLayout.LayoutParams(-1, -2);
        channelParams.topMargin = px(20);
        detailContent.addView(channel, channelParams);
        TextView stats = text(metrics(item), 21, VideoVisuals.MUTED);
        LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(-1, -2);
        statsParams.topMargin = px(6);
        detailContent.addView(stats, statsParams);
        if (!item.description.isEmpty()) {
            TextView description = text(item.description, 21, VideoVisuals.WHITE);
            description.setMaxLines(5);
            description.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(-1, -2);
            descriptionParams.topMargin = px(22);
            detailContent.addView(description, descriptionParams);
        }
        // Shows up to four hashtags from the description, letters, digits and underscores only,
        // spaced apart.
        Matcher tagsMatcher = Pattern.compile("#[\\p{L}\\p{N}_]+").matcher(item.description);
        StringBuilder tags = new StringBuilder();
        for (int n = 0; tagsMatcher.find() && n < 4; n++) tags.append(tagsMatcher.group()).append("   ");
        if (tags.length() > 0) {
            TextView tagText = text(tags.toString().trim(), 18, VideoVisuals.MUTED);
            tagText.setPadding(0, px(16), 0, 0);
            detailContent.addView(tagText);
        }

        LinearLayout actions = activity.row();
        actions.setPadding(0, px(14), 0, 0);
        info.addView(actions, new LinearLayout.LayoutParams(-1, px(111)));
        fullscreenButton = action("Tela cheia", "fullscreen", this::enterPlayerFullscreen);
        fullscreenButton.setTag("videos-fullscreen");
        favoriteButton = action(isFavorite(item) ? "Favoritado" : "Favoritar", "heart",
                () -> {
                    toggleFavoriteFor(item);
                    setActionLabel(favoriteButton, isFavorite(item) ? "Favoritado" : "Favoritar");
                });
        favoriteButton.setTag("videos-favorite");
        listButton = action(inWatchlist(item) ? "Na lista" : "Adicionar", "layers",
                () -> {
                    Set<String> watchlist = new HashSet<>(repo.prefs.getStringSet(
                            "youtube_watchlist", Collections.<String>emptySet()));
                    // Set.add returns false when the id is already there, so the same press adds
                    // or removes it. The set is copied first because the one returned by
                    // preferences must not be modified in place.
                    if (!watchlist.add(item.id)) watchlist.remove(item.id);
                    repo.prefs.edit().putStringSet("youtube_watchlist", watchlist).apply();
                    remember(item);
                    setActionLabel(listButton, inWatchlist(item) ? "Na lista" : "Adicionar");
                });
        listButton.setTag("videos-add-list");
        View more = action("Mais", "more", () -> more(item));
        more.setTag("videos-more");
        View[] controls = {fullscreenButton, favoriteButton, listButton, more};
        for (View control : controls) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1);
            p.rightMargin = px(8);
            actions.addView(control, p);
            // Up from any action jumps to the player header's search field.
            control.setNextFocusUpId(search.getId());
            control.setOnKeyListener((v, key, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (nextRow != null) nextRow.focus(0);
                    return true;
                }
                return false;
            });
        }
        UltraUI.linkRow(controls);

        TextView nextTitle = text("Próximos vídeos", 25, VideoVisuals.WHITE);
        nextTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        nextTitle.setGravity(Gravity.CENTER_VERTICAL);
        playerShell.addView(nextTitle, new LinearLayout.LayoutParams(-1, px(38)));
        // Lists the session's other loaded videos, so its content depends on which rows had loaded
        // before playback.
        nextRow = new FeedRow("", "", true);
        List<VideoItem> nextVideos = new ArrayList<>();
        for (VideoItem video : videos) if (!video.id.equals(item.id)) nextVideos.add(video);
        nextRow.all = nextVideos;
        nextRow.loaded = true;
        nextRow.appendPage();
        nextRow.state.setVisibility(nextVideos.isEmpty() ? View.VISIBLE : View.GONE);
        nextRow.state.setText("Não há outros vídeos nesta seleção.");
        playerShell.addView(nextRow.box, new LinearLayout.LayoutParams(-1, 0, 1));

        playerPreview = new FrameLayout(activity);
        playerPreview.setTag("videos-preview");
        playerPreview.setBackground(UltraUI.box(0xFF000000, 0xFF503137, px(12)));
        playerPreview.setClipToOutline(true);
        previewBounds = new FrameLayout.LayoutParams(videoWidth, videoHeight);
        // Places the frame over the slot in root coordinates: 40 matches the body's left padding,
        // and 92 is the body's 20 top padding plus the 72-unit header.
        previewBounds.leftMargin = px(40);
        previewBounds.topMargin = px(92);
        activity.root.addView(playerPreview, previewBounds);
        playerWebView = createPlayer(item, playerPreview);
        playerWebView.setId(View.generateViewId());
        playerPreview.addView(playerWebView, new FrameLayout.LayoutParams(-1, -1));
        TextView error = text("", 21, VideoVisuals.WHITE);
        error.setGravity(Gravity.CENTER);
        error.setPadding(px(20), 0, px(20), 0);
        error.setBackgroundColor(0xFF000000);
        error.setVisibility(View.GONE);
        error.setTag("videos-player-error");
        playerPreview.addView(error, new FrameLayout.LayoutParams(-1, -1));

        // Links focus both ways between the player and the first action button.
        fullscreenButton.setNextFocusLeftId(playerWebView.getId());
        playerWebView.setNextFocusDownId(fullscreenButton.getId());

        // Leaving the player destroys the WebView; if the activity comes back while still on the
        // player route, the player is rebuilt for the same item and resumes from resumeVideoTime.
        activity.leaveScreen = this::cleanupPlayer;
        activity.resumeScreen = () -> {
            if (playerWebView == null && "videos-player".equals(activity.route)) showPlayer(item);
        };
        fullscreenButton.requestFocus();
    }

    /**
     * Builds an icon-over-label tile; the label carries a tag so setActionLabel can find and
     * rewrite it after a toggle.
     */
    View action(String label, String icon, Runnable run) {
        LinearLayout item = activity.column();
        surface(item, true);
        item.setGravity(Gravity.CENTER);
        ImageView img = new ImageView(activity);
        img.setImageDrawable(VideoVisuals.actionIcon(icon, px(31)));
        item.addView(img, new LinearLayout.LayoutParams(px(32), px(32)));
        TextView t = text(label, 20, VideoVisuals.WHITE);
        t.setTag("action-label");
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, px(35));
        p.topMargin = px(5);
        item.addView(t, p);
        item.setContentDescription(label);
        item.setOnClickListener(v -> run.run());
        return item;
    }

    void setActionLabel(View action, String value) {
        ((TextView) action.findViewWithTag("action-label")).setText(value);
        action.setContentDescription(value);
    }

    boolean inWatchlist(VideoItem item) {
        return repo.prefs.getStringSet("youtube_watchlist", Collections.<String>emptySet()).contains(item.id);
    }

    /**
     * The last choice searches the video's channel name, going back to the catalog through
     * searchFrom's player path.
     */
    void more(VideoItem item) {
        UltraDialog.choices(activity, "Mais opções", new String[]{
                        "Descrição completa", "Meus favoritos", "Assistir mais tarde", "Histórico", "Pesquisar este canal"},
                "info", 0, position -> {
                    if (position == 0) UltraDialog.info(activity, item.title,
                            item.description.isEmpty() ? "A fonte não forneceu uma descrição para este vídeo." : item.description);
                    else if (position == 1) openSaved("youtube_favorites", "Favoritos");
                    else if (position == 2) openSaved("youtube_watchlist", "Assistir mais tarde");
                    else if (position == 3) openSaved("youtube_history", "Histórico");
                    else {
                        search.setText(item.channel);
                        searchFrom(search, true);
                    }
                });
    }

    /**
     * Button-driven fullscreen: it hides the body and stretches the preview frame over the root,
     * and nativeFullscreen records this mode so hidePlayerFullscreen knows to restore the frame's
     * bounds.
     */
    void enterPlayerFullscreen() {
        if (playerWebView == null || playerFullscreen) return;
        nativeFullscreen = true;
        playerFullscreen = true;
        activity.body.setVisibility(View.GONE);
        playerPreview.setClipToOutline(false);
        playerPreview.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        playerPreview.bringToFront();
        activity.playerWindow(true);
        playerWebView.requestFocus();
    }

    @SuppressWarnings("SetJavaScriptEnabled")
    private WebView createPlayer(VideoItem item, FrameLayout preview) {
        WebView web = new WebView(activity) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Handles keys before the web page sees them. When not fullscreen, up and down
                // leave the player for the header or the actions.
                int key = event.getKeyCode();
                if (!playerFullscreen && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                        fullscreenButton.requestFocus();
                        return true;
                    }
                    if (key == KeyEvent.KEYCODE_DPAD_UP) {
                        search.requestFocus();
                        return true;
                    }
                }
                // If input focus sits on a clickable node inside the page other than the WebView
                // itself, keys pass through normally so that control works. Play/pause is still
                // sent to the player.
                AccessibilityNodeProvider provider = getAccessibilityNodeProvider();
                AccessibilityNodeInfo focused = provider == null ? null
                        : provider.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                boolean nativeControl = focused != null && focused.isClickable()
                        && !"android.webkit.WebView".contentEquals(
                        focused.getClassName() == null ? "" : focused.getClassName());
                if (focused != null) focused.recycle();
                if (nativeControl && key != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    return super.dispatchKeyEvent(event);
                }

                String command = null;
                if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                        || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) command = "toggle";
                else if (key == KeyEvent.KEYCODE_DPAD_LEFT) command = "rewind";
                else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) command = "forward";
                // Other keys, such as back, keep their default handling.
                if (command == null) return super.dispatchKeyEvent(event);

                // Sends the command once per press: key repeats and key-up are consumed without
                // resending. The script call is guarded so it does nothing before the page has
                // defined the command function.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    evaluateJavascript("window.ytCommand&&ytCommand('" + command + "')", null);
                }
                return true;
            }
        };
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Allows playback to start without a tap, since the page is opened by a key press on a
        // card.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        web.setBackgroundColor(0xFF000000);
        web.setTag("videos-web-player");
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.setContentDescription("Player de vídeo: OK pausa ou reproduz, esquerda e direita avançam ou retrocedem dez segundos");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels top-level navigations and lets frames inside the page
                // load.
                return request.isForMainFrame();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Block every navigation away from the embedded player.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) showPlayerError(preview,
                        "Falha de rede ao carregar o player. Volte e tente novamente.");
            }

            // Returning true keeps the app alive after the renderer dies; that WebView is then
            // unusable, so it is shown as an error and destroyed if it is still the current
            // player.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                showPlayerError(preview, "O componente de vídeo foi interrompido. Volte e tente novamente.");
                if (playerWebView == view) cleanupPlayer();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one page-requested fullscreen view is accepted; a second is dismissed at
                // once.
                if (playerCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                playerCustomView = view;
                playerCustomCallback = callback;
                playerFullscreen = true;
                web.setVisibility(View.GONE);
                activity.root.addView(view, new FrameLayout.LayoutParams(-1, -1));
                view.setFocusableInTouchMode(true);
                view.requestFocus();
            }

            @Override
            public void onHideCustomView() {
                hidePlayerFullscreen();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Log.d("MaxFusionYouTube", "JavaScript " + message.messageLevel()
                        + " line=" + message.lineNumber());
                return false;
            }
        });
        String packageName = activity.getPackageName();
        web.loadDataWithBaseURL(YouTubeEmbed.origin(packageName) + "/",
                YouTubeEmbed.html(item.id, packageName), "text/html", "UTF-8", null);

        // Polls the page once a second while this WebView is still the current player; both the
        // schedule and the async callback stop once cleanupPlayer or a new player replaces it.
        playerPoll = new Runnable() {
            int lastError;
            boolean positionRestored;
            // Captured at creation so a rebuilt player seeks back to where the previous one
            // stopped, even though the poll keeps overwriting resumeVideoTime.
            final double restoreTime = resumeVideoTime;

            @Override
            public void run() {
                if (playerWebView != web) return;
                web.evaluateJavascript("JSON.stringify(window.ytSnapshot?window.ytSnapshot():{})", value -> {
                    if (playerWebView != web) return;
                    try {
                        // The result arrives as JSON text, and since the script returns a string,
                        // the first decode yields a String that holds the snapshot. Any other
                        // value is ignored.
                        Object decoded = new JSONTokener(value).nextValue();
                        if (!(decoded instanceof String)) return;
                        JSONObject snapshot = new JSONObject((String) decoded);
                        if (snapshot.optBoolean("ready")) {
                            // The seek happens once, on the first ready snapshot, and only when
                            // there is a position to restore.
                            if (!positionRestored) {
                                positionRestored = true;
                                if (restoreTime > 0d) web.evaluateJavascript(
                                        "player.seekTo(" + restoreTime + ",true)", null);
                            }
                            resumeVideoTime = snapshot.optDouble("time", resumeVideoTime);
                        }
                        int error = snapshot.optInt("error");
                        // Each distinct error code is logged and shown once, not on every poll.
                        if (error != 0 && error != lastError) {
                            lastError = error;
                            Log.w("MaxFusionYouTube", "iframe error=" + error);
                            showPlayerError(preview, YouTubeEmbed.errorMessage(error));
                        }
                    } catch (Exception ignored) {
                    }
                });
                playerHandler.postDelayed(this, 1000);
            }
        };
        playerHandler.postDelayed(playerPoll, 1000);
        return web;
    }

    /**
     * Builds embed markup for a video under a fixed package name instead of the running app's.
     */
    static String embedHtml(String videoId) {
        return YouTubeEmbed.html(videoId, "com.talvilor.maxplayultra.kidsreview");
    }

    /**
     * Does nothing if the preview has no error view. Otherwise it leaves fullscreen first so the
     * message is visible at normal size, and hides the WebView behind it.
     */
    private void showPlayerError(FrameLayout preview, String message) {
        TextView error = preview.findViewWithTag("videos-player-error");
        if (error == null) return;
        hidePlayerFullscreen();
        if (playerWebView != null) playerWebView.setVisibility(View.GONE);
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the poll, leaves any fullscreen, then detaches the WebView before destroying it, since
     * a WebView should be out of the view tree when destroyed. Clearing playerWebView first makes
     * any late poll callback return.
     */
    private void cleanupPlayer() {
        if (playerPoll != null) {
            playerHandler.removeCallbacks(playerPoll);
            playerPoll = null;
        }
        hidePlayerFullscreen();
        if (playerWebView != null) {
            WebView web = playerWebView;
            playerWebView = null;
            if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
            web.stopLoading();
            web.setWebChromeClient(null);
            web.destroy();
        }
    }

    /**
     * Undoes both fullscreen modes. The page's custom view is removed and its callback told. The
     * callback field is cleared before it is called, and playerFullscreen is already false, so a
     * re-entrant onHideCustomView returns at once. Native mode restores the frame's bounds and
     * clip, shows the body again and returns the window to normal.
     */
    private void hidePlayerFullscreen() {
        if (!playerFullscreen) return;
        playerFullscreen = false;
        if (playerCustomView != null) {
            if (playerCustomView.getParent() instanceof ViewGroup) {
                ((ViewGroup) playerCustomView.getParent()).removeView(playerCustomView);
            }
            playerCustomView = null;
        }
        if (playerWebView != null) playerWebView.setVisibility(View.VISIBLE);
        if (playerCustomCallback != null) {
            WebChromeClient.CustomViewCallback callback = playerCustomCallback;
            playerCustomCallback = null;
            callback.onCustomViewHidden();
        }
        if (nativeFullscreen) {
            nativeFullscreen = false;
            if (playerPreview != null) {
                playerPreview.setLayoutParams(previewBounds);
                playerPreview.setClipToOutline(true);
            }
            activity.body.setVisibility(View.VISIBLE);
            activity.playerWindow(false);
        }
        if (fullscreenButton != null && fullscreenButton.isAttachedToWindow()) {
            fullscreenButton.requestFocus();
        }
    }

    /**
     * Back leaves fullscreen first; only when not fullscreen does the activity handle it.
     */
    boolean consumeBack() {
        if (playerFullscreen) {
            hidePlayerFullscreen();
            return true;
        }
        return false;
    }

    private Set<String> favorites() {
        return new HashSet<>(repo.prefs.getStringSet("youtube_favorites", Collections.<String>emptySet()));
    }

    private boolean isFavorite(VideoItem item) {
        return favorites().contains(item.id);
    }

    private void toggleFavoriteFor(VideoItem item) {
        Set<String> favs = favorites();
        if (!favs.add(item.id)) favs.remove(item.id);
        repo.prefs.edit().putStringSet("youtube_favorites", favs).apply();
        remember(item);
    }

    /**
     * Holds a card's views so binding does not search the tree on each bind.
     */
    static final class VideoHolder extends RecyclerView.ViewHolder {
        final FrameLayout thumbnail;
        final ImageView image;
        final TextView duration;
        final TextView title;
        final TextView channel;
        final TextView metrics;

        VideoHolder(View v, FrameLayout thumbnail, ImageView image, TextView duration,
                    TextView title, TextView channel, TextView metrics) {
            super(v);
            this.thumbnail = thumbnail;
            this.image = image;
            this.duration = duration;
            this.title = title;
            this.channel = channel;
            this.metrics = metrics;
        }
    }

    /**
     * Binds one row's visible page of videos to cards; data is replaced only through submit.
     */
    final class VideoAdapter extends RecyclerView.Adapter<VideoHolder> {
        final FeedRow row;
        List<VideoItem> data = Collections.emptyList();

        VideoAdapter(FeedRow row) {
            this.row = row;
        }

        /**
         * Items match by id. Contents match by the fields the card displays or its click plays, so
         * only changed cards rebind.
         */
        void submit(List<VideoItem> incoming) {
            List<VideoItem> old = data;
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return old.size();
                }

                @Override
                public int getNewListSize() {
                    return incoming.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItem, int newItem) {
                    return old.get(oldItem).id.equals(incoming.get(newItem).id);
                }

                @Override
                public boolean areContentsTheSame(int oldItem, int newItem) {
                    VideoItem left = old.get(oldItem), right = incoming.get(newItem);
                    // Views and date are compared through their formatted text, since that is what
                    // the card shows.
                    return left.title.equals(right.title)
                            && left.channel.equals(right.channel)
                            && left.description.equals(right.description)
                            && left.thumbnail.equals(right.thumbnail)
                            && left.duration.equals(right.duration)
                            && metrics(left).equals(metrics(right));
                }
            });
            // Copying the incoming list keeps later changes to the caller's list from reaching the
            // adapter.
            data = new ArrayList<>(incoming);
            diff.dispatchUpdatesTo(this);
        }

        @Override
        public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout card = activity.column();
            surface(card, false);
            // The outline from surface is replaced by a transparent background, so the thumbnail's
            // foreground draws the focus ring instead.
            card.setBackgroundColor(Color.TRANSPARENT);
            card.setPadding(px(3), px(3), px(3), 0);
            card.setClipChildren(false);

            FrameLayout frame = new FrameLayout(activity);
            frame.setBackground(new VideoVisuals.Outline(px(9), false));
            frame.setClipToOutline(true);
            frame.setForeground(new VideoVisuals.ThumbnailFocus(px(9), Math.max(3, px(5))));
            ImageView img = new ImageView(activity);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(img, new FrameLayout.LayoutParams(-1, -1));
            TextView dur = text("", 17, VideoVisuals.WHITE);
            dur.setGravity(Gravity.CENTER);
            dur.setPadding(px(6), px(2), px(6), px(2));
            dur.setBackground(UltraUI.box(0xE6000000, 0, px(5)));
            FrameLayout.LayoutParams durationParams = new FrameLayout.LayoutParams(
                    -2, px(25), Gravity.RIGHT | Gravity.BOTTOM);
            durationParams.setMargins(0, 0, px(6), px(6));
            frame.addView(dur, durationParams);
            // Height is 16:9 of the card width minus its 3+3 horizontal padding; with cardWidth
            // 349 and px(6) = 7 that is 342 * 9 / 16 = 192.
            card.addView(frame, new LinearLayout.LayoutParams(-1, (cardWidth - px(6)) * 9 / 16));

            TextView title = text("", row.playerRow ? 18 : 21, VideoVisuals.WHITE);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(px(3), px(6), px(3), 0);
            card.addView(title, new LinearLayout.LayoutParams(-1, px(row.playerRow ? 44 : 57)));
            TextView channel = text("", row.playerRow ? 17 : 19, VideoVisuals.MUTED);
            channel.setSingleLine(true);
            channel.setEllipsize(TextUtils.TruncateAt.END);
            channel.setPadding(px(3), 0, px(3), 0);
            card.addView(channel, new LinearLayout.LayoutParams(-1, px(23)));
            TextView views = text("", row.playerRow ? 16 : 18, VideoVisuals.MUTED);
            views.setSingleLine(true);
            views.setEllipsize(TextUtils.TruncateAt.END);
            views.setPadding(px(3), 0, px(3), 0);
            card.addView(views, new LinearLayout.LayoutParams(-1, px(22)));

            RecyclerView.LayoutParams slot = new RecyclerView.LayoutParams(cardWidth, -1);
            slot.rightMargin = px(16);
            card.setLayoutParams(slot);
            return new VideoHolder(card, frame, img, dur, title, channel, views);
        }

        @Override
        public void onBindViewHolder(VideoHolder holder, int position) {
            VideoItem item = data.get(position);
            holder.title.setText(item.title);
            holder.channel.setText(item.channel);
            holder.metrics.setText(metrics(item));
            holder.duration.setText(item.duration);
            holder.duration.setVisibility(item.duration.isEmpty() ? View.GONE : View.VISIBLE);
            holder.itemView.setTag("video-card-" + item.id);
            holder.itemView.setContentDescription(item.title);
            holder.itemView.setOnClickListener(v -> {
                if (!row.playerRow) {
                    // Only catalog cards record a return point; picks from the next-videos row
                    // keep the original one.
                    returnRow = row;
                    returnPosition = holder.getBindingAdapterPosition();
                }
                play(item);
            });
            // Rebinding a card that already holds focus must keep its thumbnail highlighted, as
            // the focus listener only fires on changes.
            holder.thumbnail.setSelected(holder.itemView.hasFocus());
            holder.itemView.setOnFocusChangeListener((v, focused) -> {
                holder.thumbnail.setSelected(focused);
                if (focused) row.lastPosition = holder.getBindingAdapterPosition();
            });
            holder.itemView.setOnKeyListener((v, key, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                int p = holder.getBindingAdapterPosition();
                // A card in mid-update has no position; the key is consumed so focus does not jump
                // elsewhere.
                if (p < 0) return true;
                if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    int next = p + (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                    // Moves through the full list, not just the shown page, since focus appends
                    // pages as needed; the ends of the row swallow the key.
                    if (next >= 0 && next < row.all.size()) row.focus(next);
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (row.playerRow) {
                        if (key == KeyEvent.KEYCODE_DPAD_UP) fullscreenButton.requestFocus();
                    } else {
                        int index = feeds.indexOf(row);
                        // Moves to the same column in the row above or below; from the first row,
                        // up reaches the search field via focusFeed(-1).
                        focusFeed(index + (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1), p);
                    }
                    return true;
                }
                return false;
            });
            // Loads the thumbnail decoded at card size, with a dark fill while loading or on
            // failure.
            Glide.with(activity)
                    .load(item.thumbnail)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .override(cardWidth, cardWidth * 9 / 16)
                    .centerCrop()
                    .placeholder(new ColorDrawable(0xFF190B10))
                    .error(new ColorDrawable(0xFF190B10))
                    .into(holder.image);
        }

        @Override
        public void onViewRecycled(VideoHolder holder) {
            // Cancels a pending load so a recycled card cannot show another video's image.
            Glide.with(activity).clear(holder.image);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * One titled horizontal row: a list of cards over a state button for loading, empty or error
     * messages, plus its load flags. Items are paged in by tens from all.
     */
    final class FeedRow {
        final String query;
        final boolean playerRow;
        final LinearLayout box;
        final RecyclerView list;
        final VideoAdapter adapter;
        final Button state;
        List<VideoItem> all = Collections.emptyList();
        int shown;
        boolean loaded;
        boolean loading;
        boolean failed;
        int pendingFocus = -1;

        /**
         * Position of the most recently focused card, used by display to restore focus after a
         * refresh.
         */
        int lastPosition;

        FeedRow(String title, String query, boolean playerRow) {
            this.query = query;
            this.playerRow = playerRow;
            box = activity.column();
            box.setClipChildren(false);
            box.setTag("videos-row-" + title);
            if (!playerRow) {
                LinearLayout header = activity.row();
                TextView label = text(title, 29, VideoVisuals.WHITE);
                label.setTypeface(null, android.graphics.Typeface.BOLD);
                header.addView(label, new LinearLayout.LayoutParams(-2, -1));
                if (!query.isEmpty()) {
                    TextView note = text("Seleção por busca", 15, VideoVisuals.MUTED);
                    note.setGravity(Gravity.CENTER_VERTICAL);
                    note.setPadding(px(18), 0, 0, 0);
                    header.addView(note, new LinearLayout.LayoutParams(0, -1, 1));
                }
                box.addView(header, new LinearLayout.LayoutParams(-1, px(43)));
            }
            FrameLayout content = new FrameLayout(activity);
            box.addView(content, new LinearLayout.LayoutParams(-1, px(playerRow ? 264 : 278)));
            list = new RecyclerView(activity);
            list.setTag(playerRow ? "videos-next-list" : "videos-list-" + title);
            list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
            list.setItemAnimator(null);
            list.setClipToPadding(false);
            list.setPadding(px(3), px(4), px(3), px(4));
            list.setHasFixedSize(true);
            adapter = new VideoAdapter(this);
            list.setAdapter(adapter);
            content.addView(list, new FrameLayout.LayoutParams(-1, -1));
            // Pressing the state button retries any row with a query by clearing loaded; saved and
            // next-video rows have no query and ignore it.
            state = button("Carregando vídeos...", "", () -> {
                if (!query.isEmpty()) {
                    loaded = false;
                    load(this);
                }
            });
            state.setTag("videos-row-state");
            state.setOnKeyListener((v, key, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Left and right are swallowed so focus stays in the column of rows instead of
                // drifting sideways.
                if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) return true;
                if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (playerRow) {
                        if (key == KeyEvent.KEYCODE_DPAD_UP && fullscreenButton != null)
                            fullscreenButton.requestFocus();
                    } else focusFeed(feeds.indexOf(this) + (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1), 0);
                    return true;
                }
                return false;
            });
            content.addView(state, new FrameLayout.LayoutParams(-1, px(62), Gravity.CENTER));
            if (!playerRow) {
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, px(343));
                rowParams.bottomMargin = px(10);
                box.setLayoutParams(rowParams);
            }
            list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recycler, int dx, int dy) {
                    LinearLayoutManager manager = (LinearLayoutManager) list.getLayoutManager();
                    int last = manager.findLastVisibleItemPosition();
                    // Adds the next ten items once the last visible card is within three of the
                    // shown count.
                    if (last >= shown - 3) appendPage();
                }
            });
        }

        /**
         * Grows the shown prefix by ten, capped at all's size, and returns without effect once
         * everything is shown.
         */
        void appendPage() {
            if (shown >= all.size()) return;
            shown = Math.min(all.size(), shown + 10);
            adapter.submit(new ArrayList<>(all.subList(0, shown)));
        }

        /**
         * If no cards are bound yet, the index is parked in pendingFocus and the state button
         * takes focus meanwhile. Otherwise the index is clamped to all. Pages are appended until
         * the target is bound and the list is scrolled to it. Focus is requested after the next
         * layout pass, once the target's view exists.
         */
        void focus(int index) {
            if (adapter.getItemCount() == 0) {
                pendingFocus = index;
                state.requestFocus();
                return;
            }
            pendingFocus = -1;
            int target = Math.max(0, Math.min(index, all.size() - 1));
            while (shown <= target) appendPage();
            list.scrollToPosition(target);
            list.post(() -> {
                View child = list.getLayoutManager().findViewByPosition(target);
                if (child != null) child.requestFocus();
            });
        }
    }
}
