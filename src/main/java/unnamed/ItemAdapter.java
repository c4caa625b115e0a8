/*
 * Shows chat messages from a list, with MessageViewHolderFactory turning each message into a view
 * type code and that code back into a holder. Each bind hands the holder the current click
 * listener and its message.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * 适配器
 */
public class ItemAdapter extends RecyclerView.Adapter<ChatMessageViewHolder> {

    private List<ChatMessage> items;
    private ChatMessageViewHolder.ClickListener listener;

    public ItemAdapter(List<ChatMessage> items) {
        this.items = items;
    }

    public ChatMessageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return MessageViewHolderFactory.createViewHolder(viewType, parent);
    }

    public void bindItem(ChatMessageViewHolder holder, int position) {
        // Set on every bind, so a listener passed to setListener reaches a holder the next time it
        // is bound.
        holder.setClickListener(listener);
        holder.bind(items.get(position));
    }

    @Override
    public ChatMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ChatMessageViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The code returned here is what onCreateViewHolder receives as viewType.
        return MessageViewHolderFactory.encodeType(items.get(position));
    }

    public void setListener(ChatMessageViewHolder.ClickListener listener) {
        this.listener = listener;
    }
}
