package com.velnotix.neighborhood.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.HashMap;

import unnamed.UserPrefs;

/**
 * 家庭验证心跳任务: holds a partial wake lock while one ping is in flight and posts the user and the
 * connected Wi-Fi to the verification server.
 */
class PingTask implements Runnable {
    private final HomeVerificationService service;

    PingTask(HomeVerificationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // A lock left over from an unanswered ping is released before a new one is taken.
        service.releaseWakeLock();
        PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        service.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "neighborhood:ping");
        service.wakeLock.acquire();

        UserPrefs prefs = new UserPrefs(service);
        WifiInfo wifiInfo = ((WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo();
        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", prefs.user().get());
        params.put("token", prefs.token().get());
        params.put("bssid", wifiInfo == null ? "" : String.valueOf(wifiInfo.getBSSID()));
        params.put("ssid", wifiInfo == null ? "" : String.valueOf(wifiInfo.getSSID()));
        service.sendPing(params);
    }
}
