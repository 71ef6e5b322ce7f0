/*
 * Builds the sign-in screen inside the activity's root frame. A full-screen bitmap background goes
 * at the back, and in front of it sits a scrolling column on the right holding the logo, title and
 * subtitle. Every size is scaled from a 1672×941 design through px(). Titles and button labels
 * come from the repository config, with built-in fallbacks, and are refreshed when the
 * "support_config" preference changes while the card is attached. field(), action() and the
 * surface helpers style the inputs and buttons passed to them. fitKeyboard() shrinks the column
 * while a soft keyboard covers the screen.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

final class LoginPresentation {

    static final int RED = 0xFFFF1027;
    final MainActivity activity;
    final ScrollView scroll;
    final LinearLayout card;
    final TextView title;
    final TextView subtitle;
    /**
     * Pixels per design unit: the smaller of the width and height ratios, so the design fits both
     * ways. For example, 1920×1080 gives about 1.148, and 1280×720 gives about 0.765.
     */
    final float unit;
    /**
     * Kept in a field because SharedPreferences does not hold a strong reference to registered
     * listeners, so a listener that is only passed in could be collected.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener textListener;

    LoginPresentation(MainActivity owner) {
        activity = owner;
        textListener = (prefs, key) -> {
            // The refresh is posted to the root view's queue instead of running inside the
            // preference callback.
            if ("support_config".equals(key)) activity.root.post(this::refreshTexts);
        };
        // Clears whatever screen was shown before, so the login screen replaces it.
        owner.root.removeAllViews();
        owner.root.addView(new Background(owner), new FrameLayout.LayoutParams(-1, -1));
        int screenWidth = owner.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = owner.getResources().getDisplayMetrics().heightPixels;
        unit = Math.min(screenWidth / 1672f, screenHeight / 941f);
        scroll = new ScrollView(owner);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setTag("login-form");
        // The column spans 34% of the width, starting 60.9% from the left, which leaves about 5%
        // of the width free on the right.
        owner.root.addView(scroll, new FrameLayout.LayoutParams(
                Math.round(screenWidth * .34f), -1) {{
            leftMargin = Math.round(screenWidth * .609f);
        }});
        card = new LinearLayout(owner);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(px(3), px(70), px(3), px(14));
        scroll.addView(card, new FrameLayout.LayoutParams(-1, -2));
        FusionStyle.Brand brand = new FusionStyle.Brand(owner);
        brand.setTag("login-logo");
        card.addView(brand, new LinearLayout.LayoutParams(px(260), px(170)));
        title = label("", 43, Color.WHITE);
        title.setTag("login-title");
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setSingleLine(true);
        title.setTextScaleX(.94f);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // On API 26 and above, long titles shrink in 1-pixel steps from 43 down to 22 design units
        // before the ellipsis is used.
        if (Build.VERSION.SDK_INT >= 26) title.setAutoSizeTextTypeUniformWithConfiguration(
                px(22), px(43), 1, TypedValue.COMPLEX_UNIT_PX);
        add(title, 64, 24);
        subtitle = label("", 23, 0xFFCCCCCC);
        subtitle.setTag("login-subtitle");
        subtitle.setMaxLines(2);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        add(subtitle, 64, 0);
        // The preference listener is registered only while the card is attached, and texts are
        // reloaded on each attach.
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                activity.repo.prefs.registerOnSharedPreferenceChangeListener(textListener);
                refreshTexts();
            }
            @Override public void onViewDetachedFromWindow(View view) {
                activity.repo.prefs.unregisterOnSharedPreferenceChangeListener(textListener);
            }
        });
        // If the card were already attached, the attach callback would not fire, so the listener
        // is registered here directly.
        if (card.isAttachedToWindow()) activity.repo.prefs
                .registerOnSharedPreferenceChangeListener(textListener);
        refreshTexts();
    }

    String configured(String key, String fallback) {
        String configured = activity.repo.config.optString(key, "").trim();
        // Blank or whitespace-only values count as missing and fall back to the default.
        return configured.isEmpty() ? fallback : configured;
    }

    void refreshTexts() {
        String name = configured("app_name", "MAX PRO");
        String rawWelcome = configured("login_title", "BEM-VINDO AO {app_name}").replace("{app_name}", name);
        SpannableString welcome = new SpannableString(rawWelcome);
        // Only the first place the name appears is coloured. With the defaults, "BEM-VINDO AO MAX
        // PRO" is red from index 13 to 20.
        int start = rawWelcome.indexOf(name);
        if (start >= 0) welcome.setSpan(new ForegroundColorSpan(RED), start, start + name.length(), 0);
        title.setText(welcome);
        subtitle.setText(configured("login_subtitle",
                "Seu entretenimento, sem limites.\nFilmes, séries e muito mais para toda a família.")
                .replace("{app_name}", name));
        // The buttons are looked up by tag; if they are not in the card yet, their labels are
        // skipped until the next refresh.
        View primary = card.findViewWithTag("login-enter");
        View trial = card.findViewWithTag("login-free-trial");
        if (primary instanceof Button) ((Button) primary)
                .setText(configured("login_enter_text", "ENTRAR  →"));
        if (trial instanceof Button) ((Button) trial)
                .setText(configured("login_trial_text", "GERAR TESTE GRÁTIS"));
    }

    int px(float design) {
        // Never returns less than 1, so thin strokes and small margins stay visible on tiny
        // screens.
        return Math.max(1, Math.round(unit * design));
    }

    TextView label(String text, float size, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        // The size is given in raw pixels, so it follows the design scale and not the system font
        // scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        return view;
    }

    void add(View view, float height, float margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, px(height));
        params.topMargin = px(margin);
        card.addView(view, params);
    }

    void field(EditText field, String icon) {
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(27));
        field.setPadding(px(32), 0, px(24), 0);
        field.setCompoundDrawables(new UltraIcon(icon, px(34), Color.WHITE), null, null, null);
        field.setCompoundDrawablePadding(px(26));
        field.setBackground(surface(false, false));
        field.setOnFocusChangeListener((view, focused) -> view.setBackground(
                surface(focused, false)));
        // Clicking an input asks for the soft keyboard explicitly.
        field.setOnClickListener(view -> ((InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(field, InputMethodManager.SHOW_IMPLICIT));
        field.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // The remote's select and Enter keys act as a click, so they also open the keyboard.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                field.performClick();
                return true;
            }
            // Up and down move focus explicitly, and the key is consumed only when a target
            // exists; otherwise default handling goes on.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                View next = field.focusSearch(keyCode == KeyEvent.KEYCODE_DPAD_UP
                        ? View.FOCUS_UP : View.FOCUS_DOWN);
                if (next != null) {
                    next.requestFocus();
                    return true;
                }
            }
            return false;
        });
    }

    GradientDrawable surface(boolean focused, boolean accent) {
        // Plain surfaces use a dark diagonal gradient that lightens when focused; accent surfaces
        // use a red gradient.
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                accent ? new int[]{0xFFFF0B25, 0xFFD80013} :
                        new int[]{focused ? 0xDD4C1520 : 0xDD23171B, 0xEE16151A});
        drawable.setCornerRadius(px(21));
        // Focus gives a 3-unit red border; otherwise accent surfaces get a 1-unit RED border and
        // plain ones a muted one.
        drawable.setStroke(px(focused ? 3 : 1), focused ? 0xFFFF2738 :
                accent ? RED : 0xFFA7898F);
        return drawable;
    }

    void action(Button button, boolean red) {
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(28));
        button.setTypeface(null, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(px(32), 0, px(32), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        // The default state animator is removed so that the elevation set on focus below is the
        // only lift applied.
        button.setStateListAnimator(null);
        button.setBackground(actionSurface(false, red));
        button.setOnFocusChangeListener((view, focused) -> {
            view.setBackground(actionSurface(focused, red));
            view.setElevation(focused ? px(8) : 0);
        });
        // Only non-red buttons get the gift icon on their left.
        if (!red) {
            button.setCompoundDrawables(new Glyph("gift", px(33)), null, null, null);
            button.setCompoundDrawablePadding(px(12));
        }
    }

    GradientDrawable actionSurface(boolean focused, boolean red) {
        GradientDrawable drawable = surface(focused, red);
        // Replaces the border from surface() with RED in every state, 2 units wide normally and 3
        // when focused.
        drawable.setStroke(px(focused ? 3 : 2), RED);
        return drawable;
    }

    void fitKeyboard() {
        // Holds the last height applied; resizing the scroll view causes another global layout,
        // and this check stops it from repeating.
        final int[] lastHeight = {-1};
        final FrameLayout root = activity.root;
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int[] origin = new int[2];
            root.getLocationOnScreen(origin);
            int bottom = origin[1] + root.getHeight();
            // The keyboard is taken as the part of the root hidden below the visible frame. A gap
            // of a fifth of the root height or less counts as none, so with a 1080 px root a 400
            // px gap leaves 680 px, while a 100 px gap is ignored.
            int keyboard = Math.max(0, bottom - visible.bottom);
            int keyboardHeight = keyboard > root.getHeight() / 5 ? keyboard : 0;
            int available = root.getHeight() - keyboardHeight;
            if (lastHeight[0] == available) return;
            lastHeight[0] = available;
            ViewGroup.LayoutParams params = scroll.getLayoutParams();
            params.height = available;
            scroll.setLayoutParams(params);
            // The scroll runs after the new height takes effect: with a keyboard it brings the
            // focused view, plus 12 design units below it, into view, and without one it returns
            // to the top.
            scroll.post(() -> {
                View focused = activity.getCurrentFocus();
                if (focused != null && keyboardHeight > 0) {
                    Rect focusRect = new Rect(0, 0, focused.getWidth(),
                            focused.getHeight() + px(12));
                    scroll.offsetDescendantRectToMyCoords(focused, focusRect);
                    scroll.requestChildRectangleOnScreen(card, focusRect, true);
                } else if (keyboardHeight == 0) {
                    scroll.scrollTo(0, 0);
                }
            });
        });
    }

    static final class Background extends View {
        /**
         * Shared by every Background, so the asset is decoded once; if loading fails it stays
         * null, and the next instance tries again.
         */
        static Bitmap cached;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Background(Context context) {
            super(context);
            if (cached == null) try (InputStream stream =
                         context.getAssets().open("login_background.png")) {
                cached = BitmapFactory.decodeStream(stream);
            } catch (IOException error) {
                Log.w("MaxProLogin", "Local background unavailable");
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFF090306);
            float w = getWidth();
            float h = getHeight();
            // The bitmap is stretched to the view's bounds without keeping its aspect ratio, over
            // the dark fill.
            if (cached != null) canvas.drawBitmap(cached, null, new RectF(0, 0, w, h), paint);
        }
    }

    static final class Glyph extends Drawable {
        final String kind;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Glyph(String value, int size) {
            kind = value;
            // Bounds are set here because setCompoundDrawables uses the drawable's existing bounds
            // to size it.
            setBounds(0, 0, size, size);
        }

        @Override public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // Paths are written on a 32×32 grid and scaled to the bounds.
            canvas.scale(getBounds().width() / 32f, getBounds().height() / 32f);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            // "eye" draws an eye with a slash through it; any other kind draws a gift box with a
            // bow.
            if (kind.equals("eye")) {
                Path eye = new Path();
                eye.moveTo(3, 16);
                eye.quadTo(16, 1, 29, 16);
                eye.quadTo(16, 31, 3, 16);
                canvas.drawPath(eye, paint);
                canvas.drawCircle(16, 16, 4, paint);
                canvas.drawLine(4, 28, 28, 4, paint);
            } else {
                canvas.drawRect(6, 13, 26, 29, paint);
                canvas.drawRect(4, 9, 28, 15, paint);
                canvas.drawLine(16, 9, 16, 29, paint);
                canvas.drawOval(new RectF(7, 1, 16, 9), paint);
                canvas.drawOval(new RectF(16, 1, 25, 9), paint);
            }
            canvas.restore();
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }
    }
}
