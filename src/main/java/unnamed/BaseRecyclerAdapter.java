/*
 * A list item that carries an optional section header item and hands binding to its subclass. The
 * adapter's bindViewHolder call reaches onBindViewHolder unchanged, with the same context, holder,
 * position and payloads.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * An {@link AdapterItem} that belongs to a section: H is the header item shown above the section.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder, H extends AdapterItem> extends AdapterItem<VH> {
    /**
     * Transient, so Gson neither reads nor writes the header when a subclass is parsed from server
     * JSON.
     */
    private transient H header;

    public BaseRecyclerAdapter(H header) {
        this.header = header;
    }

    @Override
    public H getHeader() {
        return header;
    }

    public void setHeader(H header) {
        this.header = header;
    }

    public abstract void onBindViewHolder(AdapterContext context, VH holder, int position, List payloads);

    @Override
    public void bindViewHolder(AdapterContext adapter, VH holder, int position, List payloads) {
        onBindViewHolder(adapter, holder, position, payloads);
    }
}
