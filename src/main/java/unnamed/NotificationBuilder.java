/*
 * Builds a high-priority, auto-cancelling notification for a message that opens the chat screen
 * for its friend or room. Room messages use the room name and id, and private ones use the sender
 * name and friend id, with the display text as the body.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.ChatActivity_;

public class NotificationBuilder {
    private NotificationBuilder(Context context) {
        // Keeps only the application context, so the builder does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    private Context context;

    public static NotificationBuilder create(Context context) {
        return new NotificationBuilder(context);
    }

    public Notification buildNotification(ChatMessage msg, Bitmap cacheImage) {
        boolean isChatRoom = !msg.getRoomId().isEmpty();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(isChatRoom ? msg.getRoomName() : msg.getSenderName());
        builder.setContentText(msg.getDisplayText());

        if (cacheImage != null) {
            builder.setLargeIcon(cacheImage);
        }

        Intent intent = new Intent(context, ChatActivity_.class);
        intent.putExtra("friend", isChatRoom ? msg.getRoomName() : msg.getSenderName());
        intent.putExtra("chat_room", isChatRoom);
        intent.putExtra("friend_id", isChatRoom ? msg.getRoomId() : msg.getFriendId());
        // The request code is the hash of the conversation id, so notifications for one
        // conversation share a PendingIntent whose extras FLAG_UPDATE_CURRENT refreshes, while
        // other conversations get their own.
        builder.setContentIntent(buildPendingIntent((isChatRoom ? msg.getRoomId() : msg.getFriendId()).hashCode(), intent));

        // Enables the default sound, vibration and lights.
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        Notification notification = builder.build();

        return notification;
    }

    private PendingIntent buildPendingIntent(int id, Intent intent) {
        TaskStackBuilder backStack = TaskStackBuilder.create(context);
        // Places the chat activity after its declared parent activities so back navigation leads
        // through them.
        backStack.addNextIntentWithParentStack(intent);
        Intent[] intents = backStack.getIntents();
        for (Intent i : intents) {
            // Each intent in the stack is rewritten as a launcher MAIN intent, and setFlags
            // replaces any earlier flags with NEW_TASK alone.
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return PendingIntent.getActivities(context, id, intents, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
