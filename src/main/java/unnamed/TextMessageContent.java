/*
 * Renders a text message as a single TextView with tappable web links and a long-press copy menu.
 * It is styled white on the sent background, or in the app text color on the received one. Each
 * instance serves one holder, since bind fills the view that createView last made.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

public class TextMessageContent implements MessageContentFactory {
    private TextView textView;

    @Override
    public View createView(ViewGroup parent) {
        Context context = parent.getContext();
        textView = new TextView(context);
        // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled again.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.chat_message_text_view_text_size));
        // LinkMovementMethod makes the web links found by the autolink mask respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setAutoLinkMask(Linkify.WEB_URLS);
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                final Context viewContext = v.getContext();
                PopupMenu popup = new PopupMenu(viewContext, v);
                popup.inflate(R.menu.popup_menu_chat_message);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.actionCopy:
                                ClipboardManager manager = (ClipboardManager) viewContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                // Copies the view's displayed text with a null clip label.
                                manager.setPrimaryClip(ClipData.newPlainText(null, ((TextView) v).getText()));
                                break;
                        }
                        // Returning false leaves the menu click unconsumed.
                        return false;
                    }
                });
                popup.show();
                // Returning false does not consume the long press.
                return false;
            }
        });
        return textView;
    }

    @Override
    public void bind(ChatMessage message) {
        // Only SEND messages get the sent styling; RECEIVE and TIME both use the received look.
        if (message.getType() == ChatMessage.MessageType.SEND) {
            textView.setTextColor(0xFFFFFFFF);
            textView.setLinkTextColor(0xFFFFFFFF);
            textView.setBackgroundResource(R.drawable.bg_sent_message);
            textView.setText(message.getContent());
        } else {
            textView.setBackgroundResource(R.drawable.bg_received_message);
            Context context = textView.getContext();
            textView.setTextColor(ContextCompat.getColor(context, R.color.app_text));
            textView.setLinkTextColor(ContextCompat.getColor(context, R.color.app_text));
            textView.setText(message.getContent());
        }
        // Asks for a new layout pass after the background and text have changed.
        textView.requestLayout();
    }
}
