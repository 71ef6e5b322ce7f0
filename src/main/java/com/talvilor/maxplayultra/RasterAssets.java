/*
 * Turns icon names, colors and section indices into drawable resource ids, and decodes those
 * resources into bitmaps that are cached by id for drawing on a Canvas. init stores the Resources
 * used for decoding, so it must run before the first call to bitmap or draw. The lookup helpers
 * (ultra, tv, nav, home, homeIcon, weather) only return ints and never touch the cache. draw
 * accepts any such id, fetches the bitmap through bitmap and scales it into a caller-supplied
 * rectangle. Unknown string names fall back to a default asset, while out-of-range integer indices
 * throw.
 */
package com.talvilor.maxplayultra;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;

final class RasterAssets {
    /**
     * Keyed by resource id and shared by all callers. Entries are only added, never removed, so
     * every decoded bitmap stays in memory for the life of the class. SparseArray is not
     * thread-safe, which is why the only access goes through the synchronized bitmap method.
     */
    private static final SparseArray<Bitmap> cache = new SparseArray<>();
    /**
     * Stays null until init is called, and is read only when a bitmap is decoded for the first
     * time, so an id that is already cached does not need it.
     */
    private static Resources resources;

    /**
     * Calling it again replaces the Resources used for later decodes but leaves bitmaps already in
     * the cache untouched.
     */
    static void init(Resources rs) {
        resources = rs;
    }

    // True when the panel supplies its own image rather than the bundled default asset.
    static boolean customPanelImage(String url, String builtinName) {
        // An empty url counts as not custom, and so does a url equal to the fixed default prefix
        // followed by builtinName. For example, builtinName "logo.png" with exactly that prefixed
        // url returns false. A null url throws NullPointerException at isEmpty.
        return !url.isEmpty() && !url.equals("https://panel.example/assets/" + builtinName);
    }

    /**
     * Synchronized on the class, so two threads asking for the same uncached id do not both decode
     * it, and the SparseArray is never written concurrently.
     */
    static synchronized Bitmap bitmap(int resId) {
        Bitmap bitmap = cache.get(resId);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turns off density scaling so the bitmap keeps the pixel size of the packaged file.
            // Any resizing happens later, when draw stretches it into its bounds.
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(resources, resId, options);
            // The decoder returns null instead of throwing when it cannot read the resource.
            // Nothing is cached in that case, so a later call with the same id tries the decode
            // again.
            if (bitmap == null) {
                throw new IllegalStateException("PNG resource missing: " + resId);
            }
            cache.put(resId, bitmap);
        }
        return bitmap;
    }

    static void draw(Canvas canvas, int resId, RectF bounds, Paint paint) {
        // A null source rectangle means the whole bitmap is stretched to fill bounds, so a
        // non-matching aspect ratio will distort the image. paint may be null or may carry alpha
        // or filtering.
        canvas.drawBitmap(bitmap(resId), null, bounds, paint);
    }

    /**
     * Picks one of four tinted copies of the named icon. The color must equal an UltraUI constant
     * exactly; any other value, including a near match, selects variant 0 (white). For example,
     * ("play", UltraUI.GOLD) gives variant 2 and so returns ic_play_gold. A null name throws
     * NullPointerException in the string switch.
     */
    static int ultra(String name, int color) {
        int variant = color == UltraUI.GREEN ? 1
            : color == UltraUI.GOLD ? 2
            : color == UltraUI.MUTED ? 3
            : 0;

        switch (name) {
            // Every array below lists its ids in the order white, green, gold, muted, matching
            // variants 0 to 3 above. A new icon must keep that order.
            case "layers":
                return new int[]{
                    R.drawable.ic_layers_white,
                    R.drawable.ic_layers_green,
                    R.drawable.ic_layers_gold,
                    R.drawable.ic_layers_muted
                }[variant];
            case "whatsapp":
                return new int[]{
                    R.drawable.ic_whatsapp_white,
                    R.drawable.ic_whatsapp_green,
                    R.drawable.ic_whatsapp_gold,
                    R.drawable.ic_whatsapp_muted
                }[variant];
            case "telegram":
                return new int[]{
                    R.drawable.ic_telegram_white,
                    R.drawable.ic_telegram_green,
                    R.drawable.ic_telegram_gold,
                    R.drawable.ic_telegram_muted
                }[variant];
            case "servers":
                return new int[]{
                    R.drawable.ic_servers_white,
                    R.drawable.ic_servers_green,
                    R.drawable.ic_servers_gold,
                    R.drawable.ic_servers_muted
                }[variant];
            case "calendar":
                return new int[]{
                    R.drawable.ic_calendar_white,
                    R.drawable.ic_calendar_green,
                    R.drawable.ic_calendar_gold,
                    R.drawable.ic_calendar_muted
                }[variant];
            case "profile":
                return new int[]{
                    R.drawable.ic_profile_white,
                    R.drawable.ic_profile_green,
                    R.drawable.ic_profile_gold,
                    R.drawable.ic_profile_muted
                }[variant];
            case "play":
                return new int[]{
                    R.drawable.ic_play_white,
                    R.drawable.ic_play_green,
                    R.drawable.ic_play_gold,
                    R.drawable.ic_play_muted
                }[variant];
            case "pause":
                return new int[]{
                    R.drawable.ic_pause_white,
                    R.drawable.ic_pause_green,
                    R.drawable.ic_pause_gold,
                    R.drawable.ic_pause_muted
                }[variant];
            case "previous":
                return new int[]{
                    R.drawable.ic_previous_white,
                    R.drawable.ic_previous_green,
                    R.drawable.ic_previous_gold,
                    R.drawable.ic_previous_muted
                }[variant];
            case "next":
                return new int[]{
                    R.drawable.ic_next_white,
                    R.drawable.ic_next_green,
                    R.drawable.ic_next_gold,
                    R.drawable.ic_next_muted
                }[variant];
            case "rewind":
                return new int[]{
                    R.drawable.ic_rewind_white,
                    R.drawable.ic_rewind_green,
                    R.drawable.ic_rewind_gold,
                    R.drawable.ic_rewind_muted
                }[variant];
            case "forward":
                return new int[]{
                    R.drawable.ic_forward_white,
                    R.drawable.ic_forward_green,
                    R.drawable.ic_forward_gold,
                    R.drawable.ic_forward_muted
                }[variant];
            case "grid":
                return new int[]{
                    R.drawable.ic_grid_white,
                    R.drawable.ic_grid_green,
                    R.drawable.ic_grid_gold,
                    R.drawable.ic_grid_muted
                }[variant];
            case "tv":
                return new int[]{
                    R.drawable.ic_tv_white,
                    R.drawable.ic_tv_green,
                    R.drawable.ic_tv_gold,
                    R.drawable.ic_tv_muted
                }[variant];
            case "fullscreen":
                return new int[]{
                    R.drawable.ic_fullscreen_white,
                    R.drawable.ic_fullscreen_green,
                    R.drawable.ic_fullscreen_gold,
                    R.drawable.ic_fullscreen_muted
                }[variant];
            case "epg":
                return new int[]{
                    R.drawable.ic_epg_white,
                    R.drawable.ic_epg_green,
                    R.drawable.ic_epg_gold,
                    R.drawable.ic_epg_muted
                }[variant];
            case "signal":
                return new int[]{
                    R.drawable.ic_signal_white,
                    R.drawable.ic_signal_green,
                    R.drawable.ic_signal_gold,
                    R.drawable.ic_signal_muted
                }[variant];
            case "live":
                return new int[]{
                    R.drawable.ic_live_white,
                    R.drawable.ic_live_green,
                    R.drawable.ic_live_gold,
                    R.drawable.ic_live_muted
                }[variant];
            case "lock":
                return new int[]{
                    R.drawable.ic_lock_white,
                    R.drawable.ic_lock_green,
                    R.drawable.ic_lock_gold,
                    R.drawable.ic_lock_muted
                }[variant];
            case "palette":
                return new int[]{
                    R.drawable.ic_palette_white,
                    R.drawable.ic_palette_green,
                    R.drawable.ic_palette_gold,
                    R.drawable.ic_palette_muted
                }[variant];
            case "settings":
                return new int[]{
                    R.drawable.ic_settings_white,
                    R.drawable.ic_settings_green,
                    R.drawable.ic_settings_gold,
                    R.drawable.ic_settings_muted
                }[variant];
            case "quality":
                return new int[]{
                    R.drawable.ic_quality_white,
                    R.drawable.ic_quality_green,
                    R.drawable.ic_quality_gold,
                    R.drawable.ic_quality_muted
                }[variant];
            case "audio":
                return new int[]{
                    R.drawable.ic_audio_white,
                    R.drawable.ic_audio_green,
                    R.drawable.ic_audio_gold,
                    R.drawable.ic_audio_muted
                }[variant];
            case "subtitles":
                return new int[]{
                    R.drawable.ic_subtitles_white,
                    R.drawable.ic_subtitles_green,
                    R.drawable.ic_subtitles_gold,
                    R.drawable.ic_subtitles_muted
                }[variant];
            case "heart":
                return new int[]{
                    R.drawable.ic_heart_white,
                    R.drawable.ic_heart_green,
                    R.drawable.ic_heart_gold,
                    R.drawable.ic_heart_muted
                }[variant];
            case "check":
                return new int[]{
                    R.drawable.ic_check_white,
                    R.drawable.ic_check_green,
                    R.drawable.ic_check_gold,
                    R.drawable.ic_check_muted
                }[variant];
            case "back":
                return new int[]{
                    R.drawable.ic_back_white,
                    R.drawable.ic_back_green,
                    R.drawable.ic_back_gold,
                    R.drawable.ic_back_muted
                }[variant];
            case "info":
                return new int[]{
                    R.drawable.ic_info_white,
                    R.drawable.ic_info_green,
                    R.drawable.ic_info_gold,
                    R.drawable.ic_info_muted
                }[variant];
            default:
                // An unknown name returns the white info icon whatever color was asked for.
                return R.drawable.ic_info_white;
        }
    }

    /**
     * Returns the plain tv-style icon for a name. The tinted ic_tv_white/green/gold/muted set is
     * reached through ultra("tv", ...) instead.
     */
    static int tv(String name) {
        switch (name) {
            case "search":
                return R.drawable.ic_tv_search;
            case "home":
                return R.drawable.ic_tv_home;
            case "back":
                return R.drawable.ic_tv_back;
            case "all":
                return R.drawable.ic_tv_all;
            case "fav":
                return R.drawable.ic_tv_fav;
            case "resume":
                return R.drawable.ic_tv_resume;
            case "clock":
                return R.drawable.ic_tv_clock;
            case "cup":
                return R.drawable.ic_tv_cup;
            case "live":
                return R.drawable.ic_tv_live;
            case "refresh":
                return R.drawable.ic_tv_refresh;
            case "category":
            // "category", and any name not listed above, both return the category icon, so a
            // misspelled name shows that icon without any error.
            default:
                return R.drawable.ic_tv_category;
        }
    }

    /**
     * Valid indices are 0 to 4, in the order home, sports, search, settings, account, in both
     * arrays. Any other index throws ArrayIndexOutOfBoundsException.
     */
    static int nav(int index, boolean selected) {
        // Both arrays are rebuilt on every call. The two lists must stay in the same order so that
        // selecting an item only swaps it to its focused image.
        int[] active = {
            R.drawable.nav_home_focused,
            R.drawable.nav_sports_focused,
            R.drawable.nav_search_focused,
            R.drawable.nav_settings_focused,
            R.drawable.nav_account_focused
        };
        int[] idle = {
            R.drawable.nav_home,
            R.drawable.nav_sports,
            R.drawable.nav_search,
            R.drawable.nav_settings,
            R.drawable.nav_account
        };
        // For example, nav(2, true) returns nav_search_focused and nav(2, false) returns
        // nav_search.
        return (selected ? active : idle)[index];
    }

    /**
     * Sections 0 to 4 map to canais, filmes, series, animes and historico, the same order used by
     * homeIcon, so one section index picks matching artwork and icon. Index 5 or a negative index
     * throws.
     */
    static int home(int section) {
        int[] assets = {
            R.drawable.home_canais,
            R.drawable.home_filmes,
            R.drawable.home_series,
            R.drawable.home_animes,
            R.drawable.home_historico
        };
        return assets[section];
    }

    static int homeIcon(int section, boolean selected) {
        int[] active = {
            R.drawable.ic_home_canais_focused,
            R.drawable.ic_home_filmes_focused,
            R.drawable.ic_home_series_focused,
            R.drawable.ic_home_animes_focused,
            R.drawable.ic_home_historico_focused
        };
        int[] idle = {
            R.drawable.ic_home_canais,
            R.drawable.ic_home_filmes,
            R.drawable.ic_home_series,
            R.drawable.ic_home_animes,
            R.drawable.ic_home_historico
        };
        // For example, homeIcon(1, true) returns ic_home_filmes_focused.
        return (selected ? active : idle)[section];
    }

    /**
     * A null name throws NullPointerException in the switch.
     */
    static int weather(String name) {
        switch (name) {
            case "sun":
                return R.drawable.weather_sun;
            case "moon":
                return R.drawable.weather_moon;
            case "cloud":
                return R.drawable.weather_cloud;
            case "rain":
                return R.drawable.weather_rain;
            case "storm":
                return R.drawable.weather_storm;
            case "snow":
                return R.drawable.weather_snow;
            case "fog":
                return R.drawable.weather_fog;
            case "unknown":
            // Names that do not match are treated the same as "unknown", so a new weather type
            // needs its own case here or it will show the unknown image.
            default:
                return R.drawable.weather_unknown;
        }
    }
}
