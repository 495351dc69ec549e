/*
 * STAND-IN for the Paging library's PagedListAdapter (android.arch.paging 1.x): a RecyclerView
 * adapter over the current PagedList. Reading an item asks the list to load around it, and pages
 * the list adds are shown as inserted rows.
 */
package android.arch.paging;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;

public abstract class PagedListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private PagedList<T> list;
    private final PagedList.Callback callback = new PagedList.Callback() {
        @Override
        public void onInserted(int position, int count) {
            notifyItemRangeInserted(position, count);
        }
    };

    protected PagedListAdapter(DiffUtil.ItemCallback<T> diffCallback) {
    }

    public void submitList(PagedList<T> pagedList) {
        if (list != null) {
            list.removeWeakCallback(callback);
        }
        list = pagedList;
        if (list != null) {
            list.addWeakCallback(null, callback);
        }
        notifyDataSetChanged();
    }

    protected T getItem(int position) {
        list.loadAround(position);
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }
}
