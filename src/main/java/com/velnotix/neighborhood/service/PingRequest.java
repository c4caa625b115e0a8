package com.velnotix.neighborhood.service;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * Form POST of one home-verification ping; the answer is delivered as text.
 */
class PingRequest extends StringRequest {
    private final Map<String, String> params;

    PingRequest(int method, String url, Response.Listener<String> listener,
                Response.ErrorListener errorListener, Map<String, String> params) {
        super(method, url, listener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
