package com.velnotix.neighborhood.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 未读消息数量变化广播接收器
 */

public abstract class UnreadQuantityReceiver extends BroadcastReceiver {
    public static final String ACTION_UNREAD_MESSAGE_QUANTITY_CHANGED = "com.velnotix.neighborhood.ACTION_UNREAD_MESSAGE_QUANTITY_CHANGED";

    /**
     * increase false means delta messages of chatId were read.
     */
    public static void sendUnreadQuantityChanged(Context context, String chatId, boolean increase, int delta) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_UNREAD_MESSAGE_QUANTITY_CHANGED)
                .putExtra("chat_id", chatId)
                .putExtra("increase", increase)
                .putExtra("delta", delta));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onUnreadQuantityChanged(context, intent.getStringExtra("chat_id"),
                intent.getBooleanExtra("increase", false), intent.getIntExtra("delta", 0));
    }

    protected abstract void onUnreadQuantityChanged(Context context, String currentChatId, boolean increase, int delta);
}
