// Stand-in for AndroidX RecyclerView, which no registry here serves: our own code, written from what this app calls.
package androidx.recyclerview.widget;

import android.content.Context;

/** Stand-in for AndroidX RecyclerView's GridLayoutManager: rows of spanCount equal cells, scrolling vertically. */
public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount) { super(context); spans = spanCount; }
    public int getSpanCount() { return spans; }
    public void setSpanCount(int spanCount) {
        if (spanCount == spans) return;
        spans = spanCount;
        rv.changed();
    }
}
