package com.talvilor.maxplayultra;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The category rail of the VOD screens: a RecyclerView that can put focus on a chip by adapter
 * position.
 */
final class CategoryRail extends RecyclerView {
    CategoryRail(MainActivity activity) {
        super(activity);
    }

    /**
     * A chip that is not laid out yet (after an adapter swap, or off screen) is scrolled to and
     * focused on a post, which runs after the layout that scroll asks for.
     */
    void focusPosition(int position) {
        View chip = getLayoutManager().findViewByPosition(position);
        if (chip != null) { chip.requestFocus(); return; }
        scrollToPosition(position);
        post(() -> {
            View later = getLayoutManager().findViewByPosition(position);
            if (later != null) later.requestFocus();
        });
    }
}
