/*
 * A row holder that makes its whole item view clickable and passes each tap to the adapter context
 * as a position.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A view holder whose row reports taps to its {@link AdapterContext}'s item click listener.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected final AdapterContext adapter;

    public BaseViewHolder(View view, AdapterContext adapter) {
        super(view);
        this.adapter = adapter;
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (adapter != null) {
            // May pass RecyclerView.NO_POSITION (-1) when the row is no longer bound to an adapter
            // position.
            adapter.performItemClick(getAdapterPosition());
        }
    }
}
