/*
 * Builds and runs a TV-style home page: a header of navigation buttons, a rotating hero banner for
 * a few featured titles, and four horizontal rails of cards, all placed by absolute coordinates on
 * a 1672 by 941 design grid scaled to the screen. show() builds the views, then loadFeatures()
 * fills them, first from the startup cache in preferences and then from a background scan of
 * repo.catalogs whose result is posted back to applyHome(). bindFeature() shows the current
 * feature and fetches its fuller detail lazily, and saveHome() writes the lists back to the cache.
 * The counter revision, bumped by each reload and by suspend(), is captured by every background
 * task so that stale results are dropped. D-pad focus is routed by hand through links() and the
 * rail key listeners rather than left to the platform's focus search.
 */
package com.talvilor.maxplayultra;

import android.graphics.Outline;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read and written on the main thread; the bodies submitted to repo.io work from
 * captured locals and snapshots and hand their results back through activity.main.post.
 */
final class HomeScreen {
    /**
     * Matches a whole-word four-digit year from 1900 to 2099, so "2021-05-03" or "Title (2019)"
     * yield "2021" and "2019".
     */
    static final Pattern YEAR = Pattern.compile("\\b(?:19|20)\\d{2}\\b");
    final MainActivity activity;
    final Repository repo;
    /**
     * The wireFocus() step relies on the order of menu: index 0 is search and index 6 is the last
     * button before the profile action, so it needs at least seven entries.
     */
    final List<View> menu = new ArrayList<>(), categories = new ArrayList<>(), headerActions = new ArrayList<>();
    /**
     * features feeds the hero carousel, with index pointing into it; releases holds the same list
     * that is given to rail 0.
     */
    final List<Repository.Item> features = new ArrayList<>(), releases = new ArrayList<>();
    /**
     * Keys are "kind:id". A detail restored from the cache lands in details but not in
     * refreshedDetails, so each feature is still fetched once per session.
     */
    final Map<String, JSONObject> details = new HashMap<>();
    final Set<String> refreshedDetails = new HashSet<>();
    final List<HomeRail> rails = new ArrayList<>();
    FrameLayout canvas, hero;
    ScrollView scroll;
    ImageView heroImage;
    TextView user, state, expiry, badge, title, plot, metadataLine, releaseStatus;
    View profile, settings, search, bell, subscription;
    HeaderNotice notice;
    HomeWeather weather;
    LinearLayout dots;
    Button watch, info;
    View favorite;
    RecyclerView releaseList;
    ReleaseAdapter releaseAdapter;
    /**
     * These futures are cancelled with interruption by suspend() and loadFeatures(); the catalogue
     * scan checks the interrupt flag so that cancellation stops it.
     */
    Future<?> job, noticeJob, detailJob;
    /**
     * revision invalidates posted results from older loads. focusRevision cancels delayed focus
     * retries once a newer focus request starts.
     */
    int index, revision, focusRevision;
    HomeStartupCache.Policy homePolicy;
    /**
     * The counter is static and guarded by CACHE_WRITE_LOCK, so across all instances only the most
     * recently requested save may write the preference.
     */
    static long cacheWriteRevision;
    static final Object CACHE_WRITE_LOCK = new Object();
    /**
     * active is false between suspend() and resume(), and every posted callback checks it.
     * favoriteBusy keeps two favourite toggles from overlapping.
     */
    boolean active = true, favoriteBusy;
    /**
     * Starting at construction time makes the first notice fetch wait at least a minute.
     */
    long noticeChecked = System.currentTimeMillis();
    /**
     * loadedImage is the last hero URL requested, kept to skip reloads. loadingDetail is the key
     * of the detail fetch in flight, empty when idle, which limits fetches to one at a time.
     * visibilityKey is the policy key the shown content was built under.
     */
    String loadedImage = "", loadingDetail = "", visibilityKey = "";
    /**
     * Advances the hero every 12 seconds and reposts itself until suspend() removes it. With three
     * features, index goes 0, 1, 2, 0. The rotation pauses while the hero or one of its buttons
     * holds focus, so the title does not change under the user.
     */
    final Runnable rotate = new Runnable() {
        public void run() {
            if (!active) return;
            if (features.size() > 1 && !hero.hasFocus()) {
                index = (index + 1) % features.size();
                bindFeature();
            }
            activity.main.postDelayed(this, 12000);
        }
    };
    /**
     * Only references are stored here; no views exist until show() runs.
     */
    HomeScreen(MainActivity activity) { this.activity = activity; repo = activity.repo; }
    /**
     * Uses the smaller of the two ratios so the whole design grid fits the screen. On 1920x1080,
     * 1920/1672 ≈ 1.1483 and 1080/941 ≈ 1.1477, so the scale is ≈ 1.1477.
     */
    float scale() {
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        return Math.min(m.widthPixels / 1672f, m.heightPixels / 941f);
    }
    /**
     * Clamped to at least 1 so small sizes never collapse to zero. At scale 1.1477, px(54) =
     * round(61.98) = 62.
     */
    int px(float v) { return Math.max(1, Math.round(v * scale())); }
    TextView text(String value, float size, int color) {
        // Pixel units apply the design scale directly, so text tracks the layout scale and not the
        // system font size.
        TextView v = new TextView(activity); v.setText(value); v.setTextColor(color); v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale());
        v.setIncludeFontPadding(false); v.setGravity(Gravity.CENTER_VERTICAL); v.setEllipsize(TextUtils.TruncateAt.END); return v;
    }
    /**
     * Positions a child in design units: the size goes through px(), while the margins use plain
     * rounding so that a zero offset stays zero.
     */
    void put(FrameLayout parent, View v, float x, float y, float w, float h) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(px(w), px(h)); p.leftMargin = Math.round(x * scale()); p.topMargin = Math.round(y * scale()); parent.addView(v, p);
    }
    /**
     * -1 is MATCH_PARENT for both dimensions.
     */
    void full(FrameLayout parent, View v) { parent.addView(v, new FrameLayout.LayoutParams(-1, -1)); }
    ImageView icon(String name, int size) { return icon(name, size, CineStyle.WHITE); }
    ImageView icon(String name, int size, int color) {
        ImageView v = new ImageView(activity); v.setImageDrawable(new CineStyle.Icon(name, px(size), color));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER); v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return v;
    }
    /**
     * The outline is recomputed from the view's current size each time the platform asks for it,
     * so the rounding survives resizes. The radius is in design units.
     */
    void rounded(View v, int radius) {
        v.setClipToOutline(true);
        v.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View view, Outline outline) { outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), px(radius)); }
        });
    }

    /**
     * The order matters: buildHighlights() must run before wireFocus(), because focus wiring needs
     * releaseList and watch, and update() needs the notice and status views from buildHeader().
     * Initial focus goes to search before any content loads.
     */
    void show() {
        activity.page("home", false);
        activity.root.removeAllViews(); activity.root.setBackgroundColor(CineStyle.BLACK);
        // The backdrop and the two shades are added to root behind the scroll view, so the art
        // stays fixed while the canvas scrolls over it.
        heroImage = new CineBackdrop(activity, true); heroImage.setTag("home-banner-image"); activity.root.addView(heroImage, new FrameLayout.LayoutParams(-1, -1));
        View leftShade = new View(activity);
        leftShade.setBackground(new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF5080607, 0xCE080607, 0x24080607, 0x00080607}));
        activity.root.addView(leftShade, new FrameLayout.LayoutParams(-1, -1));
        View bottomShade = new View(activity);
        bottomShade.setBackground(new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x08000000, 0xDB080808, 0xFF080808}));
        activity.root.addView(bottomShade, new FrameLayout.LayoutParams(-1, -1));
        scroll = new ScrollView(activity); scroll.setTag("home-scroll"); scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false);
        // The scroll is capped at the design width and centred, so wider screens get side margins
        // instead of stretched content.
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER); scroll.setSmoothScrollingEnabled(true); scroll.setFocusable(false); activity.root.addView(scroll, new FrameLayout.LayoutParams(px(1672), -1, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // The canvas is 1960 design units tall, enough for the last rail: 1615 + 44 + 288 = 1947.
        canvas = new FrameLayout(activity); canvas.setClipChildren(false); scroll.addView(canvas, new FrameLayout.LayoutParams(px(1672), px(1960)));
        // The activity calls these hooks when another screen replaces or returns to this one.
        activity.leaveScreen = this::suspend; activity.resumeScreen = this::resume;
        buildHeader(); buildHero(); buildHighlights(); wireFocus(); update(); menu.get(0).requestFocus(); loadFeatures();
        activity.main.postDelayed(rotate, 12000);
    }
    void buildHeader() {
        View shade = new View(activity);
        shade.setBackground(new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xED070607, 0xB0070506, 0x00070506}));
        put(canvas, shade, 0, 0, 1672, 96);
        put(canvas, new MaxProCatalogStyle.Brand(activity), 24, 10, 185, 72);
        // The order in which buttons are added to menu sets the left/right focus chain in
        // wireFocus().
        menu.add(navButton("search", "Pesquisa", "home-nav-search", false, activity::search)); put(canvas, menu.get(0), 220, 22, 142, 54);
        menu.add(navButton("tv", "Ao Vivo", "home-nav-live", false, () -> activity.browse("live", false))); put(canvas, menu.get(1), 371, 22, 133, 54);
        menu.add(navButton("cup", "Futebol", "home-nav-football", false, () -> new SportsScreen(activity).show())); put(canvas, menu.get(2), 515, 22, 137, 54);
        menu.add(navButton("film", "Filmes", "home-nav-movies", false, () -> activity.browse("movie", false))); put(canvas, menu.get(3), 663, 22, 130, 54);
        menu.add(navButton("layers", "Séries", "home-nav-series", false, () -> activity.browse("series", false))); put(canvas, menu.get(4), 804, 22, 135, 54);
        View kids = navButton("kids", "Crianças", "home-nav-kids", false, () -> {
            VodScreen screen = new VodScreen(activity, "movie", false); screen.kids = true; screen.show();
        });
        // Child 1 is the label, because navButton() adds the icon first and the text second.
        TextView kidsLabel = (TextView) ((LinearLayout) kids).getChildAt(1);
        SpannableString colored = new SpannableString("Crianças");
        int[] colors = {0xFFFF6B6B, 0xFFFFB74D, 0xFFFFE066, 0xFF69DB7C, 0xFF4DD0E1, 0xFF74A9FF, 0xFFB197FC, 0xFFFF80AB};
        // One colour per letter of the label
        for (int i = 0; i < colored.length(); i++) colored.setSpan(new ForegroundColorSpan(colors[i]), i, i + 1, android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        kidsLabel.setText(colored); kidsLabel.setTypeface(null, android.graphics.Typeface.BOLD);
        menu.add(kids); put(canvas, menu.get(5), 950, 22, 150, 54);
        menu.add(premiumButton()); put(canvas, menu.get(6), 1110, 16, 286, 64);
        put(canvas, profile = roundAction("profile", "Perfil", "home-profile", activity::account), 1430, 20, 58, 58);
        put(canvas, settings = roundAction("settings", "Ajustes", "home-header-settings", activity::settings), 1510, 20, 58, 58);
        headerActions.add(profile); headerActions.add(settings);
        // The 1x1 invisible frame serves only to carry the spoken subscription summary that
        // update() writes to its content description.
        FrameLayout sub = new FrameLayout(activity); sub.setVisibility(View.INVISIBLE); sub.setFocusable(false); put(canvas, sub, 0, 0, 1, 1); subscription = sub;
        user = text("", 14, CineStyle.WHITE); state = text("", 15, 0xFFFFD765); expiry = text("", 14, CineStyle.WHITE);
        notice = new HeaderNotice(activity); notice.setRunning(false);
        // The compact clock and weather card sits under the header's right end, over the hero's art.
        weather = new HomeWeather(activity); weather.compact = true; put(canvas, weather, 1214, 100, 354, 63);
        // Hands this screen's status, expiry and weather views to the activity so it can update
        // them. resume() sets them again because another screen may have replaced them.
        activity.subscription = state; activity.subscriptionExpiry = expiry; activity.topClock = null; activity.homeWeather = weather;
    }
    /**
     * Every call here passes primary as false, so the labels are drawn in normal weight.
     */
    View navButton(String icon, String label, String tag, boolean primary, Runnable click) {
        LinearLayout v = new LinearLayout(activity); v.setGravity(Gravity.CENTER); v.setOrientation(LinearLayout.HORIZONTAL);
        CineStyle.focusOnly(v, px(30), CineStyle.RED); v.setTag(tag); v.setContentDescription(label); v.setOnClickListener(view -> click.run());
        v.addView(icon(icon, 25), new LinearLayout.LayoutParams(px(25), px(25)));
        TextView t = text(label, 20, CineStyle.WHITE); t.setSingleLine(true); t.setTypeface(null, primary ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -1); lp.leftMargin = px(12); v.addView(t, lp); return v;
    }
    View premiumButton() {
        LinearLayout v = new LinearLayout(activity); v.setGravity(Gravity.CENTER);
        CineStyle.focus(v, px(32), CineStyle.RED, false); v.setTag("home-nav-videos"); v.setContentDescription("YouTube Premium"); v.setOnClickListener(view -> activity.videos());
        ImageView logo = icon("youtube", 42); logo.setTag("home-youtube-icon"); v.addView(logo, new LinearLayout.LayoutParams(px(42), px(32)));
        TextView t = text("YouTube Premium", 22, CineStyle.WHITE); t.setTypeface(android.graphics.Typeface.create("sans-serif-condensed", android.graphics.Typeface.BOLD));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -1); lp.leftMargin = px(14); v.addView(t, lp); return v;
    }
    /**
     * The profile action shows a circle-cropped bitmap avatar through Glide. Other symbols get a
     * 30-unit icon at offset 14, which centres it in the 58-unit box: (58 − 30) / 2 = 14.
     */
    View roundAction(String symbol, String label, String tag, Runnable click) {
        FrameLayout v = new FrameLayout(activity); CineStyle.focus(v, px(29), CineStyle.RED, false); v.setTag(tag); v.setContentDescription(label);
        v.setOnClickListener(view -> click.run());
        if (symbol.equals("profile")) {
            ImageView avatar = new ImageView(activity); avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); put(v, avatar, 4, 4, 50, 50);
            Glide.with(activity).load(R.drawable.profile_character).override(px(50), px(50)).circleCrop().dontAnimate().into(avatar);
        } else put(v, icon(symbol, 30), 14, 14, 30, 30); return v;
    }
    void buildHero() {
        // Hero children are positioned relative to this frame, which starts 100 units down the
        // canvas, just below the header.
        hero = new FrameLayout(activity); hero.setTag("home-banner"); put(canvas, hero, 0, 100, 1672, 465);
        badge = text("FILME EM DESTAQUE", 15, CineStyle.RED); badge.setGravity(Gravity.CENTER); badge.setTypeface(null, android.graphics.Typeface.BOLD);
        badge.setSingleLine(true); badge.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); put(hero, badge, 70, 48, 260, 31);
        title = text("Seu próximo favorito", 60, CineStyle.WHITE); title.setTypeface(android.graphics.Typeface.create("sans-serif-condensed", android.graphics.Typeface.BOLD));
        title.setMaxLines(2); title.setGravity(Gravity.CENTER_VERTICAL); title.setTag("home-banner-title");
        // On API 26 and later the title shrinks between 30 and 62 scaled pixels in 1-pixel steps
        // to fit two lines; older devices keep the fixed size of 60.
        if (Build.VERSION.SDK_INT >= 26) title.setAutoSizeTextTypeUniformWithConfiguration(px(30), px(62), 1, TypedValue.COMPLEX_UNIT_PX);
        put(hero, title, 70, 90, 660, 146);
        metadataLine = text("", 17, CineStyle.MUTED); metadataLine.setSingleLine(true); metadataLine.setTag("home-banner-metadata"); put(hero, metadataLine, 70, 255, 690, 30);
        plot = text("Carregando os destaques do seu catálogo…", 18, CineStyle.WHITE); plot.setMaxLines(3); plot.setGravity(Gravity.TOP);
        plot.setTag("home-banner-plot"); plot.setLineSpacing(px(2), 1); put(hero, plot, 70, 299, 605, 75);
        watch = action("ASSISTIR AGORA", "play", "home-watch", true, this::playFeature); info = action("MAIS INFORMAÇÕES", "info", "home-info", false, this::detailFeature);
        put(hero, watch, 70, 383, 275, 64); put(hero, info, 362, 383, 282, 64);
        favorite = roundAction("plus", "Adicionar à Minha Lista", "home-add-list", this::toggleFavorite); put(hero, favorite, 664, 383, 64, 64);
        // The action buttons stay hidden until a feature is bound. wireFocus() returns early here
        // because releaseList has not been built yet.
        dots = new LinearLayout(activity); dots.setGravity(Gravity.CENTER); put(hero, dots, 1450, 428, 140, 26); enableActions(false);
    }
    Button action(String label, String symbol, String tag, boolean primary, Runnable run) {
        Button b = new Button(activity); b.setText(label); b.setTextColor(CineStyle.WHITE); b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17 * scale());
        b.setTypeface(android.graphics.Typeface.create("sans-serif-condensed", android.graphics.Typeface.BOLD)); b.setSingleLine(true);
        // Zeroing the minimum sizes lets the fixed size from put() govern, instead of the
        // platform's default button minimums.
        b.setAllCaps(false); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(px(22), 0, px(18), 0);
        b.setCompoundDrawablePadding(px(14)); b.setIncludeFontPadding(false); b.setCompoundDrawables(new CineStyle.Icon(symbol, px(28), CineStyle.WHITE), null, null, null);
        CineStyle.focus(b, px(19), CineStyle.RED, primary); b.setTag(tag); b.setOnClickListener(v -> run.run()); return b;
    }
    void buildHighlights() {
        // The rails sit 345 units apart, each using 44 units of heading and 288 of list. Only the
        // first rail shows rank numbers.
        addRail("Em destaque hoje", "home-releases", true, 580); addRail("Séries que você pode gostar", "home-series", false, 925);
        addRail("Desenhos infantis para sua criança", "home-kids", false, 1270); addRail("Recém-adicionados", "home-recent", false, 1615);
        // Rail 0 doubles as the "release" list that links() and focusRelease() target.
        releaseList = rails.get(0).list; releaseAdapter = rails.get(0).adapter; releaseStatus = rails.get(0).status;
    }
    void addRail(String titleText, String tag, boolean ranked, int y) {
        rails.add(new HomeRail(titleText, tag, ranked, y));
    }
    /**
     * Falls back to the search button while the hero actions are disabled.
     */
    View firstHero() { return watch != null && watch.isEnabled() ? watch : menu.get(0); }
    /**
     * Sets the platform next-focus ids and also installs a key listener that consumes every D-pad
     * press with a neighbour. A neighbour that is hidden or disabled therefore leaves focus where
     * it is, and a view linked to itself swallows that direction. If any neighbour is null,
     * nothing is wired.
     */
    void links(View v, View left, View right, View up, View down) {
        if (v == null || left == null || right == null || up == null || down == null) return;
        v.setNextFocusLeftId(left.getId()); v.setNextFocusRightId(right.getId()); v.setNextFocusUpId(up.getId()); v.setNextFocusDownId(down.getId());
        v.setOnKeyListener((view, key, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            View target = key == KeyEvent.KEYCODE_DPAD_LEFT ? left : key == KeyEvent.KEYCODE_DPAD_RIGHT ? right : key == KeyEvent.KEYCODE_DPAD_UP ? up : key == KeyEvent.KEYCODE_DPAD_DOWN ? down : null;
            if (target == null) return false;
            // The list itself is never the focus target; moving down from the hero always lands on
            // the first card of rail 0.
            if (target == releaseList) {
                focusRelease(0);
            } else if (target.isShown() && target.isEnabled()) target.requestFocus();
            return true;
        });
    }
    void wireFocus() {
        if (menu.size() < 7 || releaseList == null || watch == null) return;
        for (int i = 0; i < menu.size(); i++) {
            // Each menu button sends left to i−1 (index 0 to itself), right to i+1 with the last
            // going to profile, up to itself and down to watch.
            links(menu.get(i), menu.get(Math.max(0, i - 1)), i == menu.size() - 1 ? profile : menu.get(i + 1), menu.get(i), watch);
        }
        links(profile, menu.get(6), settings, profile, watch); links(settings, profile, settings, settings, watch);
        // Up from any hero action goes back to search; down enters rail 0.
        links(watch, menu.get(0), info, menu.get(0), releaseList); links(info, watch, favorite, menu.get(0), releaseList); links(favorite, info, favorite, menu.get(0), releaseList);
    }
    void focusRelease(int position) { focusRail(0, position); }
    /**
     * A negative rail scrolls back to the top and focuses the hero. Otherwise the position is
     * clamped, so left from card 0 asks for −1 and stays on 0. A card that is already laid out
     * takes focus at once. Otherwise the list scrolls to it with an 8-unit offset and retries on
     * later frames, for at most 8 attempts in total.
     */
    void focusRail(int rail, int position) {
        if (rail < 0) {
            scroll.smoothScrollTo(0, 0);
            firstHero().requestFocus();
            return;
        }
        int target = Math.min(rail, rails.size() - 1);
        HomeRail row = rails.get(target);
        if (row.items.isEmpty()) return;
        int safePosition = Math.max(0, Math.min(position, row.items.size() - 1));
        row.lastFocus = safePosition;
        int requestRevision = ++focusRevision;
        View card = row.list.getLayoutManager().findViewByPosition(safePosition);
        if (card != null) { card.requestFocus(); return; }
        ((LinearLayoutManager) row.list.getLayoutManager()).scrollToPositionWithOffset(safePosition, px(8));
        row.list.post(new Runnable() {
            int tries;
            public void run() {
                // A newer focus request or a suspend makes this retry stop.
                if (requestRevision != focusRevision || !active) return;
                View delayed = row.list.getLayoutManager().findViewByPosition(safePosition);
                if (delayed != null) delayed.requestFocus();
                else if (++tries < 8) row.list.postOnAnimation(this);
            }
        });
    }
    /**
     * Skips empty rails in the given direction. Going up past rail 0 returns to the hero, and
     * going down past the last rail does nothing, though the key is still consumed. For example,
     * down from rail 0 with rail 1 empty lands on rail 2 at its remembered card.
     */
    void adjacentRail(HomeRail from, int direction) {
        int index = rails.indexOf(from) + direction;
        while (index >= 0 && index < rails.size() && rails.get(index).items.isEmpty()) index += direction;
        if (index < 0) focusRail(-1, 0);
        else if (index < rails.size()) focusRail(index, rails.get(index).lastFocus);
    }
    void enableActions(boolean enabled) {
        View[] actions = {watch, info, favorite};
        // INVISIBLE keeps the layout space while removing the buttons from focus. Rewiring
        // afterwards updates the links for the new state.
        for (View b : actions) if (b != null) { b.setEnabled(enabled); b.setFocusable(enabled); b.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE); }
        wireFocus();
    }
    /**
     * Uses the later of the two timestamps, treating a missing one as 0, so a recently modified
     * old title counts as new.
     */
    static long added(Repository.Item item) { return Math.max(item.json.optLong("added", 0), item.json.optLong("last_modified", 0)); }
    /**
     * Gathers everything that decides which titles may be shown: session, signature, remote
     * revision, hidden lists, adult categories and category names by id. The key of the resulting
     * policy is compared to tell when shown or cached content is out of date.
     */
    HomeStartupCache.Policy startupPolicy() {
        Map<String, String> movieCategories = new HashMap<>(), seriesCategories = new HashMap<>();
        for (Repository.Category category : repo.categories.getOrDefault("movie", Collections.emptyList())) movieCategories.put(category.id, category.name);
        for (Repository.Category category : repo.categories.getOrDefault("series", Collections.emptyList())) seriesCategories.put(category.id, category.name);
        String account = repo.session + "|" + repo.prefs.getString("signature", "") + "|" + repo.remoteRevision;
        return new HomeStartupCache.Policy(account,
                repo.prefs.getStringSet("hidden_movie", Collections.emptySet()), repo.prefs.getStringSet("hidden_series", Collections.emptySet()),
                repo.prefs.getStringSet("adult_categories", Collections.emptySet()), movieCategories, seriesCategories);
    }
    /**
     * Rebuilds the whole policy on every call, so each comparison reflects the current
     * preferences.
     */
    String visibilityKey() { return startupPolicy().key; }
    void loadFeatures() {
        HomeStartupCache.Policy policy = startupPolicy();
        // Every posted result captures this token and is dropped if another load or suspend() has
        // bumped revision since.
        final int token = ++revision;
        if (job != null) job.cancel(true);
        if (detailJob != null) detailJob.cancel(true);
        loadingDetail = "";
        // The first load skips this branch; later loads wipe all content back to placeholders when
        // the visibility rules have changed, so titles allowed before are not left on screen.
        if (homePolicy != null && !visibilityKey.equals(policy.key)) {
            details.clear(); refreshedDetails.clear(); features.clear(); releases.clear();
            for (HomeRail row : rails) row.setItems(Collections.emptyList());
            Glide.with(activity).clear(heroImage); heroImage.setImageDrawable(null); loadedImage = "";
            enableActions(false); title.setText("Seu próximo favorito"); plot.setText("Carregando os destaques do seu catálogo…");
            metadataLine.setText(""); dots.removeAllViews();
        }
        visibilityKey = policy.key; homePolicy = policy;
        // The cache is read only when nothing is shown yet, to give an instant first paint before
        // the fresh scan finishes.
        if (features.isEmpty() && !repo.session.isEmpty()) {
            try {
                JSONObject cached = HomeStartupCache.read(policy, repo.prefs.getString(HomeStartupCache.PREF, ""), System.currentTimeMillis());
                if (cached != null) {
                    JSONObject cachedDetails = cached.getJSONObject("details");
                    Iterator<String> keys = cachedDetails.keys();
                    while (keys.hasNext()) {
                        String key = keys.next(); JSONObject value = cachedDetails.optJSONObject(key);
                        if (value != null) details.put(key, value);
                    }
                    applyHome(readItems(cached.getJSONArray("features")), readItems(cached.getJSONArray("recent")),
                            readItems(cached.getJSONArray("series")), readItems(cached.getJSONArray("kids")));
                }
            } catch (JSONException ignored) { details.clear(); }
        }
        // The list references are captured so the callback can tell by identity whether the
        // catalogues were replaced during the scan.
        final List<Repository.Item> movies = repo.catalogs.getOrDefault("movie", Collections.emptyList());
        final List<Repository.Item> shows = repo.catalogs.getOrDefault("series", Collections.emptyList());
        job = repo.io.submit(() -> {
            // Orders ascending by added() then id, so the queue head is the oldest. Polling
            // whenever the size exceeds 80 keeps the 80 newest titles of each kind.
            Comparator<Repository.Item> newer = Comparator.comparingLong(HomeScreen::added).thenComparing(i -> i.id);
            List<Repository.Item> all = new ArrayList<>(), ranked = new ArrayList<>(), series = new ArrayList<>(), kids = new ArrayList<>();
            for (String kind : new String[]{"movie", "series"}) {
                PriorityQueue<Repository.Item> top = new PriorityQueue<>(newer);
                for (Repository.Item item : kind.equals("movie") ? movies : shows) {
                    if (Thread.currentThread().isInterrupted()) return;
                    // Titles without an image, or refused by the policy, are left out of every
                    // list.
                    if (item.image.isEmpty() || !policy.allows(kind, item.name, item.categoryIds)) continue;
                    // The series and kids lists are not capped here; unique() trims them to 20
                    // later.
                    if (kind.equals("series")) series.add(item);
                    if (HomeData.kids(item.json, policy.categoryName(kind, item.categoryIds))) kids.add(item);
                    top.offer(item); if (top.size() > 80) top.poll();
                }
                all.addAll(top);
            }
            all.sort(newer.reversed()); series.sort(newer.reversed()); kids.sort(newer.reversed());
            Set<String> seen = new HashSet<>();
            for (Repository.Item item : all) {
                // The key is the kind plus the folded name with quality and dub tags removed and
                // non-alphanumerics dropped. Folded names that differ only by those tags or by
                // punctuation collapse to one, and the newest is kept because all is sorted newest
                // first.
                String key = item.kind + ":" + Rules.fold(item.name).replaceAll("\\b(4k|uhd|fhd|hd|sd|1080p|720p|2160p|dublado|legendado)\\b", "").replaceAll("[^a-z0-9]", "");
                // Stops at 40 distinct titles; the rails show at most 20 of them.
                if (!seen.add(key)) continue; ranked.add(item); if (ranked.size() == 40) break;
            }
            // The hero takes the first six ranked titles. If none is a series, the newest allowed
            // series replaces the sixth slot, or is appended when fewer than six were picked.
            List<Repository.Item> picked = new ArrayList<>(ranked.subList(0, Math.min(6, ranked.size())));
            if (!picked.isEmpty() && picked.stream().noneMatch(item -> item.kind.equals("series"))) {
                for (Repository.Item item : all) if (item.kind.equals("series")) {
                    if (picked.size() == 6) picked.set(5, item); else picked.add(item); break;
                }
            }
            List<Repository.Item> similarSeries = unique(series), similarKids = unique(kids);
            activity.main.post(() -> {
                if (!active || token != revision) return;
                // If the rules or the catalogue lists changed during the scan, the result is
                // discarded and the scan restarts.
                if (!policy.key.equals(visibilityKey()) || movies != repo.catalogs.getOrDefault("movie", Collections.emptyList())
                        || shows != repo.catalogs.getOrDefault("series", Collections.emptyList())) { loadFeatures(); return; }
                applyHome(picked, ranked, similarSeries, similarKids); saveHome();
            });
        });
    }
    /**
     * Compares by position: kind, id and the full JSON text. setItems() uses it to skip a rebind
     * when fresh data matches what the cache already showed.
     */
    static boolean sameItems(List<Repository.Item> left, List<Repository.Item> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            Repository.Item a = left.get(i), b = right.get(i);
            if (!a.kind.equals(b.kind) || !a.id.equals(b.id) || !a.json.toString().equals(b.json.toString())) return false;
        }
        return true;
    }
    /**
     * Each row must have a "kind" string and an "item" object, and a missing one throws.
     * writeItems() produces the same shape.
     */
    static List<Repository.Item> readItems(JSONArray source) throws JSONException {
        List<Repository.Item> result = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.getJSONObject(i);
            result.add(new Repository.Item(row.getString("kind"), row.getJSONObject("item")));
        }
        return result;
    }
    static JSONArray writeItems(List<Repository.Item> source) throws JSONException {
        JSONArray result = new JSONArray();
        for (Repository.Item item : source) result.put(new JSONObject().put("kind", item.kind).put("item", item.json));
        return result;
    }

    void applyHome(List<Repository.Item> featureItems, List<Repository.Item> recent, List<Repository.Item> series, List<Repository.Item> kids) {
        // Remembers the current feature by key so that a refresh keeps showing it if it is still
        // among the features. Otherwise index resets to 0.
        String selected = features.isEmpty() ? "" : features.get(index).kind + ":" + features.get(index).id;
        features.clear(); features.addAll(featureItems); releases.clear(); releases.addAll(recent); index = 0;
        Set<String> featureKeys = new HashSet<>();
        for (int i = 0; i < features.size(); i++) {
            String key = features.get(i).kind + ":" + features.get(i).id; featureKeys.add(key);
            if (key.equals(selected)) index = i;
        }
        // Drops stored details for titles that are no longer featured, which keeps the cache
        // small.
        details.keySet().retainAll(featureKeys); refreshedDetails.retainAll(featureKeys);
        // Rails 0 and 3 receive the same recent list; only rail 0 shows ranks.
        rails.get(0).setItems(releases); rails.get(1).setItems(series); rails.get(2).setItems(kids); rails.get(3).setItems(recent);
        // This replaces the generic empty message that setItems() just set on rail 0.
        releaseStatus.setText(releases.isEmpty() ? "Nenhum destaque disponível no catálogo." : "");
        releaseStatus.setVisibility(releases.isEmpty() ? View.VISIBLE : View.GONE); bindFeature();
    }
    /**
     * Copies all lists on the main thread before handing them to the IO task, which then works
     * only on the copies.
     */
    void saveHome() {
        if (homePolicy == null || repo.session.isEmpty()) return;
        HomeStartupCache.Policy policy = homePolicy;
        List<Repository.Item> featureItems = new ArrayList<>(features), recent = new ArrayList<>(releases);
        List<Repository.Item> series = new ArrayList<>(rails.get(1).items), kids = new ArrayList<>(rails.get(2).items);
        Map<String, JSONObject> detailSnapshot = new HashMap<>(details);
        final long token;
        // Claims a write slot under the lock. A later saveHome() takes a higher number, so an
        // older task that finishes last does not overwrite newer data.
        synchronized (CACHE_WRITE_LOCK) { token = ++cacheWriteRevision; }
        repo.io.submit(() -> {
            try {
                JSONObject payload = new JSONObject().put("features", writeItems(featureItems)).put("recent", writeItems(recent))
                        .put("series", writeItems(series)).put("kids", writeItems(kids)).put("details", new JSONObject(detailSnapshot));
                String encoded = HomeStartupCache.write(policy, payload, System.currentTimeMillis());
                synchronized (CACHE_WRITE_LOCK) {
                    // The write also requires that the visibility rules have not changed since the
                    // snapshot.
                    if (token == cacheWriteRevision && policy.key.equals(visibilityKey()))
                        repo.prefs.edit().putString(HomeStartupCache.PREF, encoded).apply();
                }
            } catch (JSONException ignored) {}
        });
    }
    /**
     * Uses the same duplicate key as the ranking in loadFeatures(), keeps the first title per key
     * and stops at 20.
     */
    static List<Repository.Item> unique(List<Repository.Item> source) {
        List<Repository.Item> result = new ArrayList<>(); Set<String> seen = new HashSet<>();
        for (Repository.Item item : source) {
            String key = item.kind + ":" + Rules.fold(item.name).replaceAll("\\b(4k|uhd|fhd|hd|sd|1080p|720p|2160p|dublado|legendado)\\b", "").replaceAll("[^a-z0-9]", "");
            if (seen.add(key)) result.add(item); if (result.size() == 20) break;
        }
        return result;
    }
    void bindFeature() {
        // With no features, the hero falls back to a generic message, cleared art and hidden
        // actions.
        if (features.isEmpty()) {
            Glide.with(activity).clear(heroImage); heroImage.setImageDrawable(null); loadedImage = ""; metadataLine.setText(""); dots.removeAllViews();
            badge.setText("CATÁLOGO MAX PRO"); title.setText("Seu entretenimento\nem um só lugar"); plot.setText("Nenhum destaque disponível. Explore Filmes e Séries pelo menu superior."); enableActions(false); return;
        }
        Repository.Item item = features.get(index); String key = item.kind + ":" + item.id; JSONObject detail = details.get(key);
        // Shows the stored detail if there is one, else the list JSON, so text appears at once
        // while a fuller fetch runs.
        bindCopy(item, detail == null ? item.json : detail); enableActions(true); drawDots(); bindFavorite();
        // Only one detail fetch runs at a time. When it finishes, bindFeature() runs again and
        // starts a fetch for whichever feature is current then, if that one is still unrefreshed.
        if (!refreshedDetails.contains(key) && loadingDetail.isEmpty()) {
            final int token = revision; loadingDetail = key;
            detailJob = repo.io.submit(() -> {
                JSONObject loaded;
                try { JSONObject info = repo.detail(item).optJSONObject("info"); loaded = info == null ? item.json : info; }
                catch (Exception ignored) { if (Thread.currentThread().isInterrupted()) return; loaded = detail == null ? item.json : detail; }
                JSONObject resolved = loaded;
                activity.main.post(() -> {
                    if (!active || token != revision) return; loadingDetail = "";
                    // A changed visibility rule forces a full reload instead of binding the
                    // detail.
                    if (!visibilityKey.equals(visibilityKey())) { loadFeatures(); return; }
                    // applyHome() may have replaced the features while the fetch ran, so the
                    // result is stored only if its title is still featured.
                    if (features.stream().anyMatch(feature -> (feature.kind + ":" + feature.id).equals(key))) {
                        details.put(key, resolved); refreshedDetails.add(key);
                    }
                    bindFeature(); saveHome();
                });
            });
        }
    }
    /**
     * Returns the first non-empty value among the keys, in the order given, or "" if none has one.
     */
    static String first(JSONObject j, String... keys) {
        for (String key : keys) { String v = HomeData.value(j, key); if (!v.isEmpty()) return v; }
        return "";
    }
    /**
     * Looks for a date in the detail JSON, then in the list JSON, then in the title itself, and
     * returns the first year found, or "".
     */
    static String year(Repository.Item item, JSONObject json) {
        String raw = first(json, "year", "releaseDate", "release_date", "releasedate");
        if (raw.isEmpty()) raw = first(item.json, "year", "releaseDate", "release_date", "releasedate");
        Matcher match = YEAR.matcher(raw.isEmpty() ? item.name : raw);
        return match.find() ? match.group() : "";
    }
    /**
     * Positive numbers are formatted with one decimal and a dot in every locale: "7.456" becomes
     * "7.5". Zero, negative, empty or non-numeric values give "".
     */
    static String rating(JSONObject json) {
        String value = first(json, "rating", "vote_average");
        try { double number = Double.parseDouble(value); return number > 0 ? String.format(Locale.US, "%.1f", number) : ""; }
        catch (Exception ignored) { return ""; }
    }
    void bindCopy(Repository.Item item, JSONObject json) {
        badge.setText(item.kind.equals("movie") ? "FILME EM DESTAQUE" : "SÉRIE EM DESTAQUE"); title.setText(item.name);
        String summary = HomeData.plot(json); if (summary.isEmpty()) summary = HomeData.plot(item.json);
        plot.setText(summary.isEmpty() ? "Confira os detalhes deste título no seu catálogo." : summary);
        List<String> parts = new ArrayList<>();
        // The metadata line joins genre, duration, rating, year and certification with wide bars,
        // for example "Ação   |   ★ 7.5   |   2021". Only the first genre before a comma or slash
        // is kept.
        String genre = first(json, "genre"), duration = first(json, "duration"), rating = rating(json), date = year(item, json), certification = first(json, "certification", "age_rating", "rated");
        if (!genre.isEmpty()) parts.add(genre.split("[,/]")[0].trim());
        // Keeps the duration only if it has a non-zero digit, so values like "0" or "00:00" are
        // dropped.
        if (duration.matches(".*[1-9].*")) parts.add(duration);
        if (!rating.isEmpty()) parts.add("★ " + rating);
        if (!date.isEmpty()) parts.add(date);
        if (!certification.isEmpty()) parts.add(certification);
        metadataLine.setText(TextUtils.join("   |   ", parts));
        String image = HomeData.backdrop(json); if (image.isEmpty()) image = item.image;
        // The hero image reloads only when the URL changes. Using the current drawable as the
        // placeholder keeps the old art on screen until the new one arrives.
        if (!image.equals(loadedImage)) {
            loadedImage = image;
            Glide.with(activity).load(image).placeholder(heroImage.getDrawable()).override(px(1672), px(941)).dontTransform().dontAnimate().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(heroImage);
        }
        heroImage.setContentDescription("Destaque: " + item.name); watch.setContentDescription("Assistir agora: " + item.name); info.setContentDescription("Mais informações: " + item.name);
    }
    void drawDots() {
        // One dot per feature, with the current one larger and red. There are no dots for fewer
        // than two features. The dots respond to taps only, as they are not focusable.
        dots.removeAllViews(); if (features.size() < 2) return;
        for (int i = 0; i < features.size(); i++) {
            FrameLayout touch = new FrameLayout(activity); dots.addView(touch, new LinearLayout.LayoutParams(px(22), px(26)));
            View dot = new View(activity); dot.setBackground(UltraUI.box(i == index ? CineStyle.RED : 0xFF858185, 0, px(9)));
            touch.addView(dot, new FrameLayout.LayoutParams(px(i == index ? 12 : 9), px(i == index ? 12 : 9), Gravity.CENTER));
            int position = i; touch.setContentDescription("Destaque " + (i + 1) + " de " + features.size());
            touch.setOnClickListener(view -> { index = position; bindFeature(); }); touch.setFocusable(false);
        }
    }
    void bindFavorite() {
        if (features.isEmpty()) return;
        // Reads the favourite state from the database on the main thread and updates only the
        // spoken label.
        Repository.Item item = features.get(index); boolean saved = repo.db.favorite(repo.session, item);
        favorite.setContentDescription((saved ? "Remover da Minha Lista: " : "Adicionar à Minha Lista: ") + item.name);
    }
    void toggleFavorite() {
        if (features.isEmpty() || favoriteBusy) return; Repository.Item item = features.get(index); favoriteBusy = true;
        // The finally block resets favoriteBusy even if the toggle throws, and refreshes the label
        // only while the screen is active.
        repo.io.submit(() -> { try { repo.db.toggleFavorite(repo.session, item); } finally { activity.main.post(() -> { favoriteBusy = false; if (active) bindFavorite(); }); } });
    }
    /**
     * Series open their detail page instead of playing; movies start at the position saved for
     * this session. Both paths run inside activity.protect.
     */
    void playFeature() { if (features.isEmpty()) return; Repository.Item item = features.get(index); activity.protect(item, () -> { if (item.kind.equals("series")) activity.detail(item); else activity.openPlayer(item, repo.db.position(repo.session, item)); }); }
    void detailFeature() { if (!features.isEmpty()) { Repository.Item item = features.get(index); activity.protect(item, () -> activity.detail(item)); } }
    void update() {
        if (!active) return; notice.setMessage(repo.config.optString("home_notice", "")); refreshNotice(); user.setText(repo.username.isEmpty() ? "Não informado" : repo.username);
        // The plain active status gets a longer label; any other status text is shown as returned.
        String status = HomeData.status(repo.account, !repo.m3u.isEmpty(), System.currentTimeMillis() / 1000L); state.setText(status.equals("ASSINATURA ATIVA") ? "ASSINATURA PREMIUM ATIVA" : status);
        // The prefix depends on the status, so an expired account reads "Expirou em" and any other
        // reads "Válida até".
        String date = HomeData.expiry(repo.account); expiry.setText(date.equals("Não informado") ? "Validade não informada" : (status.equals("ASSINATURA VENCIDA") ? "Expirou em " : "Válida até ") + date);
        subscription.setContentDescription(state.getText() + ", " + expiry.getText() + ". Abrir perfil");
    }
    void refreshNotice() {
        // Fetches at most once a minute and never while a previous fetch is still running. The
        // token drops a result that arrives after a reload or suspend.
        long now = System.currentTimeMillis(); if (now - noticeChecked < 60000 || (noticeJob != null && !noticeJob.isDone())) return; noticeChecked = now; final int token = revision;
        noticeJob = repo.io.submit(() -> {
            try {
                String fresh = repo.panel("config.php").getJSONObject("data").optString("home_notice", "");
                activity.main.post(() -> { if (active && revision == token) { try { repo.config.put("home_notice", fresh); notice.setMessage(fresh); } catch (Exception ignored) {} } });
            } catch (Exception ignored) {}
        });
    }
    void bindRelease(ReleaseHolder h, HomeRail rail, int position) {
        // Only the ranked rail shows a number, starting at "#1" for position 0.
        Repository.Item item = rail.items.get(position); h.rank.setText(rail.ranked ? "#" + (position + 1) : ""); h.name.setText(item.name);
        // For example "★ 7.5   2021   Filme". The rating part is omitted when there is none.
        String rating = rating(item.json); String date = year(item, item.json); h.meta.setText((rating.isEmpty() ? "" : "★ " + rating + "   ") + date + "   " + (item.kind.equals("movie") ? "Filme" : "Série"));
        // Ranked cards are tagged "home-release-N"; other cards use their list's tag plus the
        // position.
        h.itemView.setTag(rail.ranked ? "home-release-" + position : rail.list.getTag() + "-" + position); h.itemView.setContentDescription(item.name);
        h.itemView.setOnClickListener(view -> activity.protect(item, () -> activity.detail(item)));
        String image = HomeData.backdrop(item.json); if (image.isEmpty()) image = item.image;
        // Prefers the backdrop over the poster, as the hero does, and crops to the top of the
        // image at a fixed card size.
        Glide.with(activity).load(image).override(px(520), px(300)).transform(new TopCrop()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(h.image);
    }
    /**
     * Each rail is a heading, a horizontal list and an empty-state label placed at a canvas
     * height. items holds at most 20 titles, and lastFocus remembers the card to return to when
     * moving between rails.
     */
    final class HomeRail {
        final TextView status; final RecyclerView list; final ReleaseAdapter adapter;
        final List<Repository.Item> items = new ArrayList<>(); final boolean ranked; int lastFocus;
        HomeRail(String label, String tag, boolean ranked, int y) {
            this.ranked = ranked; TextView heading = text(label, 32, CineStyle.WHITE); heading.setTypeface(null, android.graphics.Typeface.BOLD); put(canvas, heading, 55, y, 1500, 40);
            // A generated id is needed because links() routes focus to the list by its id.
            list = new RecyclerView(activity); list.setId(View.generateViewId()); list.setTag(tag); list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            list.setItemAnimator(null); list.setClipToPadding(false); list.setOverScrollMode(View.OVER_SCROLL_NEVER); list.setHasFixedSize(true);
            list.setPadding(px(9), px(8), px(12), px(8)); put(canvas, list, 37, y + 44, 1600, 288); adapter = new ReleaseAdapter(this); list.setAdapter(adapter);
            status = text("Carregando…", 20, CineStyle.MUTED); put(canvas, status, 65, y + 130, 1300, 50);
        }
        void setItems(List<Repository.Item> source) {
            // Trims to 20 titles and copies them, then rebinds only if the content actually
            // changed.
            List<Repository.Item> shown = source.subList(0, Math.min(20, source.size()));
            if (!sameItems(items, shown)) { items.clear(); items.addAll(shown); adapter.notifyDataSetChanged(); }
            status.setText(items.isEmpty() ? "Nenhum conteúdo disponível nesta seleção." : ""); status.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
    final class ReleaseAdapter extends RecyclerView.Adapter<ReleaseHolder> {
        final HomeRail rail;
        ReleaseAdapter(HomeRail rail) { this.rail = rail; setHasStableIds(true); }
        public int getItemCount() { return rail.items.size(); }
        /**
         * The stable id hashes the same "kind:id" key used elsewhere, so a card keeps its view
         * when the list reorders.
         */
        public long getItemId(int position) { return (rail.items.get(position).kind + ":" + rail.items.get(position).id).hashCode(); }
        public void onBindViewHolder(ReleaseHolder h, int position) {
            bindRelease(h, rail, position);
            // getBindingAdapterPosition() reads the position when the key is pressed, so a
            // recycled holder acts on its current title. Left and right go through focusRail() so
            // that a card not yet laid out is scrolled in before it takes focus.
            h.itemView.setOnKeyListener((view, key, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                int current = h.getBindingAdapterPosition();
                if (current == RecyclerView.NO_POSITION) return true;
                rail.lastFocus = current;
                if (key == KeyEvent.KEYCODE_DPAD_UP) { adjacentRail(rail, -1); return true; }
                if (key == KeyEvent.KEYCODE_DPAD_DOWN) { adjacentRail(rail, 1); return true; }
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) { focusRail(rails.indexOf(rail), current - 1); return true; }
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { focusRail(rails.indexOf(rail), current + 1); return true; }
                return false;
            });
        }
        public ReleaseHolder onCreateViewHolder(ViewGroup parent, int type) { return new ReleaseHolder(); }
        /**
         * Clearing the request stops a recycled card from briefly showing the previous title's
         * art.
         */
        public void onViewRecycled(ReleaseHolder h) { Glide.with(activity).clear(h.image); }
    }
    final class ReleaseHolder extends RecyclerView.ViewHolder {
        final ImageView image; final TextView rank, name, meta;
        ReleaseHolder() {
            super(new FrameLayout(activity));
            // Each card is 510 by 270 units with a 20-unit gap on the right, clipped to rounded
            // corners of radius 14.
            FrameLayout card = (FrameLayout) itemView; CineStyle.focus(card, px(14), CineStyle.RED, false); rounded(card, 14);
            RecyclerView.LayoutParams p = new RecyclerView.LayoutParams(px(510), px(270)); p.rightMargin = px(20); card.setLayoutParams(p);
            image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_XY); full(card, image);
            // The bottom-heavy shade keeps the white name and meta text readable over bright art.
            View shade = new View(activity); shade.setBackground(new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00080808, 0x10080808, 0xA9080708, 0xF7080607})); full(card, shade);
            rank = text("#1", 100, CineStyle.WHITE); rank.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); put(card, rank, 23, 43, 260, 115);
            name = text("", 25, CineStyle.WHITE); name.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); name.setSingleLine(true); put(card, name, 22, 194, 466, 34);
            meta = text("", 17, CineStyle.MUTED); meta.setSingleLine(true); put(card, meta, 22, 232, 466, 25);
            // The surface drawn in the foreground paints the focus frame above the image and the
            // text.
            card.setForeground(new CineStyle.Surface(px(14), CineStyle.RED, false, true));
        }
    }
    /**
     * Bumping revision drops every result still queued for the main thread. The three futures are
     * cancelled and the rotation stops.
     */
    void suspend() { active = false; revision++; loadingDetail = ""; if (job != null) job.cancel(true); if (detailJob != null) detailJob.cancel(true); if (noticeJob != null) noticeJob.cancel(true); activity.main.removeCallbacks(rotate); }
    void resume() {
        // Reclaims the shared activity fields from whichever screen used them last, then refreshes
        // the header text.
        active = true; activity.homeScreen = this; activity.subscription = state; activity.subscriptionExpiry = expiry; activity.topClock = null; activity.homeWeather = weather; update();
        // Reloads when nothing is shown or the visibility rules changed; otherwise it only rebinds
        // the current feature.
        if (features.isEmpty() || !visibilityKey.equals(visibilityKey())) loadFeatures(); else bindFeature();
        // Removing first ensures only one rotation loop runs, even after repeated resumes.
        activity.main.removeCallbacks(rotate); activity.main.postDelayed(rotate, 12000);
    }
}
