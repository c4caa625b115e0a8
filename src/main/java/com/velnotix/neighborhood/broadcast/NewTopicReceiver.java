package com.velnotix.neighborhood.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 新话题广播接收器: "module_id" is the type of the module the topic was published in.
 */

public abstract class NewTopicReceiver extends BroadcastReceiver {
    public static final String ACTION_NEW_TOPIC = "com.velnotix.neighborhood.ACTION_NEW_TOPIC";

    public static void sendNewTopic(Context context, int moduleId) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_NEW_TOPIC).putExtra("module_id", moduleId));
    }

    public void registerNewTopicReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION_NEW_TOPIC));
    }

    public void unregisterNewTopicReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onNewTopic(intent.getIntExtra("module_id", 0));
    }

    protected abstract void onNewTopic(int moduleId);
}
