// Stand-in for AndroidX RecyclerView, which no registry here serves: our own code, written from what this app calls.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.FocusFinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for AndroidX RecyclerView, written from what this app calls. There is no recycling
 * pool: every adapter position keeps its own holder as a child view, created and bound in the
 * measure pass after the adapter reports a change. Children are laid out in rows of spanCount
 * cells (a linear list is one span) and scrolling only moves them along the main axis.
 */
public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0, VERTICAL = 1, NO_POSITION = -1, SCROLL_STATE_IDLE = 0;
    private static final int SETTLING = 2, MINIMAL = Integer.MIN_VALUE;
    Adapter adapter; LayoutManager layout;
    final List<ViewHolder> holders = new ArrayList<>(); // by adapter position, null until created
    final List<OnScrollListener> scrollListeners = new ArrayList<>();
    final List<OnChildAttachStateChangeListener> attachListeners = new ArrayList<>();
    int[] starts = {0}; // main-axis start of each row from the content start, then the content length
    // pendingOffset MINIMAL: scroll just enough to show the pending position.
    int offset, pending = NO_POSITION, pendingOffset, refocus = NO_POSITION, first = NO_POSITION, last = NO_POSITION;
    boolean stale = true; // rows changed since the last layout, so starts does not match the children
    boolean searchingRows; // focusSearch is looking among the rows
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override public void onChanged() {
            int n = adapter.getItemCount();
            while (holders.size() > n) discard(holders.remove(holders.size() - 1));
            while (holders.size() < n) holders.add(null);
            for (ViewHolder h : holders) if (h != null) h.bound = false;
            changed();
        }
        @Override public void onItemRangeInserted(int start, int count) { holders.addAll(start, Collections.nCopies(count, null)); changed(); }
        @Override public void onItemRangeRemoved(int start, int count) { for (int i = 0; i < count; i++) discard(holders.remove(start)); changed(); }
        @Override void onItemRangeChanged(int start, int count) {
            for (int i = start; i < start + count; i++) if (holders.get(i) != null) holders.get(i).bound = false;
            changed();
        }
    };

    public RecyclerView(Context context) {
        super(context);
        // Like the real list: focusable itself only while no row can take focus.
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) { this.adapter.observers.remove(observer); for (ViewHolder h : holders) discard(h); }
        holders.clear(); this.adapter = adapter; offset = 0;
        adapter.observers.add(observer);
        holders.addAll(Collections.nCopies(adapter.getItemCount(), null));
        adapter.onAttachedToRecyclerView(this);
        changed();
    }
    public Adapter getAdapter() { return adapter; }
    public void setLayoutManager(LayoutManager layout) { this.layout = layout; layout.rv = this; changed(); }
    public LayoutManager getLayoutManager() { return layout; }
    // Changes show at once: there is no animation, and the size is measured from the rows anyway.
    public void setItemAnimator(ItemAnimator animator) {}
    public void setHasFixedSize(boolean hasFixedSize) {}
    // Scrolls here are applied at once, so none is ever in flight.
    public void stopScroll() {}
    public void scrollToPosition(int position) { jump(position, MINIMAL); }
    public void addOnScrollListener(OnScrollListener listener) { scrollListeners.add(listener); }
    public void addOnChildAttachStateChangeListener(OnChildAttachStateChangeListener listener) { attachListeners.add(listener); }
    public ViewHolder getChildViewHolder(View child) { return ((LayoutParams) child.getLayoutParams()).holder; }
    public int getChildAdapterPosition(View child) { ViewHolder h = getChildViewHolder(child); return h == null ? NO_POSITION : h.position; }
    public View findContainingItemView(View view) {
        ViewParent parent = view.getParent();
        while (parent != this && parent instanceof View) { view = (View) parent; parent = view.getParent(); }
        return parent == this ? view : null;
    }

    boolean vertical() { return layout == null || layout.vertical; }
    int spans() { return layout == null ? 1 : layout.spans; }
    // The scroll position is applied by the next layout, once the list has rows.
    void jump(int position, int offsetFromStart) { pending = position; pendingOffset = offsetFromStart; requestLayout(); }
    void changed() {
        for (int i = 0; i < holders.size(); i++) if (holders.get(i) != null) holders.get(i).position = i;
        stale = true; requestLayout();
        // A request made during a layout pass (say from a layout-change listener) ends with that pass, so ask again after it.
        if (isInLayout()) post(this::requestLayout);
    }
    void discard(ViewHolder h) {
        if (h == null) return;
        if (h.itemView.hasFocus()) {
            // The list holds focus itself while the focused row goes; layout hands it to the row now at that position.
            refocus = h.position;
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS); requestFocus(); setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        }
        removeView(h.itemView); h.position = NO_POSITION; adapter.onViewRecycled(h);
    }
    int viewport() { return vertical() ? getHeight() - getPaddingTop() - getPaddingBottom() : getWidth() - getPaddingLeft() - getPaddingRight(); }
    int clamp(int o) { return Math.max(0, Math.min(o, starts[starts.length - 1] - viewport())); }
    // The offset that shows position p fully, moving as little as possible from the current one.
    int shown(int p) { int row = p / spans(); return Math.min(starts[row], Math.max(offset, starts[row + 1] - viewport())); }
    boolean onScreen(View c) {
        boolean v = vertical();
        return (v ? c.getBottom() : c.getRight()) > (v ? getPaddingTop() : getPaddingLeft()) && (v ? c.getTop() : c.getLeft()) < (v ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight());
    }
    // First or last position whose row is at least partly inside the padded area, or NO_POSITION.
    int visible(boolean lastOne) {
        int found = NO_POSITION;
        for (int i = 0; i < getChildCount(); i++) if (onScreen(getChildAt(i))) { found = getChildAdapterPosition(getChildAt(i)); if (!lastOne) break; }
        return found;
    }
    void scrolled(int dx, int dy) { for (int i = 0; i < scrollListeners.size(); i++) scrollListeners.get(i).onScrolled(this, dx, dy); }
    void state(int state) { for (int i = 0; i < scrollListeners.size(); i++) scrollListeners.get(i).onScrollStateChanged(this, state); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        if (adapter != null && layout != null) for (int i = 0; i < holders.size(); i++) {
            ViewHolder h = holders.get(i);
            if (h == null) {
                holders.set(i, h = adapter.onCreateViewHolder(this, 0));
                h.position = i;
                ViewGroup.LayoutParams p = h.itemView.getLayoutParams();
                addViewInLayout(h.itemView, i, p == null ? generateDefaultLayoutParams() : p, true);
                ((LayoutParams) h.itemView.getLayoutParams()).holder = h;
            }
            if (!h.bound) { h.bound = true; adapter.onBindViewHolder(h, i); }
        }
        boolean v = vertical(); int spans = spans(), crossSpec = v ? widthSpec : heightSpec, mainSpec = v ? heightSpec : widthSpec;
        int crossPad = v ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int mainPad = v ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int cell = MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(crossSpec) - crossPad) / spans, MeasureSpec.getMode(crossSpec));
        int viewport = MeasureSpec.getSize(mainSpec) - mainPad, n = getChildCount(), cross = 0;
        starts = new int[(n + spans - 1) / spans + 1];
        for (int i = 0; i < n; i++) {
            View c = getChildAt(i); LayoutParams p = (LayoutParams) c.getLayoutParams();
            int crossMargins = v ? p.leftMargin + p.rightMargin : p.topMargin + p.bottomMargin, mainMargins = v ? p.topMargin + p.bottomMargin : p.leftMargin + p.rightMargin, size = v ? p.height : p.width;
            // Along the scroll axis a fixed size stays, match_parent fills the visible length and wrap_content is unbounded.
            int ms = size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                    : size == LayoutParams.MATCH_PARENT && MeasureSpec.getMode(mainSpec) != MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(Math.max(0, viewport - mainMargins), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int cs = getChildMeasureSpec(cell, crossMargins, v ? p.width : p.height);
            if (v) c.measure(cs, ms); else c.measure(ms, cs);
            int row = i / spans + 1;
            starts[row] = Math.max(starts[row], (v ? c.getMeasuredHeight() : c.getMeasuredWidth()) + mainMargins);
            cross = Math.max(cross, (v ? c.getMeasuredWidth() : c.getMeasuredHeight()) + crossMargins);
        }
        for (int row = 1; row < starts.length; row++) starts[row] += starts[row - 1];
        int content = starts[starts.length - 1] + mainPad, across = cross * spans + crossPad;
        setMeasuredDimension(resolveSize(v ? across : content, widthSpec), resolveSize(v ? content : across, heightSpec));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean v = vertical(); int n = getChildCount(), spans = spans();
        int cell = (v ? r - l - getPaddingLeft() - getPaddingRight() : b - t - getPaddingTop() - getPaddingBottom()) / spans;
        if (pending != NO_POSITION && n > 0) {
            int p = Math.min(pending, n - 1);
            offset = pendingOffset == MINIMAL ? shown(p) : starts[p / spans] - pendingOffset;
            pending = NO_POSITION;
        }
        offset = clamp(offset); stale = false;
        for (int i = 0; i < n; i++) {
            View c = getChildAt(i); LayoutParams p = (LayoutParams) c.getLayoutParams();
            int main = starts[i / spans] - offset + (v ? getPaddingTop() + p.topMargin : getPaddingLeft() + p.leftMargin);
            int across = i % spans * cell + (v ? getPaddingLeft() + p.leftMargin : getPaddingTop() + p.topMargin);
            int x = v ? across : main, y = v ? main : across;
            c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
        }
        if (refocus != NO_POSITION && isFocused() && n > 0) getChildAt(Math.min(refocus, n - 1)).requestFocus();
        refocus = NO_POSITION;
        // As in the real list, a layout that changes the visible range reports a scroll of 0, 0.
        int f = visible(false), e = visible(true);
        if (f != first || e != last) { first = f; last = e; scrolled(0, 0); }
    }

    /** Focus moving onto a row scrolls that row fully into view, so DPAD keys walk the whole list. */
    @Override public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        int p = getChildAdapterPosition(child);
        if (p == NO_POSITION) return;
        if (stale) { jump(p, MINIMAL); return; }
        int d = clamp(shown(p)) - offset;
        if (d == 0) return;
        boolean v = vertical();
        state(SETTLING);
        offset += d;
        for (int i = 0; i < getChildCount(); i++) if (v) getChildAt(i).offsetTopAndBottom(-d); else getChildAt(i).offsetLeftAndRight(-d);
        invalidate();
        first = visible(false); last = visible(true);
        scrolled(v ? 0 : d, v ? d : 0);
        state(SCROLL_STATE_IDLE);
    }
    /** As in the real list, a search from a row looks among the list's own rows first, those off screen included. */
    @Override public View focusSearch(View focused, int direction) {
        searchingRows = true;
        View next = FocusFinder.getInstance().findNextFocus(this, focused, direction);
        searchingRows = false;
        return next != null ? next : super.focusSearch(focused, direction);
    }
    /** Rows scrolled out of view still lie beside the views around the list, so other searches skip them. */
    @Override public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        int size = views.size();
        super.addFocusables(views, direction, focusableMode);
        if (!searchingRows) views.subList(size, views.size()).removeIf(v -> { View item = findContainingItemView(v); return item != null && !onScreen(item); });
    }
    /** Entering the list lands on the first row on screen, not on row 0 scrolled out of view. */
    @Override protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        int p = visible(false);
        return p != NO_POSITION && holders.get(p).itemView.requestFocus(direction, previouslyFocusedRect)
                || super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
    @Override public void onViewAdded(View child) { for (int i = 0; i < attachListeners.size(); i++) attachListeners.get(i).onChildViewAttachedToWindow(child); }
    @Override public void onViewRemoved(View child) { for (int i = 0; i < attachListeners.size(); i++) attachListeners.get(i).onChildViewDetachedFromWindow(child); }
    @Override protected LayoutParams generateDefaultLayoutParams() { return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); }
    @Override protected boolean checkLayoutParams(ViewGroup.LayoutParams p) { return p instanceof LayoutParams; }
    @Override protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        LayoutParams lp = new LayoutParams(p.width, p.height);
        if (p instanceof MarginLayoutParams m) lp.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
        return lp;
    }

    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder holder;
        public LayoutParams(int width, int height) { super(width, height); }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION; boolean bound;
        public ViewHolder(View itemView) { this.itemView = itemView; }
        public final int getBindingAdapterPosition() { return position; }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        public enum StateRestorationPolicy { PREVENT_WHEN_EMPTY }
        final List<AdapterDataObserver> observers = new ArrayList<>();
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
        public abstract void onBindViewHolder(VH holder, int position);
        public abstract int getItemCount();
        public long getItemId(int position) { return NO_POSITION; }
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {}
        public void onViewRecycled(VH holder) {}
        // Holders stay with their positions here, and a restored scroll position already waits
        // until the list has rows, so neither setting changes anything.
        public void setHasStableIds(boolean hasStableIds) {}
        public void setStateRestorationPolicy(StateRestorationPolicy strategy) {}
        public void registerAdapterDataObserver(AdapterDataObserver observer) { observers.add(observer); }
        public void notifyDataSetChanged() { for (AdapterDataObserver o : observers) o.onChanged(); }
        public void notifyItemChanged(int position) { notifyItemRangeChanged(position, 1, null); }
        public void notifyItemChanged(int position, Object payload) { notifyItemRangeChanged(position, 1, payload); }
        // A payload only names what changed; the row is bound again as a whole.
        public void notifyItemRangeChanged(int positionStart, int itemCount, Object payload) { for (AdapterDataObserver o : observers) o.onItemRangeChanged(positionStart, itemCount); }
        public void notifyItemRangeInserted(int positionStart, int itemCount) { for (AdapterDataObserver o : observers) o.onItemRangeInserted(positionStart, itemCount); }
        public void notifyItemRangeRemoved(int positionStart, int itemCount) { for (AdapterDataObserver o : observers) o.onItemRangeRemoved(positionStart, itemCount); }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {}
        public void onItemRangeInserted(int positionStart, int itemCount) {}
        public void onItemRangeRemoved(int positionStart, int itemCount) {}
        void onItemRangeChanged(int positionStart, int itemCount) {} // only the list itself listens for changes
    }

    /** The layout managers here are the linear and the grid one, so the base carries their geometry. */
    public abstract static class LayoutManager {
        RecyclerView rv; boolean vertical = true; int spans = 1;
        public View findViewByPosition(int position) {
            ViewHolder h = position < 0 || position >= rv.holders.size() ? null : rv.holders.get(position);
            return h == null ? null : h.itemView;
        }
        /** The first row on screen and how far its start lies from the padded start, as in the real list. */
        public Parcelable onSaveInstanceState() {
            int p = NO_POSITION, o = 0;
            if (rv.pending != NO_POSITION) { p = rv.pending; o = rv.pendingOffset == MINIMAL ? 0 : rv.pendingOffset; }
            else if ((p = rv.visible(false)) != NO_POSITION) {
                View c = findViewByPosition(p); LayoutParams lp = (LayoutParams) c.getLayoutParams();
                o = vertical ? c.getTop() - lp.topMargin - rv.getPaddingTop() : c.getLeft() - lp.leftMargin - rv.getPaddingLeft();
            }
            Bundle state = new Bundle();
            state.putInt("position", p); state.putInt("offset", o);
            return state;
        }
        public void onRestoreInstanceState(Parcelable state) {
            if (state instanceof Bundle b && b.getInt("position") != NO_POSITION) rv.jump(b.getInt("position"), b.getInt("offset"));
        }
    }

    public abstract static class ItemAnimator {}

    public interface OnChildAttachStateChangeListener {
        void onChildViewAttachedToWindow(View view);
        void onChildViewDetachedFromWindow(View view);
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {}
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}
    }
}
