/*
 * Stand-in host for stubs/start (not a test: surefire's name patterns skip it). Starts the stand-in
 * server, runs MainActivity under Robolectric on a 1920x1080 landscape TV with native graphics and
 * plays the steps of the file named by -Dstub.steps, one a line: wait S, tap TAG-or-text,
 * type TAG text, key KEYCODE_NAME, back, shot FILE.png, dump. After the first page settles and
 * after each step it prints the route and the visible texts and tags, the showing dialog's first.
 * With no steps it saves target/screen.png. Tests drive the app through the same methods.
 */
package com.talvilor.maxplayultra.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvilor.maxplayultra.MainActivity;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        List<Failure> failures = new JUnitCore().run(Start.class).getFailures();
        for (Failure failure : failures) System.err.println(failure.getTrace());
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    public MainActivity activity;
    ThreadPoolExecutor io;

    /**
     * Starts MainActivity as a TV does (no touch mode) and returns once the splash has given way. A
     * -Dstub.m3u address is saved first as remote activation leaves it, so the start opens that list.
     */
    public MainActivity launch(boolean print) throws Exception {
        StubServer.start();
        String m3u = System.getProperty("stub.m3u", "");
        if (!m3u.isEmpty()) saveM3u(m3u);
        ((android.app.ActivityThread) org.robolectric.RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // Robolectric's activity shadow answers getCurrentFocus only with what was set on it; a TV answers with the focused view.
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(activity).setCurrentFocus(now));
        io = (ThreadPoolExecutor) field(field(activity, "repo"), "io");
        // The splash, while its start-up task is still waiting on the server; not yet laid out.
        if (print) dump("start");
        controller.start().postCreate(null).resume().visible();
        // The first page: splash until its start-up task has gone to another page.
        for (int i = 0; i < 600 && field(activity, "route").equals("splash"); i++) advance(100);
        advance(1000);
        return activity;
    }

    /** The credentials preference holding only an M3U address, encrypted by the app's own Vault. */
    public static void saveM3u(String address) throws Exception {
        Object repo = field(org.robolectric.RuntimeEnvironment.getApplication(), "repository"), vault = field(repo, "vault");
        java.lang.reflect.Method encrypt = vault.getClass().getDeclaredMethod("encrypt", String.class);
        encrypt.setAccessible(true);
        ((android.content.SharedPreferences) field(repo, "prefs")).edit().putString("credentials", (String) encrypt.invoke(vault, "{\"m3u\":\"" + address + "\"}")).commit();
    }

    @Test public void run() throws Exception {
        launch(true);
        dump("first page");
        String steps = System.getProperty("stub.steps", "");
        if (steps.isEmpty()) { shot("target/screen.png"); return; }
        for (String line : Files.readAllLines(Paths.get(steps))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] word = line.split("\\s+", 3);
            switch (word[0]) {
                case "wait": for (long ms = 0; ms < Double.parseDouble(word[1]) * 1000; ms += 100) advance(100); break;
                case "tap": tap(line.substring(4).trim()); break;
                case "type": type(word[1], word.length > 2 ? word[2] : ""); break;
                case "key": key(word[1]); break;
                case "back": back(); break;
                case "shot": shot(word[1]); break;
                case "dump": break;
                default: throw new IllegalArgumentException("Passo desconhecido: " + line);
            }
            settle();
            dump(line);
        }
    }

    public void tap(String name) { View target = find(name); while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent(); target.performClick(); }
    public void type(String tag, String text) { EditText edit = (EditText) find(tag); edit.requestFocus(); edit.setText(text); edit.setSelection(edit.length()); }
    public void key(String name) { int code = KeyEvent.keyCodeFromString(name); key(new KeyEvent(KeyEvent.ACTION_DOWN, code)); key(new KeyEvent(KeyEvent.ACTION_UP, code)); }
    public void back() { if (dialog() != null) dialog().onBackPressed(); else activity.onBackPressed(); }

    /** Lets the background work finish (running what it posts) and then moves the clock ms on. */
    public void advance(long ms) throws Exception {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the app's worker pool (repo.io) has been idle for a few rounds, at most 30 s. */
    public void settle() throws Exception {
        for (int quiet = 0, round = 0; quiet < 3 && round < 600; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = io.getActiveCount() > 0 || !io.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(busy ? 50 : 10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Dialog dialog() { Dialog d = ShadowDialog.getLatestDialog(); return d != null && d.isShowing() ? d : null; }

    public void key(KeyEvent event) { if (dialog() != null) dialog().dispatchKeyEvent(event); else activity.dispatchKeyEvent(event); }

    List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The first visible view, dialog first, whose tag, text or description is the name; then one whose text holds it. */
    public View find(String name) {
        List<Predicate<View>> tests = List.of(v -> name.equals(v.getTag()), v -> v instanceof TextView && ((TextView) v).getText().toString().trim().equals(name),
                v -> name.equals(String.valueOf(v.getContentDescription())), v -> v instanceof TextView && ((TextView) v).getText().toString().contains(name));
        for (View root : roots()) for (Predicate<View> test : tests) for (View v : visible(root, new ArrayList<>())) if (test.test(v)) return v;
        throw new IllegalArgumentException("Nada visível com \"" + name + "\"");
    }

    /** The view and its descendants that are visible and, once the window is laid out, on screen. */
    static List<View> visible(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE || v.isAttachedToWindow() && !v.getGlobalVisibleRect(new Rect())) return out;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visible(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    public void dump(String step) throws Exception {
        System.out.println("== " + step + " -> route " + field(activity, "route"));
        for (View root : roots()) {
            if (root != activity.getWindow().getDecorView()) System.out.println("  [dialog]");
            for (View v : visible(root, new ArrayList<>())) {
                String tag = v.getTag() instanceof String ? "#" + v.getTag() + " " : "";
                String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ').trim() : "";
                if (v instanceof EditText) text = "[" + text + "]" + (((EditText) v).getHint() != null ? " (" + ((EditText) v).getHint() + ")" : "");
                else if (text.isEmpty() && v.getContentDescription() != null) text = "(" + v.getContentDescription() + ")";
                if (!tag.isEmpty() || !text.isEmpty()) System.out.println("  " + tag + text);
            }
        }
    }

    /** The activity's window with the showing dialog drawn centred over it. */
    public void shot(String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog() != null) {
            View d = dialog().getWindow().getDecorView();
            canvas.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("   saved " + file);
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
