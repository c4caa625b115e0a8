package com.velnotix.neighborhood.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 地址变更广播接收器
 */

public abstract class AddressChangedReceiver extends BroadcastReceiver {
    public static final String ACTION_ADDRESS_CHANGED = "com.velnotix.neighborhood.ACTION_ADDRESS_CHANGED";

    public static void sendAddressChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_ADDRESS_CHANGED));
    }

    public void registerAddressChangedReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION_ADDRESS_CHANGED));
    }

    public void unregisterAddressChangedReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
