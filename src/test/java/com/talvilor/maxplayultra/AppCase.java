package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.maxplayultra.stub.Start;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Base of the job tests: the app as UltraApp starts it, driven like stubs/start drives it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public abstract class AppCase {
    static final String M3U = "https://iptv.example/get.php?username=demo&password=demo&type=m3u_plus&output=ts";
    final Start app = new Start();
    MainActivity activity;

    Repository repo() { return ((UltraApp) RuntimeEnvironment.getApplication()).repository; }

    MainActivity launch() throws Exception { return activity = app.launch(false); }

    /** A saved M3U session, as remote activation leaves it; it starts straight into the catalog. */
    MainActivity launchM3u() throws Exception {
        Start.saveM3u(M3U);
        return launch();
    }

    /** Home from the saved M3U session, then the repository set as a successful Xtream login leaves it and synced (metadata, EPG, catch-up). */
    void xtream() throws Exception {
        launchM3u(); waitRoute("home");
        Repository r = repo(); r.m3u = ""; r.server = "https://iptv.example"; r.username = r.password = "demo";
        r.session = Repository.hash(r.server + "|" + r.username); r.sync(false, step -> {});
        activity.home(false); app.advance(1000);
    }

    /** The app's static state outlives a test in Robolectric's shared sandbox: the stand-in's outage switches, the public page's 429 block, the in-memory video feed cache. */
    @After public void resetStatics() throws Exception {
        System.clearProperty("stub.down"); System.clearProperty("stub.limit");
        unblock();
        Field entries = VideoFeedCache.class.getDeclaredField("entries");
        entries.setAccessible(true);
        ((Map<?, ?>) entries.get(null)).clear();
    }

    /** Lifts the public page's 429 block, in memory and in the prefs, and its 3 s spacing (a real sleep). */
    void unblock() throws Exception {
        for (String name : new String[]{"publicRetryAt", "lastPublicRequest"}) {
            Field field = VideoCatalogRepository.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, 0L);
        }
        repo().prefs.edit().remove("videos_retry_at").commit();
    }

    /** Runs the app on in 100 ms steps, letting background work finish, until the condition holds (at most 60 s). */
    void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) app.advance(100);
        assertTrue(done.getAsBoolean());
    }

    /** Moves the clock on in 100 ms steps, letting background work finish, until the route is reached (at most 60 s). */
    void waitRoute(String route) throws Exception {
        for (int i = 0; i < 600 && !activity.route.equals(route); i++) app.advance(100);
        assertEquals(route, activity.route);
    }

    /** Until the player stand-in has opened the stream. */
    void ready() throws Exception { until(() -> activity.player != null && activity.player.getPlaybackState() == Player.STATE_READY); }

    /** Taps and lets the page's work, posts and short delays run. */
    void tap(String name) throws Exception { app.tap(name); app.advance(400); app.settle(); }

    /** Back, letting its posts run (a dialog's dismiss listener runs from a post). */
    void back() throws Exception { app.back(); app.settle(); }

    /** Back until the route is reached: the player's overlay takes the first press. */
    void backTo(String route) throws Exception {
        for (int i = 0; i < 5 && !activity.route.equals(route); i++) { app.back(); app.advance(400); }
        assertEquals(route, activity.route);
    }

    View view(String name) { return app.find(name); }
    String text(String name) { return ((TextView) app.find(name)).getText().toString(); }
    boolean shows(String name) { try { view(name); return true; } catch (IllegalArgumentException none) { return false; } }
    String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The names in the catalog's category rail, in order. */
    List<String> rail() {
        List<String> names = new ArrayList<>();
        for (Repository.Category c : ((MainActivity.CategoryAdapter) ((RecyclerView) view("catalog-categories")).getAdapter()).items) names.add(c.name);
        return names;
    }

    /** Every view of the type under root, in tree order. */
    static <T> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }
}
