// Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves.
// There is no positioning: startLocation reports, on the main thread, the location that a test set with this
// stand-in's own setLocation, or a failed lookup (error code 1) while none is set.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private static Double latitude;
    private static Double longitude;

    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
    }

    /** Sets the location every client reports; null for either clears it. */
    public static synchronized void setLocation(Double lat, Double lng) {
        latitude = lat;
        longitude = lng;
    }

    /** Accepted and not used: with no positioning there is nothing to set. */
    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        final AMapLocation location;
        synchronized (AMapLocationClient.class) {
            location = new AMapLocation(latitude != null && longitude != null ? 0 : 1);
            if (location.getErrorCode() == 0) {
                location.setLatitude(latitude);
                location.setLongitude(longitude);
            }
        }
        // Delivers exactly one result per startLocation call, fixed at the moment of the call; the
        // SDK keeps reporting at intervals unless setOnceLocation(true) is set.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }
}
