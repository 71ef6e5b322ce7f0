// Stand-in for AndroidX RecyclerView, which no registry here serves: our own code, written from what this app calls.
package androidx.recyclerview.widget;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for AndroidX RecyclerView's ListAdapter: keeps the submitted list and updates the rows
 * by a DiffUtil diff with the item callback. The diff runs at once on the calling thread (the
 * app's lists are small), so the list is applied and the commit callback has run when
 * submitList returns.
 */
public abstract class ListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    final DiffUtil.ItemCallback<T> diff;
    List<T> current = Collections.emptyList();

    protected ListAdapter(DiffUtil.ItemCallback<T> diffCallback) { diff = diffCallback; }
    public List<T> getCurrentList() { return current; }
    protected T getItem(int position) { return current.get(position); }
    @Override public int getItemCount() { return current.size(); }
    public void submitList(List<T> list) { submitList(list, null); }
    public void submitList(List<T> list, Runnable commitCallback) {
        List<T> old = current, next = list;
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return old.size(); }
            @Override public int getNewListSize() { return next.size(); }
            @Override public boolean areItemsTheSame(int x, int y) { return diff.areItemsTheSame(old.get(x), next.get(y)); }
            @Override public boolean areContentsTheSame(int x, int y) { return diff.areContentsTheSame(old.get(x), next.get(y)); }
        });
        current = next;
        result.dispatchUpdatesTo(this);
        if (commitCallback != null) commitCallback.run();
    }
}
