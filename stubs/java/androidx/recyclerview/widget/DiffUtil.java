// Stand-in for AndroidX RecyclerView, which no registry here serves: our own code, written from what this app calls.
package androidx.recyclerview.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidX RecyclerView's DiffUtil: a longest-common-subsequence diff of the two
 * lists (after their common head and tail are cut off), reported as ranges of removals,
 * insertions and content changes. A moved item is reported as a removal plus an insertion.
 */
public final class DiffUtil {
    static final int INSERT = 0, REMOVE = 1, CHANGE = 2;

    public abstract static class Callback {
        public abstract int getOldListSize();
        public abstract int getNewListSize();
        public abstract boolean areItemsTheSame(int oldItemPosition, int newItemPosition);
        public abstract boolean areContentsTheSame(int oldItemPosition, int newItemPosition);
    }

    public abstract static class ItemCallback<T> {
        public abstract boolean areItemsTheSame(T oldItem, T newItem);
        public abstract boolean areContentsTheSame(T oldItem, T newItem);
    }

    public static DiffResult calculateDiff(Callback cb) { return calculateDiff(cb, true); }

    public static DiffResult calculateDiff(Callback cb, boolean detectMoves) {
        int n = cb.getOldListSize(), m = cb.getNewListSize(), s = 0, e = 0;
        while (s < n && s < m && cb.areItemsTheSame(s, s)) s++;
        while (e < n - s && e < m - s && cb.areItemsTheSame(n - 1 - e, m - 1 - e)) e++;
        int a = n - s - e, b = m - s - e;
        int[][] common = new int[a + 1][b + 1]; // [i][j]: items shared by the first i old and first j new of the middle
        for (int i = 1; i <= a; i++) for (int j = 1; j <= b; j++)
            common[i][j] = cb.areItemsTheSame(s + i - 1, s + j - 1) ? common[i - 1][j - 1] + 1 : Math.max(common[i - 1][j], common[i][j - 1]);
        // Walked from the end, so each step's position is still right in the partly updated list.
        DiffResult r = new DiffResult();
        for (int k = 0; k < e; k++) r.same(cb, n - 1 - k, m - 1 - k);
        for (int i = a, j = b; i > 0 || j > 0; ) {
            if (i > 0 && j > 0 && cb.areItemsTheSame(s + i - 1, s + j - 1)) r.same(cb, s + --i, s + --j);
            else if (j > 0 && (i == 0 || common[i][j - 1] >= common[i - 1][j])) { r.add(INSERT, s + i); j--; }
            else r.add(REMOVE, s + --i);
        }
        for (int k = s - 1; k >= 0; k--) r.same(cb, k, k);
        return r;
    }

    public static final class DiffResult {
        final List<int[]> ops = new ArrayList<>(); // {kind, position, count}

        void same(Callback cb, int oldPosition, int newPosition) { if (!cb.areContentsTheSame(oldPosition, newPosition)) add(CHANGE, oldPosition); }
        // Joins a step to the previous range when they touch: going backwards, a removal or
        // change lands just before it, an insertion at the same place.
        void add(int kind, int position) {
            int[] last = ops.isEmpty() ? null : ops.get(ops.size() - 1);
            if (last != null && last[0] == kind && last[1] == (kind == INSERT ? position : position + 1)) { last[1] = position; last[2]++; }
            else ops.add(new int[]{kind, position, 1});
        }

        public void dispatchUpdatesTo(RecyclerView.Adapter adapter) {
            for (int[] op : ops) {
                if (op[0] == INSERT) adapter.notifyItemRangeInserted(op[1], op[2]);
                else if (op[0] == REMOVE) adapter.notifyItemRangeRemoved(op[1], op[2]);
                else adapter.notifyItemRangeChanged(op[1], op[2], null);
            }
        }
    }
}
