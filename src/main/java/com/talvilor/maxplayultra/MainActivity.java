/*
 * Builds every screen of the app in code, switches between them and hosts playback. Each page is
 * built through page(), which tears down the current screen (its leave callback, the pending task,
 * every HTTP call and the player) and increments generation. Background work started with task()
 * or epgTask() reaches the main thread only while that generation, and for EPG work the EPG
 * revision, is unchanged, so results from a screen the user has left are dropped. A stacked page
 * is kept on the backstack as a Screen holding its detached view tree, scroll states and focus,
 * and onBackPressed puts that tree back. A ticker that runs every ten seconds saves VOD progress,
 * refreshes the home clock, polls remote activation and redraws the live EPG, and the nested
 * adapters show poster grids and category lists, with list diffs computed on a worker thread.
 */
package com.talvilor.maxplayultra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Rows are the same item when kind and id match. Their contents match only when both rows hold
     * the very same Item instance (a reference comparison) and the same resume position. A rebuilt
     * Item carrying identical data therefore counts as changed, and its row is bound again.
     */
    static final DiffUtil.ItemCallback<PosterRow> POSTER_DIFF=new DiffUtil.ItemCallback<PosterRow>() {
        @Override public boolean areItemsTheSame(PosterRow a, PosterRow b) { return a.item.kind.equals(b.item.kind) && a.item.id.equals(b.item.id); }
        @Override public boolean areContentsTheSame(PosterRow a, PosterRow b) { return a.item==b.item && a.position==b.position; }
    };
    /**
     * Work run on the io executor; it may throw, and the exception is turned into a user-facing
     * message.
     */
    interface Task<T> { T run() throws Exception; }
    /**
     * Callback that receives a result or an error text on the main thread.
     */
    interface Done<T> { void accept(T value); }
    /**
     * Snapshot of a stacked page. It holds the detached view tree and body, the route, the id of
     * the focused view, the page's leave and resume callbacks, the layout-manager state of every
     * RecyclerView in the tree and, when focus sat inside a list, that list and the adapter
     * position of the focused item.
     */
    static class Screen {
        FrameLayout root; LinearLayout body; String route; int focus; Runnable leave; Runnable resume;
        final Map<RecyclerView, Parcelable> scroll = new HashMap<>(); RecyclerView focusedList; int focusPosition = -1;
        Screen(FrameLayout root, LinearLayout body, String route, int focus, Runnable leave, Runnable resume) {
            this.root=root; this.body=body; this.route=route; this.focus=focus; this.leave=leave; this.resume=resume;
            // The scroll map has to be filled first, because the loop below searches only the
            // lists it collected.
            saveScroll(root);
            View current=root.findViewById(focus);
            // Lists are visited in HashMap order and the first list that contains the focused view
            // wins. The adapter position is stored rather than the view, because item views are
            // recycled and may not be the same objects, or carry usable ids, when the page comes
            // back.
            for(RecyclerView list:scroll.keySet()) {
                View item=current==null ? null : list.findContainingItemView(current);
                if(item!=null) { focusedList=list; focusPosition=list.getChildAdapterPosition(item); Log.i("MaxPlayFocus","save route="+route+" pos="+focusPosition+" tag="+item.getTag()); break; }
            }
        }
        /**
         * Recursive depth-first walk over the whole tree. stopScroll settles any fling so that the
         * saved state holds a resting position rather than one taken mid-scroll.
         */
        void saveScroll(View view) {
            if(view instanceof RecyclerView) {
                RecyclerView list=(RecyclerView)view;
                if(list.getLayoutManager()!=null) {
                    list.stopScroll();
                    scroll.put(list, list.getLayoutManager().onSaveInstanceState());
                }
            }
            if(view instanceof ViewGroup) for(int n=0; n<((ViewGroup)view).getChildCount(); n++) saveScroll(((ViewGroup)view).getChildAt(n));
        }
        void restore() {
            // Scroll states are restored first. Focus is resolved on the next pre-draw, after
            // layout has placed the items, because findViewByPosition returns null for a position
            // that has not been laid out yet.
            for(Map.Entry<RecyclerView, Parcelable> entry:scroll.entrySet()) entry.getKey().getLayoutManager().onRestoreInstanceState(entry.getValue());
            root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    // The listener removes itself so that it runs once, and it returns true so the
                    // frame still draws.
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                    // The saved list position is preferred and the view id is the fallback. If the
                    // position is no longer laid out the result is null and focus is left
                    // unchanged.
                    View current=focusedList!=null && focusPosition!=-1 ? focusedList.getLayoutManager().findViewByPosition(focusPosition) : root.findViewById(focus);
                    if(current!=null) {
                        Log.i("MaxPlayFocus","restore route="+route+" pos="+focusPosition+" tag="+current.getTag());
                        current.requestFocus();
                    }
                    return true;
                }
            });
        }
    }
    /**
     * work holds only the most recently submitted task future, so page() and onStop can cancel
     * only that one.
     */
    Repository repo; Handler main = new Handler(Looper.getMainLooper()); Future<?> work;
    FrameLayout root; LinearLayout body; HomeScreen homeScreen; HomeWeather homeWeather; VideosScreen activeVideos;
    TextView topClock, topDate, bottomClock, subscription, subscriptionExpiry;
    /**
     * generation is incremented by page(), by a back navigation, by onStop and by onDestroy. Any
     * posted result whose captured value differs from it is discarded.
     */
    final Deque<Screen> backstack = new ArrayDeque<>(); int generation = 0;
    /**
     * leaveScreen and resumeScreen belong to the current page. page() clears them, and popping a
     * Screen restores the pair it saved.
     */
    int fullscreenFocus = 0; Runnable leaveScreen, resumeScreen; String route=""; boolean fullscreen=false, loginBusy;
    LiveScreen liveScreen; PlayerView playerView; ExoPlayer player; TextView playerStatus; ProgressBar epgProgress; Repository.Item playing;
    /**
     * stopped is true between onStop and the next onStart. queue is the ordered list that
     * adjacent() steps through with the channel and next/previous keys.
     */
    LiveReconnect liveReconnect; boolean stopped=false; List<Repository.Item> queue=new ArrayList<>();
    /**
     * resumePosition holds the playback position taken when the player was last released, and
     * onStart replays from it. liveEpg holds the current live channel's guide, or null.
     */
    long resumePosition=0; String weather=""; VodControls vodControls; LiveControls liveControls; JSONArray liveEpg;
    /**
     * epgRevision is incremented on every cancelEpg, so only the latest EPG request can deliver
     * its result. remoteChecking stops remote polls from overlapping.
     */
    FrameLayout previewHost; PlayerViewport playerViewport; int epgRevision; Future<?> epgWork; boolean remoteChecking;
    Runnable loginInterrupted;

    /**
     * Enters immersive full-screen mode, keeps the screen on, starts the splash/bootstrap flow,
     * and schedules the first ticker run ten seconds later.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        repo=((UltraApp)getApplication()).repository;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bootstrap(); main.postDelayed(ticker, 10000);
    }

    /**
     * Immersive flags are set again on every page change. On API 28 and later the player page may
     * draw into the display cutout (short edges) and every other page returns to the default mode.
     * Attributes are written only when the mode actually changes, which avoids a needless window
     * relayout.
     */
    void playerWindow(boolean playback) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);
        if(Build.VERSION.SDK_INT>=28) {
            WindowManager.LayoutParams params=getWindow().getAttributes();
            int mode=playback?WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    :WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            if(params.layoutInDisplayCutoutMode!=mode) { params.layoutInDisplayCutoutMode=mode; getWindow().setAttributes(params); }
        }
    }

    /**
     * Runs every ten seconds on the main thread while the activity is started: onStop removes it
     * and onStart posts it again. Live items skip progress saving because a live stream has no
     * resumable position.
     */
    final Runnable ticker=new Runnable() {
        @Override public void run() {
            if(player!=null && playing!=null && !playing.kind.equals("live")) {
                repo.db.progress(repo.session, playing, player.getCurrentPosition(), player.getDuration());
            }
            if(route.equals("home")) updateClock();
            pollRemote();
            if(player!=null && playing!=null && playing.kind.equals("live")) {
                renderEpg();
            }
            // Posts itself again, which keeps the ten-second chain going.
            main.postDelayed(this, 10000);
        }
    };

    int dp(float value) { return UltraUI.dp(this, value); }
    void message(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
    <T> void task(Task<T> work, Done<T> done, Done<String> error) {
        // The generation at submission time is captured as a ticket. For example, a task started
        // at generation 4 whose user navigates away (generation becomes 5) has its result and its
        // error both dropped. The result is also dropped while the activity is finishing or
        // stopped.
        final int ticket=generation;
        this.work=repo.io.submit(() -> {
            try { final T value=work.run(); main.post(() -> { if(!isFinishing() && !stopped && generation==ticket) done.accept(value); }); }
            catch(Exception exception) {
                // The message is built on the worker thread, and only the exception's class name
                // is logged, not its message.
                final String text=NetworkErrors.message(exception);
                Log.w("MaxPlay", exception.getClass().getSimpleName());
                main.post(() -> { if(!isFinishing() && !stopped && generation==ticket) error.accept(text); });
            }
        });
    }

    /**
     * Replaces the whole content view with a new root holding an empty vertical body, which the
     * caller then fills. When stack is true the outgoing page is pushed onto the backstack first.
     */
    void page(String name, boolean stack) {
        // The snapshot has to be taken before leaveScreen runs and before root is replaced, so
        // that it captures the live tree and the focused view id (0 when nothing has focus). No
        // snapshot is taken before the first page, while root is still null.
        final Screen previous=stack && root!=null ? new Screen(root, body, route, getCurrentFocus()==null ? 0 : getCurrentFocus().getId(), leaveScreen, resumeScreen) : null;
        if(leaveScreen!=null) leaveScreen.run();
        // Cancels the latest task and every in-flight call on the shared HTTP client. Together
        // with generation++ below, this also silences results that were already being posted.
        if(work!=null && !work.isDone()) work.cancel(true);
        repo.http.dispatcher().cancelAll();
        if(previous!=null) backstack.push(previous);
        // The new page starts without callbacks. The pushed snapshot keeps the old ones so they
        // can be restored on back.
        leaveScreen=resumeScreen=null;
        // releasePlayer saves playback progress before the player is destroyed, and generation++
        // invalidates every outstanding task ticket.
        releasePlayer(); generation++; route=name;
        playerWindow(name.equals("player"));
        root=new FrameLayout(this);
        // Applies the panel configuration before any view of the new page is built.
        UltraUI.configure(repo.config);
        // The login page gets neither the drawn background nor the custom image. Every other page
        // gets the drawn background, and the panel image is placed above it when RasterAssets
        // accepts the configured value.
        if(!name.equals("login")) {
            root.addView(new UltraUI.Background(this), new FrameLayout.LayoutParams(-1, -1));
            String background = repo.config.optString("background", "");
            if(RasterAssets.customPanelImage(background, "app-background.png")) {
                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                root.addView(image, new FrameLayout.LayoutParams(-1, -1));
                Glide.with(this).load(background).into(image);
            }
        }
        // body is the container that every screen builder appends to. Its default padding is
        // overridden by internalHeader and by openPlayer.
        body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(16), dp(24), dp(12));
        root.addView(body, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
    }

    LinearLayout column() { LinearLayout layout=new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    LinearLayout row() { LinearLayout layout=new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }

    Button button(String label, Runnable action) { return UltraUI.button(this, tr(label), action); }
    /**
     * The grid column count is fixed at five for the search and history grids.
     */
    int columns() { return 5; }

    TextView text(String value, float size, int color) {
        return UltraUI.text(this, tr(value), size, color);
    }

    /**
     * Translates through the "language" preference, which defaults to "pt".
     */
    String tr(String text) { return LocaleText.translate(text, repo.prefs.getString("language", "pt")); }
    void addButton(LinearLayout parent, String label, Runnable action) {
        Button button=button(label, action); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-2, dp(43));
        params.setMargins(dp(3), dp(4), dp(6), dp(4)); parent.addView(button, params);
    }

    /**
     * Standard page header: brand mark, a title that fills the remaining width and ellipsizes,
     * then Home and Back buttons.
     */
    void header(String title) {
        LinearLayout top=row();
        UltraUI.Brand brand=new UltraUI.Brand(this); top.addView(brand, new LinearLayout.LayoutParams(dp(150), dp(50)));
        TextView label=text(title, 24, UltraUI.WHITE); label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(dp(20), 0, 0, 0); top.addView(label, new LinearLayout.LayoutParams(0, dp(50), 1));
        addButton(top, "⌂ Início", () -> home(false)); addButton(top, "Voltar", this::onBackPressed);
        body.addView(top);
    }

    void label(LinearLayout parent, String value) {
        TextView view=text(value, 14, UltraUI.MUTED); view.setPadding(dp(4), dp(7), dp(4), dp(7));
        parent.addView(view);
    }

    /**
     * Splash page with an indeterminate progress bar and a status line. A background task decides
     * where the app starts, and the status line shows progress text along the way.
     */
    void bootstrap() {
        page("splash", false); body.setGravity(Gravity.CENTER); UltraUI.Brand brand=new UltraUI.Brand(this);
        body.addView(brand, new LinearLayout.LayoutParams(dp(300), dp(95)));
        ProgressBar progress=new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setTag("startup-progress");
        progress.setIndeterminate(true); LinearLayout.LayoutParams progressParams=new LinearLayout.LayoutParams(dp(290), dp(5)); progressParams.topMargin=dp(18); body.addView(progress, progressParams);
        TextView status=text("Conectando ao painel...", 15, UltraUI.WHITE); status.setTag("startup-status"); status.setGravity(Gravity.CENTER);
        status.setMaxLines(2);
        LinearLayout.LayoutParams statusParams=new LinearLayout.LayoutParams(dp(420), dp(44)); statusParams.topMargin=dp(9); body.addView(status, statusParams);
        task(() -> {
            boolean credentials=repo.restore(); repo.loadPanel();
            // Remote activation is checked when no saved credentials exist or when the restored
            // session is a remote one. An active activation starts the remote session and goes
            // straight to home.
            if(!credentials || repo.remoteSession) {
                JSONObject remote=repo.remoteActivation();
                if(remote.optBoolean("active")) {
                    repo.startRemote(remote, text -> main.post(() -> status.setText(text))); return true;
                }
                // A remote session whose activation is no longer active fails with an error, which
                // is routed to login().
                if(repo.remoteSession) throw new IOException("Conta desativada. Fale com o suporte para continuar assistindo.");
            }
            // Without saved credentials and without an active activation, the task returns false
            // and the user lands on an empty login page.
            if(!credentials) return false;
            // A saved M3U URL is reloaded without being saved again. Otherwise the stored login is
            // resumed and the catalogs are synced, with progress text posted to the status line
            // because these callbacks run on the worker thread.
            if(!repo.m3u.isEmpty()) repo.loadM3u(repo.m3u, false);
            else { repo.resumeLogin(text -> main.post(() -> status.setText(text))); repo.sync(false, text -> main.post(() -> status.setText(text))); }
            return true;
        }, ok -> { if(ok) home(false); else login(""); }, this::login);
    }

    /**
     * Single-line input styled for the TV theme. The key listener moves focus out of the field on
     * D-pad up or down, because the field would otherwise keep those keys. When no other view lies
     * in that direction it returns false so normal handling applies.
     */
    EditText field(String hint, boolean password) {
        EditText edit=new Viewport.Field(this); edit.setId(View.generateViewId()); edit.setHint(tr(hint)); edit.setSingleLine(true); edit.setTextColor(UltraUI.WHITE); edit.setHintTextColor(UltraUI.MUTED);
        edit.setTextSize(17); edit.setPadding(dp(14), dp(8), dp(14), dp(8));
        edit.setBackground(UltraUI.box(0xf0130c0e, 0xff56343a, dp(8)));
        edit.setInputType(password ? InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        if(password) edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        edit.setOnKeyListener((v, code, event) -> { if(event.getAction()!=KeyEvent.ACTION_DOWN) return false;
            if(code==KeyEvent.KEYCODE_DPAD_DOWN||code==KeyEvent.KEYCODE_DPAD_UP){ View next=v.focusSearch(code==KeyEvent.KEYCODE_DPAD_DOWN?View.FOCUS_DOWN:View.FOCUS_UP); if(next!=null && next!=v){next.requestFocus(); return true;}} return false; });
        return edit;
    }
    /**
     * Adds a leading icon and swaps the field background and border colour as focus enters or
     * leaves.
     */
    void loginField(EditText field, String style) {
        UltraIcon icon=new UltraIcon(style, dp(25), UltraUI.MUTED);
        field.setCompoundDrawables(icon, null, null, null); field.setCompoundDrawablePadding(dp(12)); field.setPadding(dp(18), dp(8), dp(18), dp(8));
        field.setOnFocusChangeListener((v, focused) -> v.setBackground(UltraUI.box(focused ? 0xff38151b : 0xf0130c0e, focused ? UltraUI.GOLD : 0xff56343a, dp(10))));
    }
    /**
     * Ends the busy state. Errors that need support rebuild the login page and show the account
     * screen over it, while any other error is shown in the login status line.
     */
    void loginFailure(String message, TextView view) {
        loginBusy=false;
        if(NetworkErrors.needsSupport(message)) { login(""); new AccountScreen(this).show(message); }
        else view.setText(message);
    }

    /**
     * Rebuilds the login form: user and password fields, a show-password toggle, the ENTRAR and
     * free-trial actions, a status line and this device's id. An explicit D-pad focus map is
     * installed for TV navigation.
     */
    void login(String message) {
        if(NetworkErrors.needsSupport(message)) { login(""); new AccountScreen(this).show(message); return; }
        // Clearing the backstack means Back from login finishes the activity, as onBackPressed
        // shows, instead of returning to an earlier page.
        loginBusy=false; loginInterrupted=null; backstack.clear(); page("login", false);
        LoginPresentation shell=new LoginPresentation(this); LinearLayout form=shell.card;
        EditText user=field("Usuário", false); EditText password=field("Senha", true); shell.field(user, "profile"); shell.field(password, "lock");
        user.setContentDescription("Usuário"); password.setContentDescription("Senha"); user.setTag("login-user"); password.setTag("login-password");
        user.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NEXT);
        password.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
        shell.add(user, 80, 32);
        FrameLayout passwordLine=new FrameLayout(this);
        passwordLine.addView(password, new FrameLayout.LayoutParams(-1, -1));
        // The right padding keeps typed text clear of the eye toggle, which overlays the right
        // edge of the same FrameLayout at 70 scaled pixels wide.
        password.setPadding(shell.px(32), 0, shell.px(80), 0);
        Button toggle=new Button(this);
        toggle.setId(View.generateViewId()); toggle.setTag("login-password-toggle");
        toggle.setText(""); toggle.setCompoundDrawables(new LoginPresentation.Glyph("eye", shell.px(32)), null, null, null);
        toggle.setPadding(shell.px(18), 0, shell.px(18), 0);
        toggle.setTextColor(Color.WHITE); toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, shell.px(30)); toggle.setPadding(0, 0, 0, 0);
        toggle.setContentDescription("Mostrar senha");
        toggle.setBackgroundColor(Color.TRANSPARENT);
        toggle.setOnFocusChangeListener((v, f) -> v.setBackground(f ? shell.surface(true, false) : new ColorDrawable(Color.TRANSPARENT)));
        FrameLayout.LayoutParams eye=new FrameLayout.LayoutParams(shell.px(70), -1, Gravity.RIGHT);
        passwordLine.addView(toggle, eye);
        // A non-null transformation means the password is hidden. Replacing the transformation
        // resets the selection, so the cursor is put back, and Math.max turns a -1 (no selection)
        // into 0.
        toggle.setOnClickListener(v -> {
            boolean hidden=password.getTransformationMethod()!=null;
            int cursor=password.getSelectionStart();
            password.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
            password.setSelection(Math.max(0, cursor));
            toggle.setContentDescription(hidden ? "Ocultar senha" : "Mostrar senha");
        });
        shell.add(passwordLine, 80, 20);
        TextView deviceId=shell.label("ID deste dispositivo: "+repo.friendlyDeviceId(), 16, UltraUI.MUTED);
        deviceId.setGravity(Gravity.CENTER); deviceId.setTag("login-device-id"); deviceId.setSingleLine(true);
        // Single-element holder so that the lambdas below can share the status view.
        TextView[] status=new TextView[1];
        TextView statusView=shell.label(message, 17, 0xffff6674);
        status[0]=statusView;
        statusView.setGravity(Gravity.CENTER); statusView.setTag("login-status"); statusView.setMaxLines(2); statusView.setPadding(0,dp(4),0,dp(2)); statusView.setVisibility(message.isEmpty()?View.GONE:View.VISIBLE);
        // The status line collapses when its text is empty and appears as soon as any text is set.
        statusView.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence value,int start,int count,int after){}
            public void onTextChanged(CharSequence value,int start,int before,int count){statusView.setVisibility(value.length()==0?View.GONE:View.VISIBLE);} public void afterTextChanged(Editable value){}});
        // loginBusy blocks double submits. Empty fields are rejected before any network work
        // starts, the keyboard is hidden, and every form button is disabled while the request
        // runs.
        Button enter=button("ENTRAR", () -> { if(loginBusy) return; if(user.length()==0 || password.length()==0) { status[0].setText("Preencha usuário e senha."); return; }
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(password.getWindowToken(),0);
            status[0].setText("Conectando ao painel..."); loginBusy=true; enterLoginBusy(form,true);
            // On the worker: load the panel, log in, then sync. On success the user goes home; on
            // failure the form is re-enabled and loginFailure decides between an inline message
            // and the account screen.
            task(() -> { repo.loadPanel(); repo.login(user.getText().toString(), password.getText().toString(), true,
                    text -> main.post(() -> status[0].setText(text))); repo.sync(false, text -> main.post(() -> status[0].setText(text))); return true; },
                ok -> { loginBusy=false; home(false); }, error -> { loginBusy=false; enterLoginBusy(form,false); loginFailure(error, status[0]); });
        });
        // onStart runs this when the activity was stopped during a login. The stop cancelled the
        // task and bumped generation, so the task's own callbacks will never fire to re-enable the
        // form.
        loginInterrupted=() -> { loginBusy=false; enterLoginBusy(form,false); status[0].setText("Conexão pausada. Toque em ENTRAR para tentar novamente."); };
        enter.setTag("login-enter"); shell.action(enter, true); enter.setText("ENTRAR  →"); shell.add(enter, 80, 25);
        // Free trial follows the same busy, disable and recover pattern as ENTRAR, but runs
        // startTrial instead of login and sync.
        Button trial=button("GERAR TESTE GRÁTIS", () -> { if(loginBusy) return; loginBusy=true; enterLoginBusy(form,true);
            status[0].setText("Gerando teste grátis...");
            task(() -> { repo.loadPanel(); repo.startTrial(text -> main.post(() -> status[0].setText(text))); return true; },
                ok -> { loginBusy=false; home(false); }, error -> { loginBusy=false; enterLoginBusy(form,false); loginFailure(error, status[0]); });
        });
        trial.setTag("login-free-trial"); shell.action(trial, false); shell.add(trial, 76, 18);
        shell.add(status[0], 30, 6); shell.add(deviceId, 24, 0);
        // The keyboard's Done action on the password field acts like pressing ENTRAR.
        password.setOnEditorActionListener((v, action, event) -> { if(action==EditorInfo.IME_ACTION_DONE){enter.performClick(); return true;} return false; });
        // Explicit focus links form a fixed vertical chain: user, password, ENTRAR, trial.
        user.setNextFocusDownId(password.getId()); password.setNextFocusUpId(user.getId());
        password.setNextFocusDownId(enter.getId()); enter.setNextFocusDownId(trial.getId()); trial.setNextFocusUpId(enter.getId());
        user.requestFocus();
        // Directions that would leave the form point back at the same view, so D-pad presses there
        // keep focus in place. Right from the password field reaches the eye toggle.
        user.setNextFocusUpId(user.getId()); user.setNextFocusLeftId(user.getId()); user.setNextFocusRightId(user.getId());
        password.setNextFocusRightId(toggle.getId()); password.setNextFocusLeftId(password.getId());
        toggle.setNextFocusLeftId(password.getId()); toggle.setNextFocusRightId(toggle.getId());
        toggle.setNextFocusUpId(user.getId()); toggle.setNextFocusDownId(enter.getId());
        enter.setNextFocusUpId(password.getId()); trial.setNextFocusDownId(trial.getId());
        UltraUI.linkRow(enter);
        UltraUI.linkRow(trial);
        // This replaces the key listener installed by field(). Centre or Enter clicks the field
        // itself, while right, down and up jump to the toggle, ENTRAR and the user field directly.
        password.setOnKeyListener((v, code, event) -> {
            if(event.getAction()!=KeyEvent.ACTION_DOWN) return false;
            if(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER) { password.performClick(); return true; }
            if(code==KeyEvent.KEYCODE_DPAD_RIGHT) { toggle.requestFocus(); return true; }
            if(code==KeyEvent.KEYCODE_DPAD_DOWN) { enter.requestFocus(); return true; }
            if(code==KeyEvent.KEYCODE_DPAD_UP) { user.requestFocus(); return true; }
            return false;
        });
        // Texts are refreshed after every label and button exists, and then the layout is fitted
        // to the on-screen keyboard.
        shell.refreshTexts();
        shell.fitKeyboard();
    }

    /**
     * Runs from the ticker. It checks remote activation only on the login page or during a remote
     * session, never during splash, sync or a login in progress, and never while another check is
     * already running.
     */
    void pollRemote() {
        if(stopped || loginBusy || remoteChecking || (!route.equals("login")&&!repo.remoteSession) ||
                route.equals("splash") || route.equals("sync")) return;
        // The flag is set here and cleared in finally through a main-thread post, so it is only
        // ever written on the main thread. The generation ticket discards replies that arrive
        // after navigation.
        remoteChecking=true; final int ticket=generation;
        repo.io.submit(() -> {
            try {
                JSONObject remote=repo.remoteActivation();
                main.post(() -> {
                    if(stopped || generation!=ticket || loginBusy) return;
                    // An inactive activation matters only to a remote session, which is sent to
                    // the unavailable flow. On the login page it is simply ignored.
                    if(!remote.optBoolean("active")) {
                        if(repo.remoteSession) remoteUnavailable();
                        return;
                    }
                    // Outside login, an activation is reapplied only when its revision differs.
                    // For example, with repo.remoteRevision 3, revision 3 does nothing and
                    // revision 4 reloads. On the login page any active activation opens.
                    if(!route.equals("login") && remote.optInt("revision") == repo.remoteRevision) return;
                    openRemote(remote);
                });
            } catch(Exception exception) {
                // Network failures are ignored unless the session is remote and the error text is
                // one that needs support.
                if(repo.remoteSession && NetworkErrors.needsSupport(NetworkErrors.message(exception))) main.post(() -> {
                    if(!stopped && generation==ticket) remoteUnavailable();
                });
            } finally {
                main.post(() -> remoteChecking=false);
            }
        });
    }

    /**
     * The account error screen is already showing when its tag is present, so a repeated poll does
     * not rebuild the same error screen every ten seconds.
     */
    void remoteUnavailable() {
        if(route.equals("account") && root.findViewWithTag("account-error") != null) return;
        login(""); new AccountScreen(this).show("Conta desativada. Fale com o suporte.");
    }

    /**
     * Unstacked sync page that applies a received activation and then goes home. Failures go to
     * login() with the error text.
     */
    void openRemote(JSONObject activation) {
        page("sync", false); body.setGravity(Gravity.CENTER);
        TextView status=text("Ativação recebida. Carregando seu conteúdo...", 18, UltraUI.WHITE);
        status.setGravity(Gravity.CENTER); body.addView(status);
        task(() -> {
            repo.loadPanel(); repo.startRemote(activation, text -> main.post(() -> status.setText(text))); return true;
        }, ok -> home(false), this::login);
    }

    /**
     * Red action style with a gold border when focused and a green border otherwise.
     */
    void loginActionStyle(Button button) {
        button.setTextSize(17); button.setTypeface(null, Typeface.BOLD); button.setGravity(Gravity.CENTER);
        button.setBackground(UltraUI.box(0xffb00913, UltraUI.GREEN, dp(12)));
        button.setOnFocusChangeListener((v, focused) -> v.setBackground(UltraUI.box(focused ? 0xffe50914 : 0xffb00913, focused?UltraUI.GOLD:UltraUI.GREEN, dp(12))));
    }

    /**
     * Enables or disables only Buttons, recursing through the whole view tree. Text fields stay
     * editable.
     */
    void enterLoginBusy(View view, boolean busy) {
        if(view instanceof Button) view.setEnabled(!busy);
        if(view instanceof ViewGroup) for(int n=0; n<((ViewGroup)view).getChildCount(); n++) enterLoginBusy(((ViewGroup)view).getChildAt(n), busy);
    }

    /**
     * Asks for an M3U URL. Loading replaces the current page with a splash page, loads the list
     * and saves it as the credentials. Success goes home, and errors go to login().
     */
    void m3uDialog() {
        EditText url=field("URL completa da lista M3U", false);
        new AlertDialog.Builder(this).setTitle("Lista M3U").setView(url).setNegativeButton("Cancelar", null)
                .setPositiveButton("Carregar", (dialog, which) -> {
                    page("splash", false); header("Carregando lista M3U..."); task(() -> { repo.loadM3u(url.getText().toString(), true); repo.saveCredentials(true); return true; }, ok -> home(false), this::login);
                }).show();
    }

    /**
     * Places a view at fractions of the layout size. For example, with a 1920-pixel width, left
     * .25 and width .5 give a 480-pixel margin and a 960-pixel width. The listener recomputes the
     * same fractions whenever the layout's size changes and returns early when only the position
     * moved.
     */
    void place(FrameLayout layout, View view, float left, float top, float width, float height, int layoutWidth, int layoutHeight) {
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(Math.round(layoutWidth*width), Math.round(layoutHeight*height));
        params.leftMargin=Math.round(layoutWidth*left); params.topMargin=Math.round(layoutHeight*top); layout.addView(view, params);
        layout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, oldB) -> {
            if(r-l==or-ol && b-t==oldB-ot) return;
            FrameLayout.LayoutParams current=(FrameLayout.LayoutParams)view.getLayoutParams();
            current.width=Math.round((r-l)*width); current.height=Math.round((b-t)*height);
            current.leftMargin=Math.round((r-l)*left); current.topMargin=Math.round((b-t)*top); view.setLayoutParams(current);
        });
    }

    /**
     * A non-stacked home also drops the backstack, so Back from home asks before closing instead
     * of returning to older pages.
     */
    void home(boolean stack) {
        if(!stack) backstack.clear();
        homeScreen = new HomeScreen(this);
        homeScreen.show();
    }

    void videos() {
        activeVideos = new VideosScreen(this);
        activeVideos.show();
    }
    /**
     * Refreshes the home screen's clock and its weather widget, when they exist.
     */
    void updateClock(){ if(homeScreen!=null) homeScreen.update(); loadWeather(); }
    void loadWeather() {
        if(homeWeather!=null) homeWeather.update();
    }

    /**
     * pinUnlocked and pinLockUntil are wall-clock milliseconds. pinAttempts counts wrong PIN
     * entries since the last correct one.
     */
    long pinUnlocked=0; int pinAttempts=0; long pinLockUntil=0;
    /**
     * Content that is not adult runs at once, as does adult content inside the five-minute unlock
     * window. Anything else asks for the PIN first.
     */
    void protect(Repository.Item item, Runnable action) {
        if(!repo.adult(item) || System.currentTimeMillis()<pinUnlocked) { action.run(); return; }
        pin(action);
    }

    /**
     * Compares the hash of the entered PIN with the stored pin_hash preference, or with a built-in
     * default when no PIN has been stored. The callback returns null on success and an error
     * string otherwise.
     */
    void pin(Runnable after) {
        if(System.currentTimeMillis()<pinLockUntil) { message("Aguarde um minuto antes de tentar o PIN novamente."); return; }
        UltraDialog.input(this, "Controle parental", "PIN parental", value -> {
            String expected=repo.prefs.getString("pin_hash", Repository.hash("0000"));
            if(Repository.hash(value).equals(expected)) {
                // A correct PIN unlocks adult content for 300000 ms (five minutes). The action is
                // posted so that it runs after the dialog callback has returned.
                pinAttempts=0; pinUnlocked=System.currentTimeMillis()+300000; main.post(after); return null;
            }
            pinAttempts++;
            // The fifth wrong entry locks PIN entry for 60000 ms and closes the dialog. The
            // counter is reset only by a correct PIN, so once it reaches five, every later wrong
            // entry renews the one-minute lock.
            if(pinAttempts>=5) {
                pinLockUntil=System.currentTimeMillis()+60000; main.post(() -> { if(UltraDialog.last!=null) UltraDialog.last.dialog.dismiss(); });
                return "Aguarde um minuto.";
            }
            return "PIN incorreto";
        });
    }

    /**
     * Movies and series that are not anime get MaxProVodScreen. Anime, and every other kind, gets
     * VodScreen.
     */
    CatalogScreen catalog(String kind, boolean anime) {
        if(anime || !(kind.equals("movie") || kind.equals("series"))) return new VodScreen(this, kind, anime);
        return new MaxProVodScreen(this, kind);
    }

    void browse(String kind, boolean anime) {
        // Live opens the channel guide. Every other kind opens the catalog that catalog() picks.
        if(kind.equals("live")) new LiveScreen(this).show(); else catalog(kind, anime).show();
    }

    /**
     * Debounces typing. Each change removes the pending search and posts it again 180 ms later, so
     * typing three characters 100 ms apart runs a single search 180 ms after the last one.
     */
    void watch(EditText edit, Runnable search) {
        edit.addTextChangedListener(new TextWatcher() { Runnable pending; public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) { if(pending!=null) main.removeCallbacks(pending); pending=search; main.postDelayed(search, 180); }
            public void afterTextChanged(Editable editable){}
        });
    }

    /**
     * Small single-line button with the platform minimum sizes removed, so that fixed dimensions
     * apply.
     */
    Button compactButton(String label, Runnable action) {
        Button button=button(label, action); button.setTextSize(11); button.setMinHeight(0);
        button.setMinimumHeight(0); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setPadding(dp(8),dp(3),dp(8),dp(3)); button.setSingleLine(true); return button;
    }

    /**
     * Compact header for internal pages: tighter body padding, a smaller brand, and Home and Back
     * as fixed-size 67×30 dp buttons.
     */
    void internalHeader(String title) {
        body.setPadding(dp(18), dp(10), dp(18), dp(10));
        LinearLayout top=row();
        top.addView(new UltraUI.Brand(this), new LinearLayout.LayoutParams(dp(124), dp(40)));
        TextView label=text(title, 20, UltraUI.WHITE); label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(dp(14), 0, dp(8), 0); top.addView(label, new LinearLayout.LayoutParams(0, dp(40), 1)); label.setGravity(Gravity.CENTER_VERTICAL);
        for(String item:new String[]{"⌂ Início", "Voltar"}) {
            Button button=compactButton(item, item.equals("Voltar")?this::onBackPressed:()->home(false));
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(dp(67),dp(30));
            params.setMargins(dp(3),0,dp(3),0); top.addView(button, params);
        }
        body.addView(top, new LinearLayout.LayoutParams(-1, dp(46)));
    }

    /**
     * Series go to their own hero screen. Any other item gets a stacked detail page filled once
     * repo.detail returns. The "info" object from the response is used, falling back to the item's
     * own JSON.
     */
    void detail(Repository.Item item) {
        if(item.kind.equals("series")) { new SeriesHeroScreen(this, item).show(); return; }
        page("detail", true); internalHeader(item.name);
        TextView loading=text("Carregando informações...", 18, UltraUI.MUTED); body.addView(loading);
        task(() -> repo.detail(item), data -> {
            body.removeView(loading);
            JSONObject info=data.optJSONObject("info"); if(info==null) info=item.json;
            JSONArray backdrops=info.optJSONArray("backdrop_path");
            if(backdrops!=null && backdrops.length()>0) {
                ImageView bg=new ImageView(this); bg.setScaleType(ImageView.ScaleType.CENTER_CROP); bg.setAlpha(.20f);
                // Index 1 puts the faint backdrop just above the drawn background and below the
                // body and the other content.
                root.addView(bg, 1, new FrameLayout.LayoutParams(-1,-1)); Glide.with(this).load(backdrops.optString(0)).into(bg);
            }
            LinearLayout content=row(); content.setGravity(Gravity.TOP); body.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
            ImageView poster=new ImageView(this); poster.setScaleType(ImageView.ScaleType.FIT_CENTER); content.addView(poster, new LinearLayout.LayoutParams(dp(152), -1));
            Glide.with(this).load(info.optString("movie_image", item.image)).placeholder(R.drawable.cine_launcher).error(R.drawable.cine_launcher).into(poster);
            ScrollView scroll=new ScrollView(this); LinearLayout detail=column(); detail.setPadding(dp(18),dp(8),dp(8),0); scroll.addView(detail); content.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1));
            TextView title=text(item.name, 22, UltraUI.WHITE); title.setTypeface(null, Typeface.BOLD); detail.addView(title);
            // Metadata line: release date (either key spelling), duration, and a rating taken from
            // the details, then from the item, then shown as a dash.
            label(detail, info.optString("releasedate", info.optString("releaseDate","")) + "   " + info.optString("duration", "") + "   ★ " + info.optString("rating", item.json.optString("rating", "—")));
            label(detail, info.optString("genre", ""));
            TextView plot=text(info.optString("plot", info.optString("description", "Sinopse não informada pelo servidor.")), 13, UltraUI.WHITE); detail.addView(plot);
            label(detail, info.optString("cast", "").isEmpty()?"":"Elenco: "+info.optString("cast"));
            LinearLayout actions=row(); detail.addView(actions);
            if(item.kind.equals("series")) {
                addButton(actions, "TEMPORADAS", () -> seasons(item, data));
                for(Repository.Item episode:repo.db.history(repo.session, "episode", true)) if(episode.json.optString("series_id").equals(item.id)) { addButton(actions, "CONTINUAR", () -> protect(episode, () -> openPlayer(episode, repo.db.position(repo.session, episode)))); break; }
            } else {
                addButton(actions, "▶ ASSISTIR", () -> protect(item, () -> openPlayer(item, 0)));
                // CONTINUAR appears only when a stored position greater than zero exists, and it
                // resumes from that position.
                long position=repo.db.position(repo.session, item); if(position>0) addButton(actions, "CONTINUAR", () -> protect(item, () -> openPlayer(item, position)));
                String trailer=info.optString("youtube_trailer", item.json.optString("youtube_trailer", ""));
                // The trailer id is URL-encoded into a watch link and opened through any app that
                // handles it.
                if(!trailer.isEmpty()) addButton(actions, "TRAILER", () -> externalLink("https://www.youtube.com/watch?v=" + Uri.encode(trailer)));
            }
            addButton(actions, repo.db.favorite(repo.session, item) ? "★ FAVORITO" : "☆ FAVORITO", () -> { repo.db.toggleFavorite(repo.session, item); boolean on=repo.db.favorite(repo.session, item);
                // The label follows the toggle; the favourite is the last button of the row.
                ((Button)actions.getChildAt(actions.getChildCount()-1)).setText(tr(on ? "★ FAVORITO" : "☆ FAVORITO")); message(on ? "Adicionado aos favoritos" : "Removido dos favoritos"); });
            // Posted so that focus lands on the first action after the row has been laid out.
            actions.post(() -> { if(actions.getChildCount()>0) actions.getChildAt(0).requestFocus(); });
        }, error -> loading.setText(error));
    }

    void seasons(Repository.Item series, JSONObject data) {
        new SeriesDetailsScreen(this, series).show(data);
    }

    /**
     * Global search over channels, movies and series. Each kind is counted on every pass, but only
     * the kind chosen by the filter buttons is listed. Items that repo.hidden rejects are skipped,
     * and names and the query are both passed through Rules.fold before the contains test.
     */
    void search() {
        page("search", true); header("BUSCA GLOBAL");
        EditText query=field("Busque canais, filmes e séries", false); body.addView(query, new LinearLayout.LayoutParams(-1, dp(45)));
        LinearLayout filters=row(); body.addView(filters); TextView totals=text("", 13, UltraUI.MUTED); body.addView(totals);
        RecyclerView grid=new RecyclerView(this); grid.setId(View.generateViewId()); grid.setLayoutManager(new GridLayoutManager(this, columns()));
        body.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        ItemAdapter adapter=new ItemAdapter(false, item -> protect(item, () -> { if(item.kind.equals("live")) openPlayer(item, 0); else detail(item); }));
        // Single-element array so that the filter buttons can change the selected kind seen by the
        // search runnable.
        grid.setAdapter(adapter); final String[] kind={"live"};
        Runnable search=() -> {
            String needle=Rules.fold(query.getText().toString()); List<Repository.Item> visible=new ArrayList<>();
            int[] counts=new int[3]; String[] kinds={"live","movie","series"};
            // For example, a query that matches 12 channels, 40 films and 3 series shows all three
            // counts. With "live" selected, only the 12 channels reach the adapter.
            for(int k=0;k<3;k++) for(Repository.Item item:repo.catalogs.getOrDefault(kinds[k], Collections.emptyList())) if(!repo.hidden(item) && Rules.fold(item.name).contains(needle)) { counts[k]++; if(kinds[k].equals(kind[0])) visible.add(item); }
            totals.setText("Canais: "+counts[0]+"     Filmes: "+counts[1]+"     Séries: "+counts[2]); adapter.submit(visible);
        };
        String[] labels={"CANAIS","FILMES","SÉRIES"}; String[] values={"live","movie","series"};
        for(int n=0;n<3;n++){ String target=values[n]; addButton(filters, labels[n], () -> { kind[0]=target; search.run(); }); }
        watch(query, search); search.run(); query.requestFocus();
    }

    /**
     * History page. The filter buttons resubmit the grid with different history slices, and
     * clearing asks for confirmation before it empties both the store and the grid.
     */
    void history() {
        page("history", true); header("HISTÓRICO"); LinearLayout filters=row(); body.addView(filters);
        RecyclerView grid=new RecyclerView(this); grid.setId(View.generateViewId());
        grid.setLayoutManager(new GridLayoutManager(this, columns())); body.addView(grid, new LinearLayout.LayoutParams(-1,0,1));
        ItemAdapter adapter=new ItemAdapter(false, item -> protect(item, () -> openPlayer(item, repo.db.position(repo.session,item)))); grid.setAdapter(adapter);
        addButton(filters, "CONTINUAR ASSISTINDO", () -> adapter.submit(repo.db.history(repo.session, null, true)));
        addButton(filters, "FILMES", () -> adapter.submit(repo.db.history(repo.session, "movie", false)));
        addButton(filters, "SÉRIES", () -> adapter.submit(repo.db.history(repo.session, "episode", false)));
        addButton(filters, "CANAIS RECENTES", () -> adapter.submit(repo.db.history(repo.session, "live", false)));
        addButton(filters, "Limpar histórico", () -> confirm("Limpar o histórico desta conta?", () -> { repo.db.clearHistory(repo.session, null); adapter.submit(new ArrayList<>()); }));
        adapter.submit(repo.db.history(repo.session, null, true)); label(body, "Pressione e segure OK para remover um item ou alterar favoritos.");
    }

    /**
     * Confirmation dialog that runs the action only on acceptance.
     */
    void confirm(String text, Runnable action) {
        UltraDialog.confirm(this, text, action);
    }
    /**
     * Opens a URL in another app and shows a message when no app can handle it.
     */
    void externalLink(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch(ActivityNotFoundException ignored) { message("Nenhum aplicativo disponível para abrir este link."); } }

    void account() { new AccountScreen(this).show(); }

    void settings() { new SettingsScreen(this).show(); }

    /**
     * Checkbox bound to a boolean preference. It reads the key with the given default and writes
     * each change with apply().
     */
    void toggle(LinearLayout parent, String label, String key, boolean def) {
        CheckBox box=new CheckBox(this); box.setText(tr(label)); box.setTextColor(UltraUI.WHITE); box.setChecked(repo.prefs.getBoolean(key,def));
        box.setPadding(dp(12),dp(8),dp(12),dp(8)); box.setOnCheckedChangeListener((button,value)->repo.prefs.edit().putBoolean(key,value).apply());
        parent.addView(box, new LinearLayout.LayoutParams(-1, dp(48)));
    }

    void hideCategories(String kind) {
        UltraDialog.categories(this, kind);
    }

    void openPlayer(Repository.Item item, long position) { openPlayer(item, position, false); }
    void openNativePlayer(Repository.Item item, long position) { openPlayer(item, position, true); }

    /**
     * Episodes keep the current queue. Any other item replaces the queue with a copy of its kind's
     * catalog, so next and previous move within it. When the external-player preference is set,
     * the stream URL is handed to another app unless forceNative is true.
     */
    void openPlayer(Repository.Item item, long position, boolean forceNative) {
        if(!item.kind.equals("episode")) queue=new ArrayList<>(repo.catalogs.getOrDefault(item.kind, Collections.emptyList()));
        if(!forceNative && repo.prefs.getBoolean("external", false)) {
            try { startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(repo.playUrl(item)), "video/*")); }
            catch(ActivityNotFoundException exception) { message("Player externo não encontrado."); }
            return;
        }
        // The player page is stacked, so Back returns to the screen that started playback. Its
        // body has no padding, so the video fills it.
        page("player", true);
        body.setPadding(0,0,0,0);
        if(item.kind.equals("live")) {
            FrameLayout host=new FrameLayout(this); host.setBackgroundColor(Color.BLACK);
            body.addView(host, new LinearLayout.LayoutParams(-1,-1));
            playerStatus=text(item.name, 14, UltraUI.WHITE);
            play(item, host, false, 0);
        } else {
            FrameLayout host=new FrameLayout(this);
            body.addView(host, new LinearLayout.LayoutParams(-1,-1)); playerStatus=text(item.name,14,UltraUI.WHITE);
            play(item,host,false,position); restoreEpisodeQueue(item);
        }
    }

    /**
     * Rebuilds the queue as the full episode list of the episode's series, unless the queue
     * already contains the episode. The lookup runs on the worker: the series is found in the
     * catalog, its details are fetched, and the episodes are flattened season by season.
     */
    void restoreEpisodeQueue(Repository.Item episode) {
        if(!episode.kind.equals("episode") || queue.stream().anyMatch(item -> item.kind.equals("episode") && item.id.equals(episode.id))) return;
        queue=new ArrayList<>(); String seriesId=episode.json.optString("series_id"); if(seriesId.isEmpty()) return;
        final int ticket=generation;
        repo.io.execute(() -> {
            try { Repository.Item series=null;
                for(Repository.Item item:repo.catalogs.getOrDefault("series", Collections.emptyList())) if(item.id.equals(seriesId)) { series=item; break; }
                if(series==null) return; JSONObject episodesBySeason=repo.detail(series).optJSONObject("episodes"); if(episodesBySeason==null) return;
                List<String> seasons=new ArrayList<>(); episodesBySeason.keys().forEachRemaining(seasons::add);
                // Seasons are sorted numerically when both keys parse, so "10", "2", "1" becomes
                // 1, 2, 10. Keys that are not numeric fall back to string order.
                seasons.sort((a,b)->{ try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); } catch(NumberFormatException exception) { return a.compareTo(b);} });
                List<Repository.Item> episodes=new ArrayList<>();
                for(String season:seasons) { JSONArray items=episodesBySeason.optJSONArray(season); if(items==null) continue;
                    // Each episode's JSON gets the series id, name, category and season, so it
                    // carries the context used by history lookups and the CONTINUAR button.
                    for(int n=0;n<items.length();n++) { JSONObject json=items.getJSONObject(n); json.put("series_id", series.id).put("series_name", series.name).put("category_id", series.category).put("season", season);
                        episodes.add(new Repository.Item("episode", json)); } }
                // The new queue is accepted only if the page, the stopped state and the playing
                // Item instance are all unchanged. Any failure leaves the queue empty, and
                // adjacent() then reports that no other item exists.
                main.post(() -> { if(generation==ticket && playing==episode && !stopped) { queue=episodes; if(vodControls!=null) vodControls.update(); } });
            } catch(Exception ignored) { }
        });
    }

    /**
     * Creates a fresh ExoPlayer for the item in the given host. releasePlayer runs first, which
     * saves the previous item's progress. On the player page the video fills the host. Elsewhere
     * it is fitted and wrapped in a PlayerViewport, which toggleFull needs.
     */
    void play(Repository.Item item, FrameLayout host, boolean useController, long position) {
        releasePlayer(); playing=item; resumePosition=position; previewHost=host;
        DefaultHttpDataSource.Factory httpData=new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, "MaxPlayUltra"));
        DefaultMediaSourceFactory mediaSources=new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, httpData));
        player=new ExoPlayer.Builder(this).setMediaSourceFactory(mediaSources).build();
        playerView=new PlayerView(this); playerView.setBackgroundColor(Color.BLACK);
        playerView.setResizeMode(route.equals("player")?AspectRatioFrameLayout.RESIZE_MODE_FILL:AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // The built-in controller is shown only when the caller asks for it and the item is not
        // live.
        playerView.setPlayer(player); playerView.setUseController(useController && !item.kind.equals("live"));
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING); playerView.setKeepScreenOn(true);
        if(isLiveGuidePreview()) configureLivePreview();
        else playerView.setOnClickListener(view -> { if(!route.equals("player")) toggleFull(); });
        host.removeAllViews(); if(route.equals("player")) host.addView(playerView, new FrameLayout.LayoutParams(-1,-1)); else { playerViewport=new PlayerViewport(root, host, playerView); }
        // Text tracks are disabled when the subtitles preference, which defaults to on, is off.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !repo.prefs.getBoolean("subtitles", true)).build());
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // When playback is ready, the live title overlay is hidden and progress is
                // recorded. When it ends, the full duration is recorded so the item counts as
                // finished, and the next episode plays automatically if play-when-ready is set and
                // autoplay (default on) is enabled.
                if(state==Player.STATE_READY) { Log.i("MaxPlay", "PLAYBACK_READY kind="+item.kind); if(item.kind.equals("live") && playerStatus!=null) playerStatus.setVisibility(View.GONE); repo.db.progress(repo.session,item,player.getCurrentPosition(),player.getDuration()); }
                if(state==Player.STATE_ENDED) { repo.db.progress(repo.session,item,Math.max(0, player.getDuration()),player.getDuration());
                    if(item.kind.equals("episode") && player.getPlayWhenReady() && repo.prefs.getBoolean("autoplay",true)) adjacent(1); }
            }
            @Override public void onPlayerError(PlaybackException error) {
                if(!item.kind.equals("live") && playerStatus!=null) { playerStatus.setText("Falha de reprodução: "+error.getErrorCodeName()+". Tente outro formato ou canal."); playerStatus.setVisibility(View.VISIBLE); }
                // Walks the cause chain for an HTTP status code, which is logged as 0 when none is
                // found.
                int http=0; for(Throwable cause=error; cause!=null; cause=cause.getCause()) if(cause instanceof HttpDataSource.InvalidResponseCodeException) { http=((HttpDataSource.InvalidResponseCodeException)cause).responseCode; break; }
                Log.w("MaxPlay", "Playback: "+error.getErrorCodeName()+" kind="+item.kind+" extension="+item.extension+" http="+http);
            }
        });
        if(item.kind.equals("live")) liveReconnect=new LiveReconnect(this, player, item);
        // Seeks before starting, and only for a position greater than zero.
        player.setMediaItem(MediaItem.fromUri(repo.playUrl(item))); player.prepare(); if(position > 0) player.seekTo(position); player.play();
        if(playerStatus!=null) playerStatus.setText(item.name);
        // Live playback informs the guide screen, creates on-screen controls on the player page,
        // and loads the EPG without a dialog. VOD on the player page gets its own controls.
        if(item.kind.equals("live")) { if(liveScreen!=null && route.equals("live")) liveScreen.playing(item); if(route.equals("player")) liveControls=new LiveControls(this); showEpg(item,false); }
        else if(route.equals("player")) vodControls=new VodControls(this);
    }

    /**
     * Moves delta steps through the queue from the playing item, matched by id. For example, with
     * five items, playing index 4 and delta 1, the target is 5, which is out of range, so a
     * message is shown. An item missing from the queue gets the same message. The target passes
     * the PIN check, plays in the same host, and re-enters fullscreen if it was active, because
     * play() resets fullscreen through releasePlayer.
     */
    void adjacent(int delta) {
        if(playing==null || queue.isEmpty()) return; int position=-1; for(int n=0;n<queue.size();n++) if(queue.get(n).id.equals(playing.id)) { position=n; break; }
        int next=position+delta; if(position<0||next<0||next>=queue.size()) { message("Não há outro item nesta lista."); return; }
        Repository.Item item=queue.get(next); protect(item,()->{ FrameLayout host=previewHost; boolean wasFull=fullscreen; play(item,host,route.equals("player"),item.kind.equals("live")?0:repo.db.position(repo.session,item)); if(wasFull) toggleFull(); });
    }

    /**
     * VOD controls handle track choice when present, live playback uses its own track dialog, and
     * otherwise the Media3 track dialog is shown for the type. Only subtitles offer a disable
     * option.
     */
    void tracks(int type) {
        if(vodControls!=null) { vodControls.tracks(type); return; }
        if(player==null) return;
        if(playing!=null && playing.kind.equals("live")) { LiveControls.tracks(this,type,dialog->{ if(liveControls!=null) liveControls.manage(dialog); }); return; }
        TrackSelectionDialogBuilder tracks=new TrackSelectionDialogBuilder(this, type==C.TRACK_TYPE_AUDIO?"Áudio":type==C.TRACK_TYPE_TEXT?"Legendas":"Resolução", player, type)
                .setAllowAdaptiveSelections(true).setShowDisableOption(type==C.TRACK_TYPE_TEXT);
        tracks.build().show();
    }

    /**
     * True while a live channel plays inside the guide preview rather than on the player page or
     * in fullscreen.
     */
    boolean isLiveGuidePreview() { return playing!=null && playing.kind.equals("live") && liveScreen!=null && route.equals("live") && !fullscreen; }
    /**
     * The preview can be neither focused nor clicked, so D-pad navigation stays in the guide list.
     */
    void configureLivePreview() {
        playerView.setOnClickListener(null);
        playerView.setClickable(false);
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        playerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Switches the preview between its slot and fullscreen through the PlayerViewport. This needs
     * a viewport, which play() creates only off the player page. Entering saves the focused view
     * id, fills the screen, makes the view focusable and adds live controls. Leaving removes the
     * controls, fits the video again, reinstalls preview behaviour and restores focus.
     */
    void toggleFull() {
        if(playerView==null || player==null || playerViewport==null) return;
        if(!fullscreen) {
            fullscreenFocus=getCurrentFocus()==null ? 0 : getCurrentFocus().getId();
            playerViewport.setFullscreen(true);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            fullscreen=true;
            playerView.setFocusable(true);
            playerView.setFocusableInTouchMode(true);
            playerWindow(true);
            liveControls=new LiveControls(this);
        } else {
            if(liveControls!=null) { liveControls.dispose(); liveControls=null; }
            playerViewport.setFullscreen(false);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            playerView.setUseController(false);
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            fullscreen=false;
            if(isLiveGuidePreview()) configureLivePreview(); else playerView.setOnClickListener(view -> toggleFull());
            playerWindow(false);
            View restored=root.findViewById(fullscreenFocus); if(restored!=null) restored.requestFocus();
        }
    }

    void liveDialog(UltraDialog dialog) { if(liveControls!=null) liveControls.manage(dialog); }

    <T> void epgTask(Task<T> work, Done<T> done, Done<String> error) {
        // cancelEpg increments the revision before the ticket is read, so this request owns the
        // new value. The result is delivered only while both the page generation and this revision
        // are unchanged.
        cancelEpg(); final int ticket=epgRevision, screen=generation;
        epgWork=repo.epgIo.submit(() -> {
            try {
                final T value=work.run();
                main.post(() -> { if(!isFinishing() && !stopped && generation==screen && epgRevision==ticket) done.accept(value); });
            } catch(Exception exception) {
                // An interrupted worker means cancel(true) was called, so the failure is dropped
                // without any callback.
                if(Thread.currentThread().isInterrupted()) return;
                main.post(() -> { if(!isFinishing() && !stopped && generation==screen && epgRevision==ticket) error.accept(NetworkErrors.message(exception)); });
            }
        });
    }
    /**
     * Invalidates any in-flight EPG result and interrupts its worker.
     */
    void cancelEpg() { epgRevision++; if(epgWork!=null) { epgWork.cancel(true); epgWork=null; } }
    /**
     * Loads the EPG for a channel. Silent loads only refresh the stored guide. With showDialog
     * set, a cancellable loading dialog is shown first and then replaced by a list of programmes
     * that offers catch-up playback.
     */
    void showEpg(Repository.Item item, boolean showDialog) {
        UltraDialog dialog=null;
        if(showDialog) { dialog=new UltraDialog(this,"EPG · "+item.name); dialog.box.setTag("epg-loading"); dialog.message("Carregando programação..."); dialog.action("Cancelar",dialog.dialog::dismiss); dialog.show(dialog.actions.getChildAt(0)); liveDialog(dialog); }
        UltraDialog loading=dialog;
        epgTask(()->repo.epg(item,showDialog), events -> {
            // Never let a slow response replace the user's current channel context.
            if(playing!=null && playing.id.equals(item.id)) { liveEpg=events; renderEpg(); }
            // If the user dismissed the loading dialog, the programme list is never shown.
            if(showDialog) { if(!loading.dialog.isShowing()) return; loading.dialog.dismiss(); }
            if(!showDialog) return;
            if(events==null||events.length()==0) { liveDialog(UltraDialog.info(this,"EPG · "+item.name,"Programação indisponível")); return; }
            String[] options=new String[events.length()]; int current=0; long now=System.currentTimeMillis()/1000;
            // The current programme is the one whose start is at or before now and whose end is
            // after now. For example, with now 1000, start 900 and end 1100, that row is
            // preselected. A missing stop_timestamp falls back to end_timestamp.
            for(int n=0;n<events.length();n++) { JSONObject event=events.optJSONObject(n); if(event==null){options[n]="Programação indisponível";continue;} long start=LiveProgram.timestamp(event,"start_timestamp"); long end=LiveProgram.timestamp(event,"stop_timestamp"); if(end==0) end=LiveProgram.timestamp(event,"end_timestamp"); if(start<=now && end>now) current=n;
                options[n]=(start>0?LiveProgram.clock(start):event.optString("start"))+" · "+Repository.decode(event.optString("title")); }
            liveDialog(UltraDialog.choices(this,"EPG · "+item.name,options,"epg",current,index-> {
                JSONObject event=events.optJSONObject(index);
                if(event==null) return;
                long start=LiveProgram.timestamp(event,"start_timestamp");
                long end=LiveProgram.timestamp(event,"stop_timestamp");
                if(end==0) end=LiveProgram.timestamp(event,"end_timestamp");
                long nowSeconds=System.currentTimeMillis()/1000;
                // Catch-up needs tv_archive equal to 1, a non-empty interval and a start in the
                // past. The duration is passed in minutes, so 5400 seconds becomes 90. The channel
                // JSON is copied with the archive URL and programme title and played as a movie.
                if(item.json.optInt("tv_archive",0)==1 && start!=0 && end>start && start<nowSeconds) {
                    try {
                        JSONObject archive=new JSONObject(item.json.toString())
                                .put("direct_url", repo.catchupUrl(item,start,(int)((end-start)/60)))
                                .put("name", Repository.decode(event.optString("title")));
                        protect(item,()->openPlayer(new Repository.Item("movie",archive),0));
                    } catch(JSONException ignored) { message("Programa inválido."); }
                } else message("Catch-up não disponível para este programa.");
            }));
        }, error -> { if(showDialog) { if(!loading.dialog.isShowing()) return; loading.dialog.dismiss(); liveDialog(UltraDialog.info(this,"EPG","Não foi possível carregar a programação.")); } else if(playing!=null && playing.id.equals(item.id)) { liveEpg=null; renderEpg(); } });
    }

    /**
     * Builds the programme view from the stored guide (possibly null) and the current time in
     * seconds, then renders it in the guide screen and in the live controls when they exist.
     */
    void renderEpg() {
        if(playing==null||!playing.kind.equals("live")) return; LiveProgram program=new LiveProgram(liveEpg, System.currentTimeMillis()/1000);
        if(liveScreen!=null && route.equals("live")) liveScreen.render(program);
        if(liveControls!=null) liveControls.render(program);
    }

    /**
     * Order matters: the reconnect helper is disposed before the player it drives is released, EPG
     * work is cancelled, the controls are disposed, and progress is saved from the still-live
     * player. playing and previewHost are kept, and onStart relies on them to resume playback.
     */
    void releasePlayer() {
        if(liveReconnect!=null) { liveReconnect.dispose(); liveReconnect=null; }
        cancelEpg();
        if(liveControls!=null) { liveControls.dispose(); liveControls=null; }
        if(vodControls!=null) { vodControls.dispose(); vodControls=null; }
        if(player!=null) {
            if(playing!=null) { resumePosition=player.getCurrentPosition(); repo.db.progress(repo.session,playing,resumePosition,player.getDuration()); }
            player.release(); player=null;
        }
        if(playerView!=null) { playerView.setPlayer(null); if(playerView.getParent() != null) ((ViewGroup)playerView.getParent()).removeView(playerView); playerView=null; }
        if(playerViewport!=null) { playerViewport.dispose(); playerViewport=null; }
        fullscreen=false; liveEpg=null;
    }

    /**
     * Back is offered in turn to the videos screen, the VOD controls, fullscreen (an open live
     * menu first, otherwise leaving fullscreen) and the live controls. Only then does it pop the
     * backstack.
     */
    @Override public void onBackPressed() {
        if(activeVideos!=null && activeVideos.consumeBack()) return;
        if(vodControls!=null && vodControls.back()) return;
        if(fullscreen) {
            if(liveControls!=null && liveControls.menu!=null && liveControls.menu.dialog.isShowing()) liveControls.back();
            else { if(liveControls!=null && liveControls.visible) liveControls.hide(); toggleFull(); }
            return;
        }
        if(liveControls!=null && liveControls.back()) return;
        if(!backstack.isEmpty()) {
            if(leaveScreen!=null) leaveScreen.run();
            // The same teardown as page(), but instead of building a new page the saved tree is
            // attached again with its callbacks, then its scroll and focus are restored.
            if(work!=null) work.cancel(true); repo.http.dispatcher().cancelAll(); releasePlayer(); generation++;
            Screen screen=backstack.pop(); root=screen.root; body=screen.body; route=screen.route;
            playerWindow(route.equals("player"));
            leaveScreen=screen.leave; resumeScreen=screen.resume; setContentView(root); if(resumeScreen!=null) resumeScreen.run(); screen.restore(); return;
        }
        // With an empty backstack, home asks before closing, login closes at once, and any other
        // page goes home.
        if(route.equals("home")) confirm("Fechar MAX PRO?", this::finish);
        else if(route.equals("login")) finish();
        else home(false);
    }

    /**
     * On-screen controls see every key first. While a player exists, channel and media
     * next/previous keys step through the queue.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if(vodControls!=null && vodControls.key(event)) return true;
        if(liveControls!=null && liveControls.key(event)) return true;
        if(player!=null && event.getAction()==KeyEvent.ACTION_DOWN) {
            if(event.getKeyCode()==KeyEvent.KEYCODE_CHANNEL_UP||event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_NEXT) { adjacent(1); return true; }
            if(event.getKeyCode()==KeyEvent.KEYCODE_CHANNEL_DOWN||event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_PREVIOUS) { adjacent(-1); return true; }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Stopping invalidates all tickets and releases the player, which saves progress. The ticker,
     * HTTP calls and the latest task are stopped too.
     */
    @Override protected void onStop() {
        super.onStop(); stopped=true; generation++;
        if(leaveScreen!=null) leaveScreen.run(); releasePlayer(); main.removeCallbacks(ticker);
        repo.http.dispatcher().cancelAll();
        if(work!=null) work.cancel(true);
    }
    /**
     * Only a real restart after onStop does anything, since stopped starts out false. Splash and
     * sync run bootstrap again because their task was cancelled. The player page replays the kept
     * item with the controller on: live from the start, VOD from the position saved by
     * releasePlayer.
     */
    @Override protected void onStart() {
        super.onStart(); boolean wasStopped=stopped; stopped=false;
        if(wasStopped) {
            if(route.equals("login") && loginBusy && loginInterrupted!=null) loginInterrupted.run();
            if(resumeScreen!=null) resumeScreen.run(); main.postDelayed(ticker, 10000);
            if(route.equals("splash")||route.equals("sync")) bootstrap();
            else if(route.equals("player") && playing!=null && previewHost!=null)
                play(playing, previewHost, true, playing.kind.equals("live")?0:resumePosition);
        }
    }
    /**
     * Invalidates tickets, drops every pending main-thread callback and releases the player.
     */
    @Override protected void onDestroy() { super.onDestroy(); generation++; main.removeCallbacksAndMessages(null); releasePlayer();
    }

    /**
     * Grid (poster cards) or list (compact rows) adapter over PosterRows. submission orders row
     * building and diffGeneration orders diff results, so only the newest request of each kind is
     * applied.
     */
    class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        final boolean list; final Done<Repository.Item> click; RecyclerView host;
        List<PosterRow> current=Collections.emptyList(); int diffGeneration, submission;
        int cardHeight=dp(178), cardWidth=dp(104), liveHeight=dp(52);
        ItemAdapter(boolean list, Done<Repository.Item> click) {
            this.list=list; this.click=click;
            // The library holds back restoring the layout manager's scroll state until the adapter
            // has items, which matters because rows arrive asynchronously.
            setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        }
        List<PosterRow> getCurrentList() { return current; }
        PosterRow getItem(int position) { return current.get(position); }
        @Override public int getItemCount() { return current.size(); }
        void submitList(List<PosterRow> rows) { submitList(rows, () -> {}); }
        void submitList(List<PosterRow> rows, Runnable committed) { submitList(rows, committed, false); }
        void submitList(List<PosterRow> rows, Runnable committed, boolean categoryChanged) {
            // The ticket and the list being replaced are captured on the main thread before the
            // worker starts.
            final int ticket=++diffGeneration; final List<PosterRow> old=current;
            repo.io.execute(() -> {
                long start=SystemClock.elapsedRealtime();
                // Large or category-wide changes are replaced outright instead of diffed.
                boolean replace=categoryChanged || Math.abs(old.size()-rows.size())>256;
                // For example, 1000 old and 1100 new rows differ in size by 100, which is within
                // 256, so new keys are counted. More than 128 unseen kind:id keys still force a
                // full replace.
                if(!replace) {
                    Set<String> previous=new HashSet<>();
                    for(PosterRow row:old) previous.add(row.item.kind+":"+row.item.id);
                    int added=0;
                    for(PosterRow row:rows) if(!previous.contains(row.item.kind+":"+row.item.id)) added++;
                    replace=added>128;
                }
                final boolean replaceRange=replace;
                // Moves are not detected, which keeps the diff cheaper.
                DiffUtil.DiffResult diff=replace ? null : DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    @Override public int getOldListSize() { return old.size(); }
                    @Override public int getNewListSize() { return rows.size(); }
                    @Override public boolean areItemsTheSame(int x, int y) { return POSTER_DIFF.areItemsTheSame(old.get(x), rows.get(y)); }
                    @Override public boolean areContentsTheSame(int x, int y) { return POSTER_DIFF.areContentsTheSame(old.get(x), rows.get(y)); }
                }, false);
                Log.i("MaxPlayPerf", "diff old="+old.size()+" new="+rows.size()+" replacement="+replace+" workerMs="+(SystemClock.elapsedRealtime()-start));
                main.post(() -> {
                    // A newer submitList has started since, so this result is dropped.
                    if(ticket!=diffGeneration) return;
                    // The list is swapped before notifying, so any bind triggered by the
                    // notifications reads the new rows.
                    current=Collections.unmodifiableList(rows);
                    if(replaceRange) {
                        if(!old.isEmpty()) notifyItemRangeRemoved(0, old.size());
                        if(!rows.isEmpty()) notifyItemRangeInserted(0, rows.size());
                    } else diff.dispatchUpdatesTo(this);
                    // Runs after the adapter has been notified, so callers can scroll or focus
                    // against the new contents.
                    committed.run();
                });
            });
        }
        /**
         * Wraps items into rows off the main thread, taking each item's resume position. Only the
         * newest call passes its rows on to submitList.
         */
        void submit(List<Repository.Item> items) {
            final int ticket=++submission;
            repo.io.execute(() -> {
                List<PosterRow> rows=new ArrayList<>(items.size());
                for(Repository.Item item:items) rows.add(new PosterRow(item, item.position));
                main.post(() -> { if(ticket==submission) submitList(rows); });
            });
        }
        @Override public void onAttachedToRecyclerView(RecyclerView recycler) { super.onAttachedToRecyclerView(recycler); host=recycler; }
        /**
         * Does nothing when the size is unchanged. Otherwise only attached holders are resized
         * here; the rest pick up the new size when they are next bound.
         */
        void size(int width, int height) {
            if(width==cardWidth && height==cardHeight) return;
            cardWidth=width; cardHeight=height;
            if(host!=null) {
                for(int n=0; n<host.getChildCount(); n++) bindSize((ItemHolder)host.getChildViewHolder(host.getChildAt(n)), false);
                host.requestLayout();
            }
        }
        /**
         * List rows are 72 dp for episodes and liveHeight otherwise. Cards use cardHeight, with
         * the image taking cardHeight minus 44 dp but at least 70 dp, so a 178 dp card gets a 134
         * dp image.
         */
        void bindSize(ItemHolder holder, boolean episode) {
            holder.itemView.getLayoutParams().height=list ? (episode ? dp(72) : liveHeight) : cardHeight;
            if(!list) { holder.image.getLayoutParams().height=Math.max(dp(70), cardHeight-dp(44)); holder.image.requestLayout(); }
        }
        /**
         * List mode builds a horizontal row with a 42 dp icon and a name that fills the width.
         * Grid mode builds a column with the image, a two-line name and a one-line meta text.
         */
        @Override public ItemHolder onCreateViewHolder(ViewGroup parent, int type) {
            LinearLayout layout=list ? row() : column();
            layout.setPadding(dp(4), dp(4), dp(4), dp(4));
            UltraUI.focus(layout);
            if(Build.VERSION.SDK_INT>=26) layout.setDefaultFocusHighlightEnabled(false);
            layout.setOnFocusChangeListener((v, f) -> {
                v.setBackground(UltraUI.box(f ? 0xff440910 : 0xdd140e10, f ? UltraUI.GOLD : 0xff573035, dp(8)));
                v.animate().scaleX(f ? 1.02f : 1f).scaleY(f ? 1.02f : 1f).setDuration(100).start();
            });
            RecyclerView.LayoutParams params=new RecyclerView.LayoutParams(-1, list ? liveHeight : cardHeight);
            params.setMargins(dp(3), dp(3), dp(3), dp(3)); layout.setLayoutParams(params);
            ImageView image=new ImageView(MainActivity.this); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.addView(image, new LinearLayout.LayoutParams(list ? dp(42) : -1, list ? -1 : Math.max(dp(70), cardHeight-dp(44))));
            TextView name=text("", 11, UltraUI.WHITE); name.setMaxLines(2); name.setIncludeFontPadding(false); name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(list ? dp(7) : dp(2), dp(3), dp(2), 0);
            layout.addView(name, new LinearLayout.LayoutParams(list ? 0 : -1, list ? -2 : dp(27), list ? 1 : 0));
            TextView meta=text("", 9, UltraUI.MUTED); meta.setSingleLine(true); meta.setIncludeFontPadding(false);
            meta.setPadding(dp(2), 0, 0, 0); meta.setEllipsize(TextUtils.TruncateAt.END);
            if(!list) layout.addView(meta, new LinearLayout.LayoutParams(-1, dp(10)));
            return new ItemHolder(layout, image, name, meta);
        }
        /**
         * Sizes, scale, texts, tag and image are all reset on every bind, because holders are
         * reused across items.
         */
        @Override public void onBindViewHolder(ItemHolder holder, int position) {
            PosterRow row=getItem(position); Repository.Item item=row.item;
            bindSize(holder, item.kind.equals("episode"));
            holder.itemView.setScaleX(holder.itemView.isFocused() ? 1.02f : 1f);
            holder.itemView.setScaleY(holder.itemView.isFocused() ? 1.02f : 1f);
            String extra=item.kind.equals("episode") ? " · Episódio "+item.json.optString("episode_num") : "";
            holder.name.setText(item.name+extra);
            String rating=item.json.optString("rating", "");
            String year=HomeScreen.first(item.json, "year", "releaseDate", "releasedate");
            // The year is cut to four characters and omitted when the name already contains it.
            // For example, "Film (2020)" with a release date of "2020-05-01" shows no year.
            if(year.length()>4) year=year.substring(0, 4);
            holder.meta.setText((item.name.contains(year) ? "" : year)+(rating.isEmpty() ? "" : "  ★ "+rating)+(row.position>0 ? " • Em andamento" : ""));
            holder.itemView.setContentDescription(item.name);
            holder.itemView.setTag(item.id);
            // Images are decoded at a bounded size: 48 dp in list mode, and at least the card size
            // in grid mode.
            Glide.with(MainActivity.this).load(item.image)
                    .override(list ? dp(48) : Math.max(dp(70), cardWidth), list ? dp(48) : Math.max(dp(100), cardHeight))
                    .fitCenter().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.drawable.cine_launcher).error(R.drawable.cine_launcher).into(holder.image);
            holder.itemView.setOnClickListener(v -> click.accept(item));
            // A long press offers favourite toggling. On the history page it also offers removal,
            // which deletes the entry and resubmits the current rows without that row instance.
            holder.itemView.setOnLongClickListener(v -> {
                String[] options=route.equals("history") ? new String[]{"Favoritar / desfavoritar", "Remover do histórico"} : new String[]{"Favoritar / desfavoritar"};
                UltraDialog.choices(MainActivity.this, item.name, options, "heart", 0, index -> {
                    Store db=repo.db; String session=repo.session;
                    if(index==0) { db.toggleFavorite(session, item); message("Favorito atualizado"); }
                    else {
                        db.removeHistory(session, item);
                        List<PosterRow> fresh=new ArrayList<>(getCurrentList()); fresh.remove(row); submitList(fresh);
                    }
                });
                return true;
            });
        }
        /**
         * Clears the images of visible holders. resumeImages reloads them by binding each visible
         * holder again at its current position.
         */
        void suspendImages() {
            if(host!=null) for(int n=0; n<host.getChildCount(); n++) Glide.with(MainActivity.this).clear(((ItemHolder)host.getChildViewHolder(host.getChildAt(n))).image);
        }
        void resumeImages() {
            if(host!=null) for(int n=0; n<host.getChildCount(); n++) {
                ItemHolder holder=(ItemHolder)host.getChildViewHolder(host.getChildAt(n));
                int position=holder.getBindingAdapterPosition();
                if(position!=RecyclerView.NO_POSITION) onBindViewHolder(holder, position);
            }
        }
        /**
         * Cancels the pending image load and the focus scale animation, so a reused holder starts
         * clean.
         */
        @Override public void onViewRecycled(ItemHolder holder) {
            Glide.with(MainActivity.this).clear(holder.image);
            holder.itemView.animate().cancel(); holder.itemView.setScaleX(1f); holder.itemView.setScaleY(1f);
            super.onViewRecycled(holder);
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        ImageView image; TextView name; TextView meta;
        ItemHolder(View view, ImageView image, TextView name, TextView meta) { super(view); this.image=image; this.name=name; this.meta=meta; }
    }

    /**
     * One adapter row: the item and its resume position, used for the "in progress" marker and for
     * diffing.
     */
    static final class PosterRow {
        final Repository.Item item; final long position;
        PosterRow(Repository.Item item, long position) { this.item=item; this.position=position; }
    }

    static class CategoryHolder extends RecyclerView.ViewHolder {
        Button button;
        CategoryHolder(Button view) { super(view); button=view; }
    }

    /**
     * Category list whose row height is stretched so that a whole number of rows fills the list,
     * with the selected category shown in gold.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {
        RecyclerView host; String selected="all"; int rowHeight=dp(38);
        final List<Repository.Category> items; final Done<Repository.Category> click;
        CategoryAdapter(List<Repository.Category> items, Done<Repository.Category> click) { this.items=items; this.click=click; }
        @Override public void onAttachedToRecyclerView(RecyclerView recycler) {
            super.onAttachedToRecyclerView(recycler); host=recycler;
            recycler.post(() -> fitHeight(recycler.getHeight()));
            recycler.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, oldB) -> { if(b-t!=oldB-ot) recycler.post(() -> fitHeight(recycler.getHeight())); });
        }
        /**
         * For example, at 500 px tall and one pixel per dp, 500/44 gives 11 rows. Each row gets
         * 500/11 - 6 = 39 px, and the 500 % 11 = 5 leftover pixels become bottom padding.
         */
        void fitHeight(int height) {
            if(height<=0) return;
            int rows=Math.max(1, height/dp(44));
            int next=height/rows-dp(3)*2;
            if(next==rowHeight) return;
            rowHeight=next;
            host.setPadding(0, 0, 0, height%rows);
            notifyItemRangeChanged(0, getItemCount(), "geometry");
        }
        /**
         * Only the rows for the old and the new selection are redrawn.
         */
        void select(String id) {
            String old=selected; selected=id;
            for(int n=0; n<items.size(); n++) if(items.get(n).id.equals(old) || items.get(n).id.equals(id)) notifyItemChanged(n);
        }
        @Override public CategoryHolder onCreateViewHolder(ViewGroup parent, int type) {
            Button button=compactButton("", () -> {});
            button.setSingleLine(false); button.setMaxLines(2); button.setEllipsize(TextUtils.TruncateAt.END);
            button.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); button.setTextSize(11);
            RecyclerView.LayoutParams params=new RecyclerView.LayoutParams(-1, rowHeight);
            params.setMargins(dp(3), dp(3), dp(4), dp(3)); button.setLayoutParams(params);
            return new CategoryHolder(button);
        }
        @Override public void onBindViewHolder(CategoryHolder holder, int position) {
            Repository.Category category=items.get(position);
            holder.button.getLayoutParams().height=rowHeight;
            holder.button.setText(tr(category.name));
            holder.button.setTextColor(category.id.equals(selected) ? UltraUI.GOLD : UltraUI.WHITE);
            holder.button.setContentDescription(category.name);
            holder.button.setTag(category.id);
            holder.button.setOnClickListener(v -> click.accept(category));
        }
        @Override public int getItemCount() { return items.size(); }
    }
}
