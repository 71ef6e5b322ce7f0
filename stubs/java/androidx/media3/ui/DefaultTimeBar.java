// Stand-in for AndroidX Media3's DefaultTimeBar: a device/renderer stand-in, no decoding. A plain View that
// draws unplayed, buffered and played spans and a scrubber, and turns D-pad left/right into scrubs (a scrub
// stops 1 s after the last press, or at once on center/enter).
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Draws the bar and scrubs only from D-pad keys; unlike Media3's DefaultTimeBar it handles no
 * touch, so dragging does not scrub, and its colours start at 0 (transparent) instead of Media3's
 * defaults, so nothing shows until the setters are called.
 */
public class DefaultTimeBar extends View implements TimeBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnScrubListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable stopKeyScrub = this::stopScrub;
    private final float radius = 6 * getResources().getDisplayMetrics().density;
    private int playedColor, bufferedColor, unplayedColor, scrubberColor;
    private long position, bufferedPosition, duration, keyTimeIncrement, scrubPosition;
    private boolean scrubbing;

    public DefaultTimeBar(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setPlayedColor(int playedColor) { this.playedColor = playedColor; invalidate(); }
    public void setBufferedColor(int bufferedColor) { this.bufferedColor = bufferedColor; invalidate(); }
    public void setUnplayedColor(int unplayedColor) { this.unplayedColor = unplayedColor; invalidate(); }
    public void setScrubberColor(int scrubberColor) { this.scrubberColor = scrubberColor; invalidate(); }
    @Override public void addListener(OnScrubListener listener) { listeners.add(listener); }
    /**
     * The increment starts at 0 in this stub, so presses move nothing until this is called, unlike
     * Media3, which by default steps a twentieth of the duration.
     */
    @Override public void setKeyTimeIncrement(long time) { keyTimeIncrement = time; }
    @Override public void setPosition(long position) { this.position = position; invalidate(); }
    @Override public void setBufferedPosition(long bufferedPosition) { this.bufferedPosition = bufferedPosition; invalidate(); }
    @Override public void setDuration(long duration) { this.duration = duration; invalidate(); }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a duration there is nothing to scrub, so keys move focus as usual.
        if (isEnabled() && duration > 0) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                scrubTo((scrubbing ? scrubPosition : position) + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -keyTimeIncrement : keyTimeIncrement));
                removeCallbacks(stopKeyScrub); postDelayed(stopKeyScrub, 1000);
                return true;
            }
            if (scrubbing && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) { stopScrub(); return true; }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void scrubTo(long at) {
        at = Math.max(0, Math.min(duration, at));
        if (!scrubbing) { scrubbing = true; for (OnScrubListener l : listeners) l.onScrubStart(this, at); }
        scrubPosition = at;
        for (OnScrubListener l : listeners) l.onScrubMove(this, at);
        invalidate();
    }

    private void stopScrub() {
        removeCallbacks(stopKeyScrub); scrubbing = false;
        for (OnScrubListener l : listeners) l.onScrubStop(this, scrubPosition, false);
        invalidate();
    }

    private float left() { return getPaddingLeft() + radius; }
    private float right() { return getWidth() - getPaddingRight() - radius; }
    private float x(long time) { return left() + (right() - left()) * (duration > 0 ? Math.max(0, Math.min(duration, time)) / (float) duration : 0); }

    @Override protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f, half = radius / 3, shown = x(scrubbing ? scrubPosition : position);
        paint.setColor(unplayedColor); canvas.drawRect(left(), middle - half, right(), middle + half, paint);
        paint.setColor(bufferedColor); canvas.drawRect(left(), middle - half, x(bufferedPosition), middle + half, paint);
        paint.setColor(playedColor); canvas.drawRect(left(), middle - half, shown, middle + half, paint);
        paint.setColor(scrubberColor); canvas.drawCircle(shown, middle, radius, paint);
    }
}
