package com.velnotix.neighborhood.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 分享结果广播接收器: "success" tells whether the share went through.
 */

public abstract class ShareResultReceiver extends BroadcastReceiver {
    public static final String ACTION_SHARE_RESULT = "com.velnotix.neighborhood.ACTION_SHARE_RESULT";

    public void registerShareResultReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION_SHARE_RESULT));
    }

    public void unregisterShareResultReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onShareResult(intent.getBooleanExtra("success", false));
    }

    protected abstract void onShareResult(boolean success);
}
