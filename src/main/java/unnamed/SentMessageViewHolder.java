/*
 * Row holder for outgoing messages that shows the avatar, a spinner while sending and a failure
 * icon, with the body drawn by the content factory. Taps on the failure icon or on the body report
 * the bound message to the click listener.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;

public class SentMessageViewHolder extends ChatMessageViewHolder {
    private NetworkImageView avatarView;
    private ProgressBar progressBar;
    private ImageView failedIcon;
    private ChatMessage currentMessage;

    public SentMessageViewHolder(ViewGroup container) {
        super(LayoutInflater.from(container.getContext()).inflate(R.layout.item_chat_send, container, false));
        avatarView = (NetworkImageView) itemView.findViewById(R.id.nivAvatar);
        progressBar = (ProgressBar) itemView.findViewById(R.id.pbSend);
        failedIcon = (ImageView) itemView.findViewById(R.id.ivSendFailed);
        failedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the body click, this skips when nothing is bound yet, so the failure icon
                // never passes null.
                if (clickListener != null && currentMessage != null) {
                    clickListener.onClick(v, currentMessage);
                }
            }
        });
        avatarView.setDefaultImageResId(R.drawable.ic_personal_avatar);
        avatarView.setErrorImageResId(R.drawable.ic_personal_avatar);
    }

    @Override
    protected ViewGroup getContentContainer() {
        // Called from setContentFactory; the body click passes currentMessage, which is null
        // before the first bind.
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
        currentMessage = message;
        // Uses the avatar URL stored on the message itself.
        avatarView.setImageUrl(message.getAvatarUrl(), VolleyManager.getInstance(avatarView.getContext()).getImageLoader());

        // Only SENDING shows the spinner and only SEND_FAILED shows the icon; every other status
        // hides both with INVISIBLE, which keeps their space in the layout.
        progressBar.setVisibility(message.getStatus() == ChatMessage.MessageStatus.SENDING ? View.VISIBLE : View.INVISIBLE);
        failedIcon.setVisibility(message.getStatus() == ChatMessage.MessageStatus.SEND_FAILED ? View.VISIBLE : View.INVISIBLE);
        if (contentFactory != null) {
            contentFactory.bind(message);
        }
    }
}
