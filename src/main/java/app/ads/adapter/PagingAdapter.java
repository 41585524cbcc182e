/*
 * Base RecyclerView adapter that keeps its own copy of the items and can add extra rows and a
 * trailing loading row; subclasses create the holders and choose the view types. The count is
 * items plus getExtraCount(), plus one loading row when hasMore is set and at least a page of
 * items is present. Each holder records the adapter and position at bind time, and its default
 * click handler reports clicks to the adapter's itemClickListener.
 */
package app.ads.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public abstract class PagingAdapter<T> extends RecyclerView.Adapter<PagingAdapter.ViewHolder> {

    public List<T> items = new ArrayList<>();
    /**
     * Set by the caller; with a full page it adds the loading row.
     */
    public boolean hasMore;

    public ItemClickListener itemClickListener;

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {

        public PagingAdapter adapter;
        public int position;

        public abstract void onBindItem(int position);

        public ViewHolder(View itemView) {
            super(itemView);
            // The default click handler is installed only when the view has none, and it reports
            // the position recorded at the last bind.
            if (!itemView.hasOnClickListeners()) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (adapter != null && adapter.itemClickListener != null) {
                            adapter.itemClickListener.onItemClick(adapter, position);
                        }
                    }
                });
            }
        }

        public final void bind(PagingAdapter adapter, int position) {
            // Adapter and position are stored before onBindItem, so the subclass can read them
            // there.
            this.adapter = adapter;
            this.position = position;
            onBindItem(position);
        }
    }

    public abstract ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    public int getViewType(int position) {
        return 0;
    }


    public int getPageSize() {
        return 1;
    }

    public int getExtraCount() {
        return 0;
    }

    @Override
    public final int getItemCount() {
        // Example: page size 20, 20 items, 2 extra rows and hasMore give 23 rows, and position 22
        // becomes the loading row; with 5 items the count is 7 and there is no loading row.
        if (hasMore && items.size() >= getPageSize()) {
            return items.size() + getExtraCount() + 1;
        }
        return items.size() + getExtraCount();
    }

    @Override
    public final int getItemViewType(int position) {
        if (hasMore && items.size() >= getPageSize() && position == getItemCount() - 1) {
            // view type of the trailing loading row
            return 10000;
        }

        return getViewType(position);
    }

    @Override
    public final void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(this, position);
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public List<T> setItems(List<T> items) {
        return setItems(items, true);
    }

    public List<T> setItems(List<T> items, boolean notify) {
        // A null list becomes empty; otherwise the list is copied, so later changes to the
        // caller's list do not affect the adapter. The returned list is the internal copy, and
        // changes to it bypass notification.
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = new ArrayList<>(items);
        }
        if (notify) {
            notifyDataSetChanged();
        }
        return this.items;
    }

    public interface ItemClickListener {
        void onItemClick(PagingAdapter adapter, int position);
    }
}
