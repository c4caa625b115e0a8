/*
 * Sends pending statistics to the server at most once every four hours. Each start builds a
 * ReportTask and uses it as the callback. When lastReportTime is recent, the task gets an
 * immediate success; otherwise submitReport queues a request whose listeners receive the store and
 * that callback. applyReportResult does the shared bookkeeping for success and failure and then
 * tells the callback.
 */
package com.velnotix.neighborhood.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import unnamed.ReportStore;
import unnamed.VolleyManager;

/**
 * 统计报告服务
 */

public class StatisticsReportService extends Service {
    private ReportStore store;

    @Override
    public void onCreate() {
        super.onCreate();
        store = new ReportStore(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The skip path and the submit path both report to this task, so it receives a result
        // either way.
        ReportTask task = new ReportTask(this, intent);
        // Skips reporting when the last report was under 4 hours ago (14,400,000 ms). The skip
        // only ends this run: lastReportTime and the pending data stay for the next report.
        if (store.lastReportTime().get() > System.currentTimeMillis() - 4 * 60 * 60 * 1000/* 4 hours */) {
            task.onReportResult(true); return START_NOT_STICKY;//上次上报时间距今未足4小时，不上报数据
        }
        submitReport(this, store, task);
        // START_NOT_STICKY means a killed service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * 提交统计数据
     */
    public static void submitReport(Context context, ReportStore store, final ReportCallback callback) {
        SubmitReportRequest request = new SubmitReportRequest(1, "http://neighbor.app-portal.example/api/common/insertInfo", new SubmitReportResponseListener(context, store, callback), new SubmitReportErrorListener(null, store, callback), context, store);
        VolleyManager.getInstance(context).getRequestQueue().add(request);
    }

    //处理上报结果
    static void applyReportResult(boolean result, ReportStore store, final ReportCallback callback) {
        if(result){
            // Success stamps the current time as lastReportTime, which opens the next four-hour
            // window. It also drops the pending data, the pending ids and the failure count.
            store.lastReportTime().put(System.currentTimeMillis());
            store.pendingData().remove();
            store.pendingIds().remove();
            store.failureCount().remove();
        }else {
            // Failure leaves lastReportTime unchanged, so the next start can submit again without
            // waiting; for example, a count of 2 becomes 3.
            store.failureCount().put(store.failureCount().get() + 1);
        }
        // A null callback is allowed; in that case only the store is updated.
        if(callback != null)
            callback.onReportResult(result);
    }
}
