/*
 * On each broadcast received, always starts HomeVerificationService, and also starts ChatService
 * with the heartbeat action when the last heartbeat stored in HeartbeatPrefs is more than an hour
 * old.
 */
package com.velnotix.neighborhood.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnotix.neighborhood.service.ChatService;
import com.velnotix.neighborhood.service.HomeVerificationService;

import unnamed.HeartbeatPrefs;

/**
 * 守护进程广播接收器
 */

public class DaemonAlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, HomeVerificationService.class));
        long lastHeartbeat = new HeartbeatPrefs(context).lastHeartbeat().get();
        // One hour is 3,600,000 ms. For example, a heartbeat stored 90 minutes ago gives 5,400,000
        // > 3,600,000, so ChatService is started; one stored 30 minutes ago does not start it.
        if (System.currentTimeMillis() - lastHeartbeat > 60 * 60 * 1000) {
            context.startService(new Intent(context, ChatService.class).setAction("com.velnotix.neighborhood.ACTION_HEARTBEAT"));
        }
    }
}
