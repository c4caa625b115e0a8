package com.velnotix.neighborhood.service;

import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * One report run of StatisticsReportService: when its result is in, the wake lock taken by
 * StatisticsReportAlarmBroadcastReceiver is released and the service stops this start.
 */
class ReportTask implements ReportCallback {
    private final StatisticsReportService service;
    private final Intent intent;

    ReportTask(StatisticsReportService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public void onReportResult(boolean result) {
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
        service.stopSelf();
    }
}
