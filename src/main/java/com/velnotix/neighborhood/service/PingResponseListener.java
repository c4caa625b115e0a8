package com.velnotix.neighborhood.service;

import com.android.volley.Response;

/**
 * The ping was answered: the wake lock taken by PingTask is no longer needed.
 */
class PingResponseListener implements Response.Listener<String> {
    private final HomeVerificationService service;

    PingResponseListener(HomeVerificationService service) {
        this.service = service;
    }

    @Override
    public void onResponse(String response) {
        service.releaseWakeLock();
    }
}
