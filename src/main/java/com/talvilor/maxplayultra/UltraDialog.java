package com.talvilor.maxplayultra;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntConsumer;

/**
 * The TV dialog of every screen: a title, the content column box and a row of action buttons, in a
 * platform Dialog. The whole panel scrolls, so long lists and texts stay reachable with the D-pad.
 * Buttons are found by their label text; the input field is tagged "dialog-input" and its error
 * line "dialog-error".
 */
final class UltraDialog {
    /**
     * The dialog shown last, while it is open. The PIN lockout closes the open prompt through it.
     */
    static UltraDialog last;
    final MainActivity activity;
    final Dialog dialog;
    final LinearLayout box, actions;
    /**
     * Runs once the dialog has closed, by a button or by Back. It is read at that moment, so callers
     * set it after show() and clear it before a dismiss that must stay silent.
     */
    Runnable afterClose;

    UltraDialog(MainActivity activity, String title) {
        this.activity = activity;
        LinearLayout panel = activity.column();
        panel.setPadding(activity.dp(24), activity.dp(18), activity.dp(24), activity.dp(18));
        TextView heading = activity.text(title, 20, UltraUI.WHITE);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(0, 0, 0, activity.dp(10));
        panel.addView(heading);
        box = activity.column();
        panel.addView(box);
        actions = activity.row();
        // Top-aligned: centring would add the buttons' top margin twice and push them past the row.
        actions.setGravity(Gravity.END);
        panel.addView(actions);
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackground(UltraUI.box(0xf2120b0d, 0xff573035, activity.dp(14)));
        scroll.addView(panel);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(scroll);
        Window window = dialog.getWindow();
        // A transparent window lets the rounded panel show its corners.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setLayout(activity.dp(460), WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setOnDismissListener(closed -> {
            if (last == this) last = null;
            if (afterClose != null) afterClose.run();
        });
    }

    void message(String text) {
        box.addView(activity.text(text, 16, UltraUI.WHITE));
    }

    /**
     * Buttons do not close the dialog themselves; callers pass dialog::dismiss where they should.
     */
    void action(String label, Runnable run) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, activity.dp(40));
        params.setMargins(activity.dp(8), activity.dp(14), 0, 0);
        actions.addView(activity.button(label, run), params);
    }

    void show(View focus) {
        last = this;
        dialog.show();
        focus.requestFocus();
        // Asked again once the window is laid out: a new window may still report touch mode at
        // first, and then the first request is refused.
        focus.post(focus::requestFocus);
    }

    /**
     * One row per label, marked with the icon: green on the preselected row, which also takes the
     * focus (the first row when selected is -1). The callback gets the index and runs before the
     * list closes, so a dialog it opens (a track list from options) is already managed when this
     * one's afterClose runs.
     */
    static UltraDialog choices(MainActivity activity, String title, String[] labels, String icon, int selected, IntConsumer choice) {
        UltraDialog d = new UltraDialog(activity, title);
        View focus = null;
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            Button row = activity.button(labels[i], () -> { choice.accept(index); d.dialog.dismiss(); });
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setSingleLine(true);
            row.setEllipsize(TextUtils.TruncateAt.END);
            row.setCompoundDrawablePadding(activity.dp(10));
            row.setCompoundDrawables(new UltraIcon(icon, activity.dp(20), i == selected ? UltraUI.GREEN : UltraUI.WHITE), null, null, null);
            row.setSelected(i == selected);
            if (i == selected || focus == null) focus = row;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, activity.dp(42));
            params.setMargins(0, activity.dp(3), 0, activity.dp(3));
            d.box.addView(row, params);
        }
        d.show(focus);
        return d;
    }

    static UltraDialog info(MainActivity activity, String title, String message) {
        UltraDialog d = new UltraDialog(activity, title);
        d.message(message);
        d.action("Fechar", d.dialog::dismiss);
        d.show(d.actions.getChildAt(0));
        return d;
    }

    /**
     * The question is the title. Focus starts on Cancelar, so a stray OK never logs out, clears a
     * history or quits.
     */
    static void confirm(MainActivity activity, String message, Runnable yes) {
        UltraDialog d = new UltraDialog(activity, message);
        d.action("Cancelar", d.dialog::dismiss);
        d.action("Confirmar", () -> { d.dialog.dismiss(); yes.run(); });
        d.show(d.actions.getChildAt(0));
    }

    /**
     * submit returns null to accept, which closes the dialog, or a message that is shown while the
     * dialog stays open with the field cleared. Every caller asks for a PIN, so the field is masked
     * and numeric.
     */
    static void input(MainActivity activity, String title, String hint, Function<String, String> submit) {
        UltraDialog d = new UltraDialog(activity, title);
        EditText field = activity.field(hint, true);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        field.setTag("dialog-input");
        d.box.addView(field, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        TextView error = activity.text("", 14, 0xffff8a80);
        error.setTag("dialog-error");
        d.box.addView(error);
        Runnable send = () -> {
            String problem = submit.apply(field.getText().toString());
            if (problem == null) d.dialog.dismiss();
            else { error.setText(problem); field.setText(""); }
        };
        field.setOnEditorActionListener((view, id, event) -> { if (id != EditorInfo.IME_ACTION_DONE) return false; send.run(); return true; });
        d.action("Cancelar", d.dialog::dismiss);
        d.action("Confirmar", send);
        d.show(field);
    }

    /**
     * A checked category of the kind is hidden. Each change is written to hidden_<kind> (a string
     * set of category ids) at once; the screens read it whenever they show or resume, so they
     * follow without a reload.
     */
    static void categories(MainActivity activity, String kind) {
        UltraDialog d = new UltraDialog(activity, "Ocultar categorias");
        Repository repo = activity.repo;
        Set<String> hidden = new HashSet<>(repo.prefs.getStringSet("hidden_" + kind, Collections.emptySet()));
        List<Repository.Category> list = repo.categories.getOrDefault(kind, Collections.emptyList());
        if (list.isEmpty()) d.message("Nenhuma categoria carregada.");
        for (Repository.Category category : list) {
            CheckBox check = new CheckBox(activity);
            check.setId(View.generateViewId());
            check.setText(category.name);
            check.setTextColor(MaxProCatalogStyle.WHITE);
            check.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * Viewport.scale(activity));
            check.setPadding(activity.dp(14), 0, activity.dp(14), 0);
            check.setChecked(hidden.contains(category.id));
            check.setButtonTintList(ColorStateList.valueOf(MaxProCatalogStyle.RED));
            check.setBackground(new MaxProCatalogStyle.Surface(activity.dp(10)));
            // A new set is stored each time: the one SharedPreferences returned must not change.
            check.setOnCheckedChangeListener((view, checked) -> {
                if (checked) hidden.add(category.id); else hidden.remove(category.id);
                repo.prefs.edit().putStringSet("hidden_" + kind, new HashSet<>(hidden)).apply();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, activity.dp(40));
            params.setMargins(0, activity.dp(3), 0, activity.dp(3));
            d.box.addView(check, params);
        }
        d.action("Fechar", d.dialog::dismiss);
        d.show(list.isEmpty() ? d.actions.getChildAt(0) : d.box.getChildAt(0));
    }
}
