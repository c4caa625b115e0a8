/*
 * Row for one estate or address under a CommunityLabel section. It keeps the id and name, shows
 * the name in item_estate_address, and lets AdapterContext's search match it by name.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import java.util.List;

/**
 * An estate or address row under a letter (or other) section label; the search filter matches its
 * name.
 */
public class AddressItem extends BaseRecyclerAdapter<AddressItem.AddressViewHolder, CommunityLabel> implements FilterableItem {
    private int id;
    private String name;

    public AddressItem(CommunityLabel label, int id, String name) {
        super(label);
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean filter(String constraint) {
        // Case-insensitive substring match; for example, "park" matches "Green Park". A null name
        // or null constraint never matches.
        return name != null && constraint != null && name.toLowerCase().contains(constraint.toLowerCase());
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_estate_address;
    }

    @Override
    public AddressViewHolder createViewHolder(AdapterContext adapter, LayoutInflater inflater, ViewGroup parent) {
        // Inflated with attachToRoot false because the RecyclerView attaches the view itself.
        return new AddressViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
    }

    @Override
    public void onBindViewHolder(AdapterContext context, AddressViewHolder holder, int position, List payloads) {
        // Only the name is bound; the id is kept for callers and is not displayed.
        holder.nameView.setText(name);
    }

    /**
     * Finds the name view once, when the holder is created, so binding does not repeat the lookup.
     */
    static class AddressViewHolder extends BaseViewHolder {
        TextView nameView;

        AddressViewHolder(View view, AdapterContext adapter) {
            super(view, adapter);
            nameView = (TextView) view.findViewById(R.id.tvAddressName);
        }
    }
}
