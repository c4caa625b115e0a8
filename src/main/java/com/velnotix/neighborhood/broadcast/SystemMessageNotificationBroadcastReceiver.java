package com.velnotix.neighborhood.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import unnamed.SystemMessageNotifier;

/**
 * 系统消息通知点击广播接收器: a tapped system message notification opens its screen as a new task
 * and marks the message read.
 */

public class SystemMessageNotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String content = intent.getStringExtra("notification_content");
        JsonObject extra = content == null ? null : new JsonParser().parse(content).getAsJsonObject();
        SystemMessageNotifier.openMessageScreen(context, intent.getStringExtra("message_id"),
                intent.getIntExtra("notification_type", 0), extra, true, true);
    }
}
