/*
 * A header row that inflates its own layout and shows a fixed label string; it ignores position
 * and payloads when binding.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import java.util.List;

/**
 * Section header of an {@link AdapterContext} list: a single line of text.
 */
public class CommunityLabel extends AdapterItem<CommunityLabel.LabelViewHolder> {
    private String label;

    public CommunityLabel(String label) {
        this.label = label;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_community_label;
    }

    @Override
    public LabelViewHolder createViewHolder(AdapterContext adapter, LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row to parent itself.
        return new LabelViewHolder(inflater.inflate(getLayoutId(), parent, false));
    }

    @Override
    public void bindViewHolder(AdapterContext adapter, LabelViewHolder holder, int position, List payloads) {
        holder.labelView.setText(label);
    }

    /**
     * A plain ViewHolder, unlike BaseViewHolder, so taps on a label are not reported to the
     * adapter context.
     */
    static class LabelViewHolder extends RecyclerView.ViewHolder {
        TextView labelView;

        LabelViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder and reused on every bind.
            labelView = (TextView) itemView.findViewById(R.id.tvLabel);
        }
    }
}
