/*
 * Places a PlayerView inside its own layer, a child of root, and positions that layer through the
 * width, height and margins of its FrameLayout params. The constructor registers for global
 * layout, so every layout pass re-runs updateBounds. setFullscreen snapshots the child order on
 * entering fullscreen and replays it on exit. dispose unregisters the listener and removes the
 * layer, after which updateBounds returns at once.
 */
package com.talvilor.maxplayultra;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

// Keeps the player layer over the anchor's padded area, or over the whole root
// in fullscreen; leaving fullscreen restores the root's previous child order.
final class PlayerViewport implements ViewTreeObserver.OnGlobalLayoutListener {
    final FrameLayout root;
    final FrameLayout anchor;
    final FrameLayout layer;
    private final Rect bounds = new Rect();
    /**
     * Root's children in drawing order, captured on entering fullscreen and replayed on exit.
     */
    private final List<View> previewOrder = new ArrayList<>();
    private final ViewTreeObserver observer;
    private boolean fullscreen;
    private boolean disposed;

    PlayerViewport(FrameLayout root, FrameLayout anchor, PlayerView player) {
        this.root = root;
        this.anchor = anchor;
        layer = new FrameLayout(root.getContext());
        layer.setTag("player-viewport");
        layer.addView(player, new FrameLayout.LayoutParams(-1, -1));

        int anchorIndex = root.indexOfChild(anchor);
        // The layer starts at 1×1 in the top-left corner, placed right after the anchor in child
        // order, or last if the anchor is not a child of root.
        root.addView(layer, anchorIndex < 0 ? root.getChildCount() : anchorIndex + 1,
            new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));
        observer = root.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(this);
        updateBounds();
    }

    void setFullscreen(boolean fullscreen) {
        if (fullscreen && !this.fullscreen) {
            previewOrder.clear();
            for (int i = 0; i < root.getChildCount(); i++) previewOrder.add(root.getChildAt(i));
            layer.bringToFront();
        } else if (!fullscreen && this.fullscreen) {
            // Bringing each saved child to the front in saved order rebuilds that order, and the
            // layer returns to its old slot. Saved children no longer in root are skipped, and
            // children added since the snapshot end up behind all saved ones.
            for (View child : previewOrder) if (child.getParent() == root) child.bringToFront();
            previewOrder.clear();
        }
        this.fullscreen = fullscreen;
        updateBounds();
    }

    @Override public void onGlobalLayout() {
        updateBounds();
    }

    private void updateBounds() {
        // Returns early until root has a real size (and, outside fullscreen, the anchor too), so
        // the layer keeps its last bounds instead of collapsing.
        if (disposed || root.getWidth() <= 0 || root.getHeight() <= 0) return;
        if (fullscreen) {
            bounds.set(0, 0, root.getWidth(), root.getHeight());
        } else {
            if (anchor.getWidth() <= 0 || anchor.getHeight() <= 0) return;
            bounds.set(anchor.getPaddingLeft(), anchor.getPaddingTop(), anchor.getWidth() - anchor.getPaddingRight(),
                    anchor.getHeight() - anchor.getPaddingBottom());
            // Converts the padded box from anchor coordinates to root coordinates. For example, an
            // anchor at (100,50) with padding 10 yields a left/top of (110,60).
            root.offsetDescendantRectToMyCoords(anchor, bounds);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layer.getLayoutParams();
        // The one-pixel minimum keeps the layer from shrinking to zero. The early return matters
        // because setLayoutParams requests a new layout, which fires onGlobalLayout again; without
        // the equality check this would loop.
        int width = Math.max(1, bounds.width()), height = Math.max(1, bounds.height());
        if (params.width == width && params.height == height && params.leftMargin == bounds.left &&
            params.topMargin == bounds.top) return;
        params.width = width;
        params.height = height;
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        layer.setLayoutParams(params);
    }

    void dispose() {
        disposed = true;
        // Removes the listener from the observer captured at construction if it is still alive.
        // Otherwise it removes it from root's current observer, because a ViewTreeObserver can go
        // dead and be replaced.
        if (observer.isAlive()) observer.removeOnGlobalLayoutListener(this);
        else if (root.getViewTreeObserver().isAlive()) root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        root.removeView(layer);
    }
}
