package com.velnotix.neighborhood.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 达人申请成功广播接收器
 */

public abstract class ExpertAppliedReceiver extends BroadcastReceiver {
    public static final String ACTION_EXPERT_APPLIED = "com.velnotix.neighborhood.ACTION_EXPERT_APPLIED";

    public static void sendExpertAppliedSuccess(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_EXPERT_APPLIED));
    }

    public void registerExpertAppliedReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION_EXPERT_APPLIED));
    }

    public void unregisterExpertAppliedReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
