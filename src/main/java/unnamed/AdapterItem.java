/*
 * Base type for rows in AdapterContext. Its visible flag and getHeader decide whether and under
 * which header it is shown, and it creates and binds its own ViewHolder.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

/**
 * One row of an {@link AdapterContext}: it names its layout, makes its own view holder and binds it.
 * An item that is not visible is left out of the list unless it matches the adapter's filter.
 */
public abstract class AdapterItem<VH extends RecyclerView.ViewHolder> {
    /**
     * Transient, so it is left out of Java and Gson serialization; an item read from JSON or a
     * stream starts visible.
     */
    private transient boolean visible = true;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The section header shown above this item when the adapter displays headers; null for none.
     */
    public AdapterItem getHeader() {
        // Compared by identity in AdapterContext, so items that share a section must return the
        // same header object.
        return null;
    }

    public abstract int getLayoutId();

    public abstract VH createViewHolder(AdapterContext adapter, LayoutInflater inflater, ViewGroup parent);

    public abstract void bindViewHolder(AdapterContext adapter, VH holder, int position, List payloads);
}
