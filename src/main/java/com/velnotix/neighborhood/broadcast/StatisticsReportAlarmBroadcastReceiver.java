package com.velnotix.neighborhood.broadcast;

import android.content.Context;
import android.content.Intent;

import com.velnotix.neighborhood.service.StatisticsReportService;

import unnamed.WakefulReceiver;

/**
 * 统计报告广播接收器
 */

public class StatisticsReportAlarmBroadcastReceiver extends WakefulReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Passes the work to StatisticsReportService through startWakefulService instead of doing
        // it inside the receiver.
        startWakefulService(context, new Intent(context, StatisticsReportService.class));
    }
}
