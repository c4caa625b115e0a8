package com.velnotix.neighborhood.service;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import unnamed.ReportStore;
import unnamed.UserPrefs;

/**
 * 提交统计数据: posts the pending statistics kept in ReportStore, with the user they belong to.
 */
class SubmitReportRequest extends Request<JsonObject> {
    private final SubmitReportResponseListener listener;
    private final Context context;
    private final ReportStore store;

    SubmitReportRequest(int method, String url, SubmitReportResponseListener listener,
                        SubmitReportErrorListener errorListener, Context context, ReportStore store) {
        super(method, url, errorListener);
        this.listener = listener;
        this.context = context;
        this.store = store;
    }

    @Override
    protected Map<String, String> getParams() {
        UserPrefs prefs = new UserPrefs(context);
        Map<String, String> params = new HashMap<>();
        params.put("telephone", prefs.user().get());
        params.put("token", prefs.token().get());
        params.put("data", store.pendingData().get());
        params.put("ids", store.pendingIds().get());
        return params;
    }

    @Override
    protected Response<JsonObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JsonParser().parse(json).getAsJsonObject(),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonParseException | IllegalStateException e) {
            return Response.error(new ParseError(response));
        }
    }

    @Override
    protected void deliverResponse(JsonObject response) {
        listener.onResponse(response);
    }
}
