/*
 * Holds a caller's list of AdapterItems and rebuilds a flat list of rows from it on each refresh.
 * A row is included if the item is visible or matches the current filter, and headers are added
 * when display is on. Each row remembers its index in the backing list, so a click can be reported
 * by that index. Setters and insertItem only record changes unless autoRefresh is on; otherwise
 * build, applyChanges or refresh must be called before the RecyclerView shows them.
 */
package unnamed;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of {@link AdapterItem}s. The list passed in stays the backing
 * list: insertItem writes into it, and click positions are indexes into it. Rows shown are the
 * visible items plus the ones matching the filter, with their section headers when enabled.
 */
public class AdapterContext<T extends AdapterItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        /**
         * @param position index of the tapped item in the backing list
         */
        boolean onItemClick(int position);
    }

    public interface IndicatorListener {
        /**
         * VISIBLE while a search matches nothing, GONE otherwise.
         */
        void setIndicatorVisibility(int visibility);
    }

    /**
     * The caller's list is kept without copying, so outside edits show after the next refresh.
     */
    private List<T> items;
    private final List<AdapterItem> shownItems = new ArrayList<>();
    /** Backing-list index of each shown row; -1 for header rows. */
    private final List<Integer> shownPositions = new ArrayList<>();
    /**
     * A list, so several click listeners can be registered; all of them receive every click.
     */
    private final List<ItemClickListener> clickListeners = new ArrayList<>();
    /**
     * Only one is kept; a later IndicatorListener replaces the earlier one.
     */
    private IndicatorListener indicatorListener;
    private boolean displayHeaders;
    private boolean autoRefresh;
    private boolean fixedSize;
    private String filter;

    public AdapterContext(List<T> items) {
        this(items, null);
    }

    /**
     * rebuild runs without notifyDataSetChanged because no RecyclerView is observing the adapter
     * yet.
     */
    public AdapterContext(List<T> items, Object listener) {
        this.items = items != null ? items : new ArrayList<T>();
        addListener(listener);
        rebuild();
    }

    /**
     * One object may implement both interfaces and is then registered as both. A null listener, or
     * any other object, matches neither check and is ignored.
     */
    public AdapterContext<T> addListener(Object listener) {
        if (listener instanceof ItemClickListener) {
            clickListeners.add((ItemClickListener) listener);
        }
        if (listener instanceof IndicatorListener) {
            indicatorListener = (IndicatorListener) listener;
        }
        return this;
    }

    /**
     * Replaces every registered click listener with this one.
     */
    public AdapterContext<T> setItemClickListener(ItemClickListener listener) {
        clickListeners.clear();
        return addListener(listener);
    }

    /**
     * Only records the setting; the rows change at the next refresh.
     */
    public AdapterContext<T> setDisplayHeaders(boolean displayHeaders) {
        this.displayHeaders = displayHeaders;
        return this;
    }

    public AdapterContext<T> showAllHeaders() {
        displayHeaders = true;
        refresh();
        return this;
    }

    public AdapterContext<T> setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
        return this;
    }

    public AdapterContext<T> setFixedSize(boolean fixedSize) {
        this.fixedSize = fixedSize;
        return this;
    }

    public AdapterContext<T> build() {
        refresh();
        return this;
    }

    public void applyChanges() {
        refresh();
    }

    /**
     * Without autoRefresh, the new filter takes effect only after refresh, applyChanges or build.
     */
    public void setFilter(String filter) {
        this.filter = filter;
        if (autoRefresh) {
            refresh();
        }
    }

    /**
     * Replaces the backing list; every item in it is made visible again.
     */
    public void setItems(List<T> items) {
        // Items hidden under the previous list are made visible again, so only the filter state
        // carries over.
        this.items = items != null ? items : new ArrayList<T>();
        for (T item : this.items) {
            item.setVisible(true);
        }
        refresh();
    }

    public void insertItem(int position, T item) {
        // The position is clamped to the list bounds: -3 becomes 0, and 10 in a list of 4 becomes
        // 4 (appended).
        items.add(Math.max(0, Math.min(position, items.size())), item);
        if (autoRefresh) {
            refresh();
        }
    }

    /**
     * Every change ends in notifyDataSetChanged, so the RecyclerView rebinds all rows, not only
     * the ones that changed.
     */
    public void refresh() {
        rebuild();
        notifyDataSetChanged();
    }

    private boolean isShown(AdapterItem item) {
        if (item.isVisible()) {
            return true;
        }
        // A hidden item is shown only if a filter is set and the item is a FilterableItem whose
        // filter accepts it.
        return !TextUtils.isEmpty(filter) && item instanceof FilterableItem && ((FilterableItem) item).filter(filter);
    }

    private void rebuild() {
        shownItems.clear();
        shownPositions.clear();
        boolean filtering = !TextUtils.isEmpty(filter);
        boolean matched = false;
        AdapterItem lastHeader = null;
        // Example with displayHeaders on: A(h1), B(h1), C(h2) give rows h1, A, B, h2, C with
        // positions -1, 0, 1, -1, 2.
        for (int i = 0, size = items.size(); i < size; i++) {
            AdapterItem item = items.get(i);
            // Null items are skipped, so positions in shownPositions can have gaps.
            if (item == null || !isShown(item)) {
                continue;
            }
            if (filtering && item instanceof FilterableItem) {
                // Any shown FilterableItem counts, including a visible one the filter did not
                // test.
                matched = true;
            }
            AdapterItem header = item.getHeader();
            // A header is added only when it differs by identity from the last shown item's
            // header; the same header separated by other items appears again.
            if (displayHeaders && header != null && header != lastHeader) {
                shownItems.add(header);
                shownPositions.add(-1);
            }
            // Updated even while headers are off, so grouping is correct as soon as displayHeaders
            // is turned on.
            lastHeader = header;
            shownItems.add(item);
            shownPositions.add(i);
        }
        if (indicatorListener != null) {
            // VISIBLE only while a filter is set and no shown row is a FilterableItem.
            indicatorListener.setIndicatorVisibility(filtering && !matched ? View.VISIBLE : View.GONE);
        }
    }

    void performItemClick(int adapterPosition) {
        // Positions out of range, such as a stale adapter position, are ignored.
        if (adapterPosition < 0 || adapterPosition >= shownPositions.size()) {
            return;
        }
        int position = shownPositions.get(adapterPosition);
        // Header rows carry -1 and are not reported as clicks.
        if (position < 0) {
            return;
        }
        // Iterates over a copy, so a listener can add or remove listeners during dispatch without
        // a ConcurrentModificationException.
        for (ItemClickListener listener : new ArrayList<>(clickListeners)) {
            listener.onItemClick(position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Adds a vertical LinearLayoutManager only if the RecyclerView has none.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }
        // Read only when the adapter is attached, so setFixedSize has no effect after that.
        if (fixedSize) {
            recyclerView.setHasFixedSize(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id is the view type, so items that share a layout id share recycled holders.
        return shownItems.get(position).getLayoutId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The first shown item with this layout id creates the holder, so items that share a
        // layout id must create compatible holders.
        for (AdapterItem item : shownItems) {
            if (item.getLayoutId() == viewType) {
                return item.createViewHolder(this, inflater, parent);
            }
        }
        // Cannot happen while getItemViewType and this search read the same shownItems.
        throw new IllegalStateException("No item for view type " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Passes an empty payload list, so bindViewHolder never receives null.
        onBindViewHolder(holder, position, new ArrayList<Object>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        shownItems.get(position).bindViewHolder(this, holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return shownItems.size();
    }
}
