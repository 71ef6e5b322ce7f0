// Stand-in for AndroidX RecyclerView, which no registry here serves: our own code, written from what this app calls.
package androidx.recyclerview.widget;

import android.content.Context;

/** Stand-in for AndroidX RecyclerView's LinearLayoutManager: a one-span list; RecyclerView does the layout. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;

    public LinearLayoutManager(Context context) { this(context, RecyclerView.VERTICAL, false); }
    // The app never reverses a list, so reverseLayout is not used.
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) { vertical = orientation == RecyclerView.VERTICAL; }
    public int findFirstVisibleItemPosition() { return rv.visible(false); }
    public int findLastVisibleItemPosition() { return rv.visible(true); }
    /** Puts the row's start offset pixels after the list's padded start, at the next layout. */
    public void scrollToPositionWithOffset(int position, int offset) { rv.jump(position, offset); }
}
