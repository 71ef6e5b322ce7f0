/*
 * Draws a TV-style playback overlay over the activity's player view and takes over from the
 * built-in controller. The overlay has a top bar with title, metadata, clock and settings, a row
 * of five round transport buttons, a seek bar with a time readout, and a row of seven labelled
 * buttons. A self-reposting pulse and a player listener both call update. Update rebinds the title
 * and metadata when the playing item changes, then refreshes the timeline, quality label,
 * play/pause icon and which buttons are enabled. The interaction time, the visible and scrubbing
 * flags and the open dialog together decide when the overlay auto-hides, and dispose must run to
 * stop the pulse, detach the listener and remove the overlay.
 */
package com.talvilor.maxplayultra;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.TimeBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONObject;

final class VodControls {

    final MainActivity activity;
    final ExoPlayer player;
    final TvStyle ui;
    final FrameLayout overlay;
    final TextView title;
    final TextView metadata;
    final TextView clock;
    final DefaultTimeBar timeline;
    final TextView time;
    final TextView error;
    /**
     * Indices are 0 previous, 1 rewind, 2 play/pause, 3 forward and 4 next, and update enables or
     * disables each one by these positions.
     */
    final Button[] center = new Button[5];
    /**
     * Indices are 0 previous, 1 audio, 2 subtitles, 3 resolution, 4 favorite, 5 next and 6 back,
     * and update and the focus links refer to buttons by these positions.
     */
    final Button[] bottom = new Button[7];
    final Player.Listener listener;
    // Refreshes the controls and auto-hides them after 6 s without interaction while playing.
    final Runnable pulse = new Runnable() {
        public void run() {
            if (disposed) return;
            update();
            // Hiding is held off while a dialog is open, while the user drags the timeline, or
            // while playback is paused or stalled.
            if (visible && menu == null && !scrubbing && player.isPlaying()
                    && SystemClock.elapsedRealtime() - interaction > 6000) hide();
            // The runnable reposts itself every 400 ms, so only the disposed check or
            // removeCallbacks in dispose ends the loop.
            activity.main.postDelayed(this, 400);
        }
    };
    boolean disposed;
    boolean visible = true;
    boolean scrubbing;
    /**
     * Holds the elapsedRealtime milliseconds of the last user action, and every control refreshes
     * it through interact.
     */
    long interaction = SystemClock.elapsedRealtime();
    /**
     * While this is non-null the overlay does not auto-hide, and back closes the dialog before it
     * hides anything.
     */
    UltraDialog menu;
    String genre = "";
    String year = "";
    /**
     * Holds the id of the item whose title and metadata are on screen, and bindIfChanged compares
     * it with the current item to know when to rebind.
     */
    String boundId = "";

    VodControls(MainActivity a) {
        activity = a;
        player = a.player;
        ui = new TvStyle(a);
        // The stock controller is switched off so only this overlay responds, and a tap on the
        // video brings the overlay back.
        a.playerView.setUseController(false);
        a.playerView.setOnClickListener(v -> show());
        a.body.setPadding(0, 0, 0, 0);
        overlay = new FrameLayout(a);
        overlay.setTag("vod-controls");
        // The shade view is added first so it paints beneath every section placed afterwards.
        overlay.addView(new ShadeOverlay(), new FrameLayout.LayoutParams(-1, -1));
        a.root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        int dw = a.getResources().getDisplayMetrics().widthPixels, dh = a.getResources().getDisplayMetrics().heightPixels;
        LinearLayout top = a.row();
        top.setPadding(ui.px(22), ui.px(8), ui.px(14), ui.px(8));
        top.setBackground(new TvStyle.Surface(false, ui.px(18), false));
        top.addView(new UltraUI.Brand(a), new LinearLayout.LayoutParams(ui.px(210), -1));
        View rule = new View(a); rule.setBackgroundColor(0xFF6A4048);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(ui.px(1), ui.px(46));
        rl.setMargins(ui.px(20), 0, ui.px(24), 0);
        top.addView(rule, rl);
        LinearLayout texts = a.column(); texts.setGravity(Gravity.CENTER_VERTICAL);
        title = ui.text("", 22, UltraUI.WHITE); title.setTypeface(null, Typeface.BOLD);
        // The title shrinks from 22 down to 14 instead of wrapping, because its row has a fixed 31
        // px-scaled height.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(title, ui.px(14), ui.px(22), 1, TypedValue.COMPLEX_UNIT_PX);
        texts.addView(title, new LinearLayout.LayoutParams(-1, ui.px(31)));
        metadata = ui.text("", 16, UltraUI.MUTED); texts.addView(metadata, new LinearLayout.LayoutParams(-1, ui.px(26)));
        top.addView(texts, new LinearLayout.LayoutParams(0, -1, 1));
        clock = ui.text("", 17, UltraUI.WHITE); clock.setGravity(Gravity.CENTER);
        top.addView(clock, new LinearLayout.LayoutParams(ui.px(75), -1));
        Button settings = iconButton("Configurações", "settings", this::options);
        top.addView(settings, new LinearLayout.LayoutParams(ui.px(48), ui.px(48)));
        a.place(overlay, top, .020f, .028f, .960f, .120f, dw, dh);

        LinearLayout transport = a.row(); transport.setGravity(Gravity.CENTER);
        String[] labels = {"Anterior", "Voltar 10 segundos", "Pausar", "Avançar 10 segundos", "Próximo"};
        String[] icons = {"previous", "rewind", "pause", "forward", "next"};
        // The labels, icons and actions arrays line up by index, and the middle entry (index 2)
        // gets the larger 104 size in the loop.
        Runnable[] actions = {() -> adjacent(-1), () -> seek(-10000), this::toggle, () -> seek(10000), () -> adjacent(1)};
        for (int i = 0; i < 5; i++) {
            Button b = iconButton(labels[i], icons[i], actions[i]); center[i] = b;
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    i == 2 ? ui.px(104) : ui.px(69), i == 2 ? ui.px(104) : ui.px(69));
            p.setMargins(ui.px(11), 0, ui.px(11), 0); transport.addView(b, p);
        }
        a.place(overlay, transport, .250f, .395f, .500f, .150f, dw, dh);

        LinearLayout seek = a.column();
        // A generated id is needed because the focus links set further down point at the timeline
        // by id.
        timeline = new DefaultTimeBar(a, null); timeline.setId(View.generateViewId());
        timeline.setTag("vod-timeline"); timeline.setFocusable(true);
        // setDefaultFocusHighlightEnabled exists only from API 26, and the state-list background
        // below draws the focus highlight instead.
        if (Build.VERSION.SDK_INT >= 26) timeline.setDefaultFocusHighlightEnabled(false);
        StateListDrawable focus = new StateListDrawable();
        focus.addState(new int[]{android.R.attr.state_focused}, new TvStyle.Surface(true, ui.px(8), true));
        focus.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        timeline.setBackground(focus);
        timeline.setPlayedColor(UltraUI.GOLD); timeline.setBufferedColor(0xFF88747A);
        timeline.setUnplayedColor(0xFF3E4336); timeline.setScrubberColor(UltraUI.GOLD);
        // D-pad left and right on the focused timeline step 10 s, the same step as the rewind and
        // forward buttons.
        timeline.setKeyTimeIncrement(10000);
        timeline.addListener(new TimeBar.OnScrubListener() {
            // While scrubbing is true, update leaves the timeline and time text alone, and the
            // pulse does not hide the overlay.
            public void onScrubStart(TimeBar b, long position) { scrubbing = true; interact(); }
            public void onScrubMove(TimeBar b, long position) {
                time.setText(format(position) + "    |    " + format(player.getDuration())); interact();
            }
            public void onScrubStop(TimeBar b, long position, boolean canceled) {
                // A seek happens only when the drag was not canceled and the item is seekable, and
                // scrubbing is cleared first so the next update redraws the real position.
                scrubbing = false; if (!canceled && player.isCurrentMediaItemSeekable()) player.seekTo(position); interact();
            }
        });
        seek.addView(timeline, new LinearLayout.LayoutParams(-1, ui.px(36)));
        time = ui.text("00:00    |    00:00", 16, UltraUI.WHITE);
        seek.addView(time, new LinearLayout.LayoutParams(-1, ui.px(28)));
        a.place(overlay, seek, .030f, .675f, .940f, .100f, dw, dh);

        LinearLayout bar = a.row();
        String[] labelsBottom = {"Anterior", "Áudio", "Legendas", "Resolução", "Favorito", "Próximo", "Voltar"};
        String[] iconsBottom = {"previous", "audio", "subtitles", "quality", "heart", "next", "back"};
        Runnable[] actionsBottom = {() -> adjacent(-1), () -> tracks(C.TRACK_TYPE_AUDIO),
                () -> tracks(C.TRACK_TYPE_TEXT), () -> tracks(C.TRACK_TYPE_VIDEO), this::favorite,
                () -> adjacent(1), this::exit};
        for (int i = 0; i < 7; i++) {
            // A copy of the loop index is needed because the lambda can capture only an
            // effectively final variable.
            int index = i;
            Button b = ui.button(labelsBottom[i], null, () -> { interact(); actionsBottom[index].run(); });
            TvStyle.focus(b, true, ui.px(17)); b.setCompoundDrawables(new UltraIcon(iconsBottom[i], ui.px(23), UltraUI.GOLD), null, null, null);
            b.setPadding(ui.px(18), 0, ui.px(18), 0); b.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(16));
            b.setTag("vod-" + iconsBottom[i]); bottom[i] = b;
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1); p.setMargins(ui.px(5), 0, ui.px(5), 0);
            bar.addView(b, p);
        }
        a.place(overlay, bar, .020f, .825f, .960f, .100f, dw, dh);
        error = ui.text("", 16, UltraUI.GOLD); error.setMaxLines(2); error.setGravity(Gravity.CENTER);
        a.place(overlay, error, .150f, .570f, .700f, .070f, dw, dh);

        // The focus graph is set explicitly: transport buttons go up to settings and down to the
        // timeline, and the timeline goes down to the Audio button rather than Previous, which may
        // be disabled and unfocusable.
        for (Button b : center) { b.setNextFocusUpId(settings.getId()); b.setNextFocusDownId(timeline.getId()); }
        timeline.setNextFocusUpId(center[2].getId()); timeline.setNextFocusDownId(bottom[1].getId());
        for (Button b : bottom) b.setNextFocusUpId(timeline.getId());
        settings.setNextFocusDownId(center[2].getId());

        listener = new Player.Listener() {
            // Any stop or pause forces the overlay visible, so the user sees controls whenever the
            // video is not running.
            public void onIsPlayingChanged(boolean value) { if (!value) show(); update(); }
            public void onPlayerError(PlaybackException ex) {
                show(); error.setText("Falha de reprodução: " + ex.getErrorCodeName());
            }
            public void onTracksChanged(Tracks tracks) { update(); }
        };
        player.addListener(listener);
        // Bind fills the title before the first show, and pulse is posted rather than run so its
        // first refresh comes after the constructor returns.
        bind(); show(); a.main.post(pulse);
    }

    /**
     * The button has no text, so the label goes to the content description and the Circle
     * background draws the icon. A focus change invalidates the button so the ring repaints.
     */
    Button iconButton(String label, String icon, Runnable action) {
        Button b = ui.button("", null, () -> { interact(); action.run(); });
        b.setContentDescription(label); b.setTag("vod-center-" + icon);
        b.setPadding(0, 0, 0, 0); b.setBackground(new Circle(icon));
        b.setOnFocusChangeListener((v, f) -> v.invalidate());
        return b;
    }

    void interact() { interaction = SystemClock.elapsedRealtime(); }

    /**
     * Returns early when nothing is playing or the item is already bound. Metadata is read from
     * the "info" object when it exists, otherwise from the item's own JSON. A year such as
     * "2019-05-03" is cut to "2019", and as a last resort the year is taken from the name with
     * VodScreen.YEAR. For movies a detail fetch on the io executor may later replace the genre and
     * year.
     */
    void bind() {
        Repository.Item item = activity.playing;
        if (item == null || item.id.equals(boundId)) return;
        boundId = item.id;
        title.setText(item.kind.equals("episode") ? episodeTitle(item) : item.name);
        JSONObject info = item.json.optJSONObject("info"); if (info == null) info = item.json;
        genre = info.optString("genre", item.json.optString("genre"));
        year = HomeScreen.first(info, "year"); if (year.isEmpty()) year = HomeScreen.first(item.json, "year", "releaseDate");
        if (year.length() > 4) year = year.substring(0, 4);
        if (year.isEmpty()) { Matcher m = VodScreen.YEAR.matcher(item.name); if (m.find()) year = m.group(1); }
        if (item.kind.equals("movie")) activity.repo.io.execute(() -> {
            try {
                JSONObject detail = activity.repo.detail(item).optJSONObject("info");
                if (detail != null) activity.main.post(() -> {
                    // The reference comparison drops a detail result that arrives after the user
                    // has moved to another item or the controls were disposed.
                    if (!disposed && activity.playing == item) {
                        genre = detail.optString("genre", genre);
                        // The code tries releasedate, then releaseDate, then keeps the current
                        // year, and it takes the first four characters only when at least four
                        // exist.
                        String date = detail.optString("releasedate", detail.optString("releaseDate", year));
                        if (date.length() >= 4) year = date.substring(0, 4);
                        update();
                    }
                });
            } catch (Exception ignored) {}
        });
        update();
    }

    /**
     * With series_name "Show", season "2" and episode_num "5" the result is "Show · T2 E5".
     * Without a season it is "Show · E5", and without an episode number it falls back to the plain
     * item name.
     */
    static String episodeTitle(Repository.Item item) {
        String series = item.json.optString("series_name", item.name);
        String season = item.json.optString("season");
        String episode = item.json.optString("episode_num");
        return episode.isEmpty() ? item.name : series + " · " + (season.isEmpty() ? "" : "T" + season + " ") + "E" + episode;
    }

    void update() {
        if (disposed) return;
        bindIfChanged();
        // Before the length is known, duration is C.TIME_UNSET, which is negative. The timeline
        // gets 0 in that case and format shows "00:00".
        long duration = player.getDuration(), position = player.getCurrentPosition();
        // The drag listener writes the time text during a scrub, so this branch must not overwrite
        // it.
        if (!scrubbing) {
            timeline.setDuration(Math.max(0, duration)); timeline.setPosition(position);
            timeline.setBufferedPosition(player.getBufferedPosition());
            time.setText(format(position) + "    |    " + format(duration));
        }
        timeline.setEnabled(player.isCurrentMediaItemSeekable());
        clock.setText(new SimpleDateFormat("HH:mm", Locale.US).format(new Date()));
        Format video = player.getVideoFormat();
        // The label comes from height: 2160 gives 4K, 1080 gives FHD, 800 gives HD and 480 gives
        // SD. An unknown or zero height gives an empty label, which join then drops.
        String quality = video == null || video.height <= 0 ? "" : video.height >= 2160 ? "4K"
                : video.height >= 1080 ? "FHD" : video.height >= 720 ? "HD" : "SD";
        metadata.setText(join(year, quality, duration > 0 ? format(duration) : "", genre));
        // The icon follows playWhenReady rather than isPlaying, so a buffering video still offers
        // Pause.
        center[2].setBackground(new Circle(player.getPlayWhenReady() ? "pause" : "play"));
        center[2].setContentDescription(player.getPlayWhenReady() ? "Pausar" : "Reproduzir");
        boolean previous = hasAdjacent(-1), next = hasAdjacent(1);
        enable(center[0], previous); enable(bottom[0], previous);
        enable(center[4], next); enable(bottom[5], next);
        enable(center[1], player.isCurrentMediaItemSeekable()); enable(center[3], player.isCurrentMediaItemSeekable());
        // The selected state on the favorite button reflects whether the database holds this item
        // as a favorite for the current session.
        bottom[4].setSelected(activity.playing != null && activity.repo.db.favorite(activity.repo.session, activity.playing));
    }

    void bindIfChanged() { if (activity.playing != null && !activity.playing.id.equals(boundId)) bind(); }
    static String join(String... values) {
        StringBuilder b = new StringBuilder();
        // Null and empty values are skipped, and separators go only between kept values, so
        // ("2019", "", "01:30:00", "Drama") gives "2019   |   01:30:00   |   Drama".
        for (String v : values) if (v != null && !v.isEmpty()) (b.length() > 0 ? b.append("   |   ") : b).append(v);
        return b.toString();
    }

    /**
     * Converts milliseconds to whole seconds. 3725000 gives "01:02:05", 65000 gives "01:05", and
     * any negative value gives "00:00".
     */
    static String format(long value) {
        if (value < 0 || value == C.TIME_UNSET) return "00:00"; long seconds = value / 1000;
        return seconds >= 3600 ? String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600,
                seconds / 60 % 60, seconds % 60) : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A disabled control also loses focusability, so D-pad navigation skips it, and it is dimmed
     * to 32% opacity.
     */
    void enable(View v, boolean value) { v.setEnabled(value); v.setFocusable(value); v.setAlpha(value ? 1f : .32f); }
    /**
     * Only episodes have neighbours. The current item is found in the queue by id, so with a queue
     * of 3 at index 2, delta +1 gives 3, which is not below 3, and the result is false. An item
     * missing from the queue also gives false.
     */
    boolean hasAdjacent(int delta) {
        if (activity.playing == null || !activity.playing.kind.equals("episode")) return false;
        for (int i = 0; i < activity.queue.size(); i++) if (activity.queue.get(i).id.equals(activity.playing.id))
            return i + delta >= 0 && i + delta < activity.queue.size();
        return false;
    }

    void adjacent(int delta) { if (hasAdjacent(delta)) activity.adjacent(delta); }
    /**
     * The target is clamped to between 0 and the duration, or to Long.MAX_VALUE when the duration
     * is unknown. So position 5000 with -10000 lands on 0.
     */
    void seek(long delta) {
        if (player.isCurrentMediaItemSeekable()) player.seekTo(Math.max(0, Math.min(player.getDuration() > 0
                ? player.getDuration() : Long.MAX_VALUE, player.getCurrentPosition() + delta))); interact();
    }

    /**
     * In the ended state, play alone would not restart playback, so the position is reset to 0
     * first.
     */
    void toggle() { if (player.getPlaybackState() == Player.STATE_ENDED) { player.seekTo(0); player.play(); }
        else if (player.getPlayWhenReady()) player.pause(); else player.play(); show(); }
    void favorite() { if (activity.playing != null) { activity.repo.db.toggleFavorite(activity.repo.session, activity.playing); update(); } }

    /**
     * Focus moves to play/pause only when it is not already inside the overlay, so a focused
     * button keeps its focus on repeated shows.
     */
    void show() {
        if (disposed) return; visible = true; overlay.setVisibility(View.VISIBLE); overlay.setAlpha(1f);
        interact(); if (!overlay.hasFocus()) center[2].requestFocus();
    }

    void hide() { visible = false; overlay.setVisibility(View.GONE); activity.playerView.requestFocus(); }
    /**
     * Returns true when the press was consumed, by closing a dialog or hiding the controls. It
     * returns false only when the overlay is already hidden, leaving the press to the caller.
     */
    boolean back() {
        if (menu != null && menu.dialog.isShowing()) { menu.dialog.dismiss(); return true; }
        if (visible) { hide(); return true; } return false;
    }

    void exit() { hide(); activity.onBackPressed(); }

    /**
     * Only key-down events are handled. Play, pause, rewind and fast-forward act and then fall
     * through to show, which consumes them. D-pad and Enter are consumed only when the overlay was
     * hidden, so the first press just reveals it, and when the overlay is visible they pass on for
     * normal focus movement.
     */
    boolean key(KeyEvent event) {
        int key = event.getKeyCode();
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { toggle(); return true; }
        else if (key == KeyEvent.KEYCODE_MEDIA_PLAY) player.play();
        else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) player.pause();
        else if (key == KeyEvent.KEYCODE_MEDIA_REWIND) seek(-10000);
        else if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) seek(10000);
        else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
            boolean wasVisible = visible; show(); return !wasVisible;
        } else return false;
        show(); return true;
    }

    /**
     * The identity check stops a dialog that was replaced by a newer one, such as options opening
     * a track menu, from clearing the newer reference when it closes.
     */
    void manage(UltraDialog dialog) { menu = dialog; dialog.afterClose = () -> { if (menu == dialog) { menu = null; show(); } }; }
    void options() { manage(UltraDialog.choices(activity, "Configurações do player",
            new String[]{"Áudio", "Legendas", "Resolução"}, "settings", 0, index ->
            tracks(index == 0 ? C.TRACK_TYPE_AUDIO : index == 1 ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_VIDEO))); }

    /**
     * Builds parallel options and actions lists. Entry 0 is Automatic, which clears overrides for
     * the type and re-enables it. For text, entry 1 turns subtitles off. Then each supported track
     * of the type is listed, and its entry pins that track with an override.
     */
    void tracks(int type) {
        String label = type == C.TRACK_TYPE_AUDIO ? "Áudio" : type == C.TRACK_TYPE_TEXT ? "Legendas" : "Resolução";
        List<String> options = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
        TrackSelectionParameters current = player.getTrackSelectionParameters();
        // Starts the highlighted entry on Automatic. For subtitles it moves to Disabled when the
        // type is switched off, and otherwise to whichever listed track is currently selected.
        boolean disabled = current.disabledTrackTypes.contains(type); int selected = 0;
        options.add("Automático");
        actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(type).setTrackTypeDisabled(type, false).build()));
        if (type == C.TRACK_TYPE_TEXT) {
            options.add("Desativadas");
            actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(type).setTrackTypeDisabled(type, true).build()));
            if (disabled) selected = 1;
        }
        int offered = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) if (group.getType() == type)
            for (int i = 0; i < group.length; i++) if (group.isTrackSupported(i)) {
                Format f = group.getTrackFormat(i); offered++;
                // A video entry reads like "1080p · 4500 kbps" for a bitrate of 4500000. An audio
                // or text entry joins the label, the language name shown in Brazilian Portuguese,
                // and the audio channel count.
                String part = type == C.TRACK_TYPE_VIDEO
                        ? (f.height > 0 ? f.height + "p" : "Vídeo") + (f.bitrate > 0 ? " · " + Math.round(f.bitrate / 1000f) + " kbps" : "")
                        : join(f.label, f.language == null ? "" : new Locale(f.language).getDisplayLanguage(new Locale("pt", "BR")),
                        type == C.TRACK_TYPE_AUDIO && f.channelCount > 0 ? f.channelCount + " canais" : "");
                // A track with nothing to describe is numbered by its position among the offered
                // tracks, as in "Áudio 2".
                if (part.isEmpty()) part = label + " " + offered; options.add(part); final int track = i;
                actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(type, false).setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), track)).build()));
                // The index of the entry just appended is size minus one, and a later selected
                // track overrides an earlier one.
                if (!disabled && group.isTrackSelected(i)) selected = options.size() - 1;
            }
        // When no supported track of the type exists, an info dialog replaces the choice list.
        if (offered == 0) manage(UltraDialog.info(activity, label, type == C.TRACK_TYPE_TEXT
                ? "Este conteúdo não disponibiliza faixas de legenda." : "Nenhuma faixa disponível neste conteúdo."));
        else manage(UltraDialog.choices(activity, label, options.toArray(new String[0]),
                type == C.TRACK_TYPE_AUDIO ? "audio" : type == C.TRACK_TYPE_TEXT ? "subtitles" : "quality",
                selected, index -> actions.get(index).run()));
    }

    void dispose() {
        disposed = true; activity.main.removeCallbacks(pulse); player.removeListener(listener);
        // afterClose is cleared before dismissing, so the close callback does not try to show the
        // overlay again.
        if (menu != null) { menu.afterClose = null; menu.dialog.dismiss(); menu = null; }
        if (overlay.getParent() != null) ((ViewGroup) overlay.getParent()).removeView(overlay);
    }

    /**
     * Draws a dark filled disc with an outline that thickens and turns gold on focus, plus an
     * inner tinted ring, and centres the icon at 88% of the radius. The radius is inset by 3 px so
     * the stroke stays inside the bounds, so 104-wide bounds give a radius of 49 and an icon of
     * 43.
     */
    final class Circle extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final String icon;
        Circle(String name) { icon = name; }
        public void draw(Canvas c) {
            Rect b = getBounds(); boolean focused = false;
            for (int value : getState()) if (value == android.R.attr.state_focused) focused = true;
            float radius = Math.min(b.width(), b.height()) / 2f - 3f;
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xDE17090D); c.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(focused ? ui.px(3) : ui.px(1));
            paint.setColor(focused ? UltraUI.GOLD : 0xFF77343E); c.drawCircle(cx, cy, radius, paint);
            if (focused) { paint.setStrokeWidth(ui.px(7)); paint.setColor(0x30E50914); c.drawCircle(cx, cy, radius - ui.px(6), paint); }
            int size = Math.round(radius * .88f);
            UltraIcon glyph = new UltraIcon(icon, size, UltraUI.WHITE);
            glyph.setBounds(Math.round(cx - size / 2f), Math.round(cy - size / 2f), Math.round(cx + size / 2f), Math.round(cy + size / 2f));
            glyph.draw(c);
        }
        public boolean isStateful() { return true; }
        /**
         * Because isStateful returns true, focus changes reach this method and repaint the ring.
         */
        protected boolean onStateChange(int[] state) { invalidateSelf(); return true; }
        public void setAlpha(int value) {}
        public void setColorFilter(ColorFilter filter) {}
        public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /**
     * Paints a vertical gradient that darkens the top and bottom bands where the controls sit and
     * leaves the middle nearly clear. It is hidden from accessibility services, and the shader is
     * rebuilt on every draw so it follows the current height.
     */
    final class ShadeOverlay extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ShadeOverlay() { super(activity); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        protected void onDraw(Canvas c) {
            paint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                    new int[]{0xC0080808, 0x10080808, 0x08080808, 0x88080808, 0xED160508},
                    new float[]{0f, .24f, .55f, .80f, 1f}, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, getWidth(), getHeight(), paint); paint.setShader(null);
        }
    }
}
