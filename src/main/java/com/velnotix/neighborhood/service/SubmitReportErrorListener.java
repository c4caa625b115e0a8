package com.velnotix.neighborhood.service;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import unnamed.ReportStore;

/**
 * The report did not reach the portal: counted as a failure, the data stays pending.
 */
class SubmitReportErrorListener implements Response.ErrorListener {
    private final ReportStore store;
    private final ReportCallback callback;

    SubmitReportErrorListener(Context context, ReportStore store, ReportCallback callback) {
        this.store = store;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        StatisticsReportService.applyReportResult(false, store, callback);
    }
}
