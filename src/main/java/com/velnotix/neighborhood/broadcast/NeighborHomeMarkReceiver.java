package com.velnotix.neighborhood.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 邻居家标记变化广播接收器: reads the "neighbor_id" and "home_mark" extras of
 * com.velnotix.neighborhood.ACTION_NEIGHBOR_HOME_CHANGED.
 */

public abstract class NeighborHomeMarkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onHomeMarkChanged(intent.getStringExtra("neighbor_id"), intent.getBooleanExtra("home_mark", false));
    }

    protected abstract void onHomeMarkChanged(String neighborId, boolean marked);
}
