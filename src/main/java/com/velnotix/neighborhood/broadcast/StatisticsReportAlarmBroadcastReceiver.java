/*
 * On each alarm broadcast, starts StatisticsReportService through startWakefulService, which holds
 * a wake lock while the service is being started.
 */
package com.velnotix.neighborhood.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.velnotix.neighborhood.service.StatisticsReportService;

/**
 * 统计报告广播接收器
 */

public class StatisticsReportAlarmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, StatisticsReportService.class));
    }
}
