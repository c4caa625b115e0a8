package com.velnotix.neighborhood.service;

import android.content.Context;

import com.android.volley.Response;
import com.google.gson.JsonObject;

import unnamed.ReportStore;

/**
 * The portal answered: a "status" other than 200 counts as a failed report.
 */
class SubmitReportResponseListener implements Response.Listener<JsonObject> {
    private final ReportStore store;
    private final ReportCallback callback;

    SubmitReportResponseListener(Context context, ReportStore store, ReportCallback callback) {
        this.store = store;
        this.callback = callback;
    }

    @Override
    public void onResponse(JsonObject response) {
        boolean success = !response.has("status") || response.get("status").getAsInt() == 200;
        StatisticsReportService.applyReportResult(success, store, callback);
    }
}
