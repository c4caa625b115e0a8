/*
 * Builds a message body view once, then binds each message into it.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public interface MessageContentFactory {
    View createView(ViewGroup parent);
    void bind(ChatMessage message);
}
