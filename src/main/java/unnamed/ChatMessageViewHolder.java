/*
 * Base row holder for the chat list: subclasses supply the layout and a body container, and a
 * MessageContentFactory fills that container. Clicks are forwarded to a ClickListener together
 * with the bound message.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class ChatMessageViewHolder extends RecyclerView.ViewHolder {
    protected MessageContentFactory contentFactory;

    public ChatMessageViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Clears the container and adds a fresh view from the factory; subclasses attach their body
     * click handler inside getContentContainer, which is called here.
     */
    public void setContentFactory(MessageContentFactory contentFactory) {
        this.contentFactory = contentFactory;
        ViewGroup container = getContentContainer();
        container.removeAllViews();
        container.addView(contentFactory.createView(container));
    }

    protected abstract ViewGroup getContentContainer();

    public abstract void bind(ChatMessage message);

    protected ClickListener clickListener;

    public static interface ClickListener {
        void onClick(View view, ChatMessage message);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
