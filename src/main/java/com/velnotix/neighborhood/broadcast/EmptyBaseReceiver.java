package com.velnotix.neighborhood.broadcast;

import android.content.BroadcastReceiver;

/**
 * 空基础广播接收器: a plain base for receivers that handle the whole broadcast in onReceive.
 */

public abstract class EmptyBaseReceiver extends BroadcastReceiver {
}
