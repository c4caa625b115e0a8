package com.velnotix.neighborhood.service;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The ping failed: the wake lock is released; the next scheduled ping tries again.
 */
class PingErrorListener implements Response.ErrorListener {
    private final HomeVerificationService service;

    PingErrorListener(HomeVerificationService service) {
        this.service = service;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        service.releaseWakeLock();
    }
}
