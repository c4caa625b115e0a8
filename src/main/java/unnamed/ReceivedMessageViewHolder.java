/*
 * Row holder for incoming messages that shows the avatar, the sender name and a body drawn by the
 * content factory. Clicks on the avatar and on the body container both report the bound message to
 * the click listener.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;

public class ReceivedMessageViewHolder extends ChatMessageViewHolder {
    private ChatMessage currentMessage;
    private TextView nameView;
    private NetworkImageView avatarView;

    public ReceivedMessageViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_receive, parent, false));
        avatarView = (NetworkImageView) itemView.findViewById(R.id.nivAvatar);
        nameView = (TextView) itemView.findViewById(R.id.tvName);
        // The placeholder avatar shows while loading and when the URL fails.
        avatarView.setDefaultImageResId(R.drawable.ic_personal_avatar);
        avatarView.setErrorImageResId(R.drawable.ic_personal_avatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // currentMessage is null until the first bind, so the listener may receive
                    // null.
                    clickListener.onClick(v, currentMessage);
                }
            }
        });
    }

    @Override
    protected ViewGroup getContentContainer() {
        // Called from setContentFactory, so the body click handler is attached once a factory is
        // set.
        ViewGroup container = (ViewGroup) itemView.findViewById(R.id.flContent);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v, currentMessage);
                }
            }
        });
        return container;
    }

    @Override
    public void bind(ChatMessage message) {
        this.currentMessage = message;
        // Loads through the shared Volley image loader, and a recycled row switches to the new URL
        // here.
        avatarView.setImageUrl(message.getAvatarUrl(), VolleyManager.getInstance(avatarView.getContext()).getImageLoader());
        nameView.setText(message.getSenderName());

        // With no factory set, only the avatar and name are updated.
        if (contentFactory != null) {
            contentFactory.bind(message);
        }
    }
}
