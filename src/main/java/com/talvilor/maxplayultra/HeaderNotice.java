package com.talvilor.maxplayultra;

import android.text.TextUtils;
import android.view.Gravity;

/**
 * Header ticker for the panel's home_notice: one line that scrolls as a marquee while running.
 * An empty message hides it.
 */
final class HeaderNotice extends Viewport.Text {
    HeaderNotice(MainActivity activity) {
        super(activity);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(0xFFFFD765);
        setTextSize(14);
        setVisibility(GONE);
    }

    void setMessage(String message) {
        setText(message);
        setVisibility(message.isEmpty() ? GONE : VISIBLE);
    }

    // The platform marquee only moves on a selected (or focused) TextView.
    void setRunning(boolean running) {
        setSelected(running);
    }
}
