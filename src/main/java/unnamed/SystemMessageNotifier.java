/*
 * Turns a pushed system message into side effects, a chat message object and an Android
 * notification, and later acts when such a message is opened. sendNotification reads the msg type,
 * runs per-type work such as broadcasts or preference writes, and collects an extra JSON object.
 * For shown types it then builds a notification whose tap sends a broadcast carrying the message
 * id, type and extra. openMessageScreen maps that type and extra back to a screen.
 * cancelNotification rebuilds the tag and id sendNotification used, so the matching notification
 * is removed.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.ExpertAppliedReceiver;
import com.velnotix.neighborhood.broadcast.NewTopicReceiver;
import com.velnotix.neighborhood.broadcast.SystemMessageNotificationBroadcastReceiver;
import com.velnotix.neighborhood.broadcast.UnreadQuantityReceiver;
import com.velnotix.neighborhood.ui.activity.AccountDetailActivity_;
import com.velnotix.neighborhood.ui.activity.BrowserActivity;
import com.velnotix.neighborhood.ui.activity.CollectionActivity;
import com.velnotix.neighborhood.ui.activity.ExpertApplyActivity_;
import com.velnotix.neighborhood.ui.activity.HeartStoreActivity_;
import com.velnotix.neighborhood.ui.activity.MainActivity_;
import com.velnotix.neighborhood.ui.activity.SystemMessageActivity_;
import com.velnotix.neighborhood.ui.activity.TopicDetailActivity_;

import java.util.Locale;

public class SystemMessageNotifier {
    /**
     * data must hold a msg object with an integer type, and shown messages also need an _id
     * string. timestamp and interceptor are handed to the message.
     */
    public static void sendNotification(Context context, JsonObject data, long timestamp,
                                        ChatMessage.MessageInterceptor interceptor) {
        boolean shouldNotify = true;
        JsonObject msgData = data.get("msg").getAsJsonObject();
        int type = msgData.get("type").getAsInt();
        String content = "";
        String title = null;
        String displayText = null;
        // true keys the notification on the message id, one per message. Types that set it false
        // take the tag and id from extra, so a later message of the same kind replaces the earlier
        // notification.
        boolean useMessageId = true;
        JsonObject extra = null;
        ReceivedChatMessage message = null;
        // text is optional, and when it is absent or JSON null the content stays empty.
        if (msgData.has("text") && !msgData.get("text").isJsonNull()) {
            content = msgData.get("text").getAsString();
        }
        switch (type) {
            // Type 1 only refreshes personal data and is still notified.
            case 1:
                PersonalDataManager.getInstance().fetchPersonalData(context);
                break;
            // Type 2 only broadcasts the parcel update and shows nothing.
            case 2:
                Intent intent = new Intent("com.velnotix.neighborhood.ACTION_PARCEL_UPDATE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                shouldNotify = false;
                break;
            // Types 3 and 4 share the fixed tag "collection77777" and its hashCode as id, so each
            // new one replaces the previous collection notification.
            case 3:
            case 4:
                Intent i = new Intent("com.velnotix.neighborhood.ACTION_PARCEL_UPDATE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                message = new CollectionChatMessage(context, data.get("_id").getAsString(), ChatMessage.MessageStatus.UNREAD);
                extra = new JsonObject();
                extra.addProperty("notification_id", "collection77777".hashCode());
                extra.addProperty("notification_tag", "collection77777");
                useMessageId = false;
                break;
            case 5:
                new UserPrefs(context).accountLevelUpgraded().put(true);
                PersonalDataManager.getInstance().fetchPersonalData(context);
                break;
            case 6:
            // These types need no side effect and no extra, and are notified with the default
            // title and text.
            case 10:
            case 18:
            case 22:
                break;
            case 8:
                // Type 8 tells local listeners that a neighbor's home changed, with from_userid
                // sent as a string. It is still notified.
                Intent offlineIntent = new Intent("com.velnotix.neighborhood.ACTION_NEIGHBOR_HOME_CHANGED");
                offlineIntent.putExtra("neighbor_id", msgData.get("from_userid").getAsString());
                offlineIntent.putExtra("home_mark", true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(offlineIntent);
                break;
            case 11:
                extra = new JsonObject();
                String eventTitle = msgData.get("title").getAsString();
                String subtitle = msgData.get("subtitle").getAsString();
                String url = msgData.get("url").getAsString();
                title = eventTitle;
                displayText = subtitle;
                // For example, title "Fair" and subtitle "Sat" give the content "Fair - Sat",
                // while the notification shows "Fair" as its title and "Sat" as its text.
                content = String.format(Locale.US, "%s - %s", eventTitle, subtitle);
                extra.addProperty("title", eventTitle);
                extra.addProperty("subtitle", subtitle);
                extra.addProperty("url", url);
                break;
            case 13:
                extra = new JsonObject();
                extra.add("activity_id", msgData.get("activity_id"));
                break;
            case 15:
                extra = new JsonObject();
                // The topic_id element is stored both as topic_id and as notification_id, so all
                // messages about one topic share one notification. It must be numeric for the
                // later getAsInt.
                JsonElement topicIdElement = msgData.get("topic_id");
                extra.add("community_topic_type_id", msgData.get("community_topic_type_id"));
                extra.add("topic_id", topicIdElement);
                extra.add("notification_tag", msgData.get("topic_name"));
                extra.add("notification_id", topicIdElement);
                useMessageId = false;
                break;
            case 17:
                extra = new JsonObject();
                // This is the same as type 15, except topic_id is converted to int here, so a
                // non-numeric value fails at this point.
                int topicId = msgData.get("topic_id").getAsInt();
                extra.add("community_topic_type_id", msgData.get("community_topic_type_id"));
                extra.addProperty("topic_id", topicId);
                extra.addProperty("notification_id", topicId);
                extra.add("notification_tag", msgData.get("topic_name"));
                useMessageId = false;
                break;
            case 23:
            case 24:
            case 32:
                extra = new JsonObject();
                extra.add("topic_type", msgData.get("topic_type"));
                extra.add("topic_id", msgData.get("topic_id"));
                break;
            case 27:
                extra = new JsonObject();
                extra.add("user_id", msgData.get("user_id"));
                break;
            case 28:
            case 29:
                extra = new JsonObject();
                extra.add("community_topic_type_id", msgData.get("community_topic_type_id"));
                extra.add("topic_id", msgData.get("topic_id"));
                break;
            case 25: // expert applied successfully
                new UserPrefs(context).expert().put(3);
                ExpertAppliedReceiver.sendExpertAppliedSuccess(context);
                // The title and text come from resources, so the msg text only becomes the message
                // content.
                title = context.getString(R.string.system_message_expert_applied_success_notification_title);
                displayText = context.getString(R.string.system_message_expert_applied_success_notification_content);
                break;
            case 26: // expert applied failed
                new UserPrefs(context).expert().put(2);
                // Type 26 sets only a title, and the text falls back to the message's display
                // text.
                title = context.getString(R.string.system_message_expert_applied_failed_notification_title);
                break;
            case 30:
            case 31:
                // topic_type is read as an int for the new-topic broadcast and kept in extra as
                // the raw element.
                JsonElement topicType = msgData.get("topic_type");
                NewTopicReceiver.sendNewTopic(context, topicType.getAsInt());
                extra = new JsonObject();
                extra.add("activity_id", msgData.get("activity_id"));
                extra.add("topic_type", topicType);
                break;
            case 14:
                if (msgData.get("focus").getAsBoolean()) {
                    extra = new JsonObject();
                    // Unlike the other cases, activity_id and topic_type are converted to int
                    // before they are stored.
                    extra.addProperty("activity_id", msgData.get("activity_id").getAsInt());
                    extra.addProperty("topic_type", msgData.get("topic_type").getAsInt());
                    break;
                }
                // without focus the message is not shown
            default:
                // Unknown types get no side effect and no notification.
                shouldNotify = false;
                break;
        }
        if (shouldNotify) {
            // Only types 3 and 4 create the message inside the switch. Every other shown type gets
            // a SystemChatMessage carrying the extra, when there is one, and the type.
            if (message == null) {
                message = new SystemChatMessage(context, data.get("_id").getAsString(), ChatMessage.MessageStatus.UNREAD);
                if (extra != null) ((SystemChatMessage) message).setExtra(extra);
                ((SystemChatMessage) message).setSystemMessageType(type);
            }
            message.setSender(new TextMessageSender());
            message.setContent(content);
            message.setTimestamp(timestamp);
            if (interceptor != null) {
                message.setInterceptor(interceptor);
            }
            // Only when intercept() returns false is the unread count for the message's friend id
            // raised by 1. The notification is built either way.
            if (!message.intercept()) {
                UnreadQuantityReceiver.sendUnreadQuantityChanged(context, message.getFriendId(), true, 1);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // A title or text set in the switch wins, and otherwise the message supplies its
            // sender name and display text.
            builder.setContentTitle(title == null ? message.getSenderName() : title);
            builder.setContentText(displayText == null ? message.getDisplayText() : displayText);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            // Every type that reaches this point has a nonzero drawable in getNotificationIcon.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getNotificationIcon(type)));
            builder.setAutoCancel(true);
            // A tap goes to a broadcast receiver rather than straight to a screen. The extra
            // travels as a JSON string only when it exists.
            Intent notificationIntent = new Intent(context, SystemMessageNotificationBroadcastReceiver.class);
            notificationIntent.putExtra("message_id", message.getMessageId());
            notificationIntent.putExtra("notification_type", type);
            if (extra != null) {
                notificationIntent.putExtra("notification_content", extra.toString());
            }
            // The message id's hash is the request code, so each message has its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the same id is posted
            // again.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    message.getMessageId().hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            String tag = null;
            int id = 0;
            // Each type that sets useMessageId false also builds extra, so extra is non-null here.
            // For example, type 17 with topic_id 42 posts id 42 under the topic name as tag.
            if (useMessageId) {
                tag = message.getMessageId();
                id = tag.hashCode();
            } else {
                if (extra.has("notification_tag")) {
                    tag = extra.get("notification_tag").getAsString();
                }
                if (extra.has("notification_id")) {
                    id = extra.get("notification_id").getAsInt();
                }
            }
            // An empty tag uses the id-only notify. cancelNotification makes the same choice, so
            // the two must stay in step.
            if (!TextUtils.isEmpty(tag)) {
                NotificationManagerCompat.from(context).notify(tag, id, builder.build());
            } else {
                NotificationManagerCompat.from(context).notify(id, builder.build());
            }
        }
    }

    /**
     * Maps a type to a large-icon drawable: system, express or community. It returns 0 for
     * unlisted types such as 2, which is never notified.
     */
    public static int getNotificationIcon(int type) {
        switch (type) {
            case 1:
            case 5:
            case 6:
            case 8:
            case 11:
            case 18:
            case 22:
            case 25: // expert applied successfully
            case 26: // expert applied failed
                return R.drawable.ic_system_message_notification;
            case 3:
            case 4:
            case 10:
                return R.drawable.ic_system_message_express;
            case 13:
            case 14:
            case 15:
            case 17:
            case 23:
            case 24:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                return R.drawable.ic_system_message_community;
            default:
                return 0;
        }
    }

    /**
     * With markAsRead true, the message is marked read in the background. With asConsumed false,
     * the notification is cancelled and the single screen is started. With asConsumed true, the
     * notification is left alone and the screen opens over its parent stack.
     */
    public static void openMessageScreen(final Context context, final String messageId, final int type, JsonObject extra,
                                         boolean markAsRead, boolean asConsumed) {
        if (markAsRead) {
            // The update runs on the chat database executor, off the caller's thread. Only a row
            // whose mi is this id and whose ms is still UNREAD changes, so a repeat call matches 0
            // rows and sends no count change. A decrement goes to the fixed "system77777" id.
            ChatDbHelper.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    SQLiteDatabase database = new ChatDbHelper(context).getReadableDatabase();
                    ContentValues values = new ContentValues(1);
                    values.put("ms", ChatMessage.MessageStatus.READ.name());
                    int count = database.update("chat", values,
                            "mi= ? and ms=?",
                            new String[]{messageId, ChatMessage.MessageStatus.UNREAD.name()});
                    if (count > 0) {
                        UnreadQuantityReceiver.sendUnreadQuantityChanged(context, "system77777", false, count);
                    }
                }
            });
        }
        if (!asConsumed) {
            cancelNotification(context, messageId, extra);
        }
        Intent intent = null;
        switch (type) {
            case 1:
            case 25: // expert applied successfully
                intent = new Intent(context, MainActivity_.class);
                // Types 1 and 25 open the main screen at fragment index 3, while type 6 opens it
                // with no index.
                intent.putExtra("main_activity_fragment_index", 3);
                break;
            case 3:
                intent = new Intent(context, CollectionActivity.class);
                intent.putExtra("collection_fragment_index", 1);
                break;
            case 4:
            case 8:
            case 10:
                intent = new Intent(context, CollectionActivity.class);
                intent.putExtra("collection_fragment_index", 0);
                break;
            case 5:
                intent = new Intent(context, AccountDetailActivity_.class);
                break;
            case 26: // expert applied failed
                // Type 26 opens the system message list when asConsumed is true and the expert
                // application screen otherwise.
                if (asConsumed) {
                    intent = new Intent(context, SystemMessageActivity_.class);
                } else {
                    intent = new Intent(context, ExpertApplyActivity_.class);
                }
                break;
            case 6:
                intent = new Intent(context, MainActivity_.class);
                break;
            case 11:
                intent = new Intent(context, BrowserActivity.class);
                // Type 11 needs both title and url in extra. Without extra, the browser opens with
                // neither.
                if (extra != null) {
                    intent.putExtra("title", extra.get("title").getAsString());
                    intent.putExtra("url", extra.get("url").getAsString());
                }
                break;
            // Each topic type reads the extra keys that sendNotification wrote for it. 13 reads
            // activity_id with a fixed type 1. 14, 30 and 31 read activity_id and topic_type. 15,
            // 17, 28 and 29 read topic_id and community_topic_type_id. 23, 24 and 32 read topic_id
            // and topic_type.
            case 13:
                if (extra != null) {
                    intent = buildTopicIntent(context, extra.get("activity_id").getAsInt(), 1);
                }
                break;
            case 14:
            case 30:
            case 31:
                if (extra != null) {
                    intent = buildTopicIntent(context, extra.get("activity_id").getAsInt(),
                            extra.get("topic_type").getAsInt());
                }
                break;
            case 15:
            case 17:
            case 28:
            case 29:
                if (extra != null) {
                    intent = buildTopicIntent(context, extra.get("topic_id").getAsInt(),
                            extra.get("community_topic_type_id").getAsInt());
                }
                break;
            case 18:
            case 22:
                intent = new Intent(context, HeartStoreActivity_.class);
                break;
            case 23:
            case 24:
            case 32:
                if (extra != null) {
                    intent = buildTopicIntent(context, extra.get("topic_id").getAsInt(),
                            extra.get("topic_type").getAsInt());
                }
                break;
            case 27:
                if (extra != null) {
                    // Type 27 leaves intent null, and NeighborHomeOpener starts the profile screen
                    // itself once its request answers.
                    NeighborHomeOpener opener = new NeighborHomeOpener();
                    opener.openNeighborHome(context, extra.get("user_id").getAsInt());
                }
                break;
            default:
                break;
        }
        if (intent != null) {
            if (asConsumed) {
                // addNextIntentWithParentStack puts the target's declared parent activities before
                // it, so Back walks through them. setFlags replaces every flag on each intent with
                // NEW_TASK, since the context may not be an activity.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntentWithParentStack(intent);
                Intent[] intents = stackBuilder.getIntents();
                for (Intent i : intents) {
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivities(intents);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * The second argument ends up in Topic.typeId. Type 13 passes 1, and the others pass a type
     * read from extra.
     */
    private static Intent buildTopicIntent(Context context, int topicId, int communityTypeId) {
        Topic topic = new Topic();
        topic.topicId = topicId;
        topic.typeId = communityTypeId;
        return new Intent(context, TopicDetailActivity_.class).putExtra("topic", topic);
    }

    /**
     * Uses extra's notification_tag and notification_id when present and not JSON null, and
     * otherwise falls back to messageId and its hashCode, matching both paths of sendNotification.
     * For example, a type 17 extra with notification_id 42 cancels id 42 under the topic-name tag.
     * A JsonParseException is printed, and nothing is cancelled then.
     */
    public static void cancelNotification(Context context, String messageId, JsonObject extra) {
        try {
            String tag = messageId;
            int id;
            if (extra != null && extra.has("notification_tag") && !extra.get("notification_tag").isJsonNull()) {
                tag = extra.get("notification_tag").getAsString();
            }
            if (extra != null && extra.has("notification_id") && !extra.get("notification_id").isJsonNull()) {
                id = extra.get("notification_id").getAsInt();
            } else {
                id = messageId.hashCode();
            }
            // An empty tag cancels by id alone, matching the id-only notify.
            if (TextUtils.isEmpty(tag)) {
                NotificationManagerCompat.from(context).cancel(id);
            } else {
                NotificationManagerCompat.from(context).cancel(tag, id);
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
    }
}
