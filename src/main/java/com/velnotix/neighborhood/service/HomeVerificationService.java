/*
 * Keeps a once-a-minute ping to the server running only while the device is on a connected Wi-Fi
 * network. Each start command re-checks connectivity: without Wi-Fi it cancels the scheduled task
 * and shuts the executor down, and on Wi-Fi it creates a single-thread executor only when none
 * exists. Because of that check, repeated starts do not stack schedules. PingTask and the ping
 * listeners are each given this service instance, and they reach the package-visible members.
 */
package com.velnotix.neighborhood.service;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.VolleyManager;
import unnamed.VerificationStore;

/**
 * 家庭验证服务
 */

public class HomeVerificationService extends Service {
    private ScheduledThreadPoolExecutor executor;
    private ScheduledFuture pingFuture;

    /**
     * Created once per service instance, so a schedule started again after Wi-Fi returns reuses
     * the same task object.
     */
    private Runnable pingTask = new PingTask(this);

    VerificationStore store;

    PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        store = new VerificationStore(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Any of these stops pinging: no active network, a network that is not Wi-Fi, or a Wi-Fi
        // link that is not yet connected.
        if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI || !info.isConnected()) {
            stopPinging();
        } else if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(1);
            // An initial delay of 0 runs the first ping at once, then every 60 seconds.
            pingFuture = executor.scheduleAtFixedRate(pingTask, 0, 60, TimeUnit.SECONDS);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopPinging() {
        if (pingFuture != null) {
            // cancel(true) may interrupt a ping in progress. Setting the executor to null after
            // shutdown lets the next start on Wi-Fi build a new one.
            pingFuture.cancel(true);
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    final void releaseWakeLock() {
        // The isHeld check avoids calling release on a lock that is not held, which would throw.
        // The field is cleared in every case.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    final void sendPing(HashMap params) {
        PingRequest pingRequest = new PingRequest(1, "http://im.app-server.example:8146/ping", new PingResponseListener(this), new PingErrorListener(this), params);
        // Queued on the shared Volley request queue. The result goes to the response or error
        // listener, and each listener holds this service.
        VolleyManager.getInstance(this).getRequestQueue().add(pingRequest);
    }
}
