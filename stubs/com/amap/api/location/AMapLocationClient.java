// Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves.
// There is no positioning: startLocation reports, on the main thread, the location set with setLocation
// (by a test or a setting), or ERROR_CODE_FAILURE_LOCATION when none is set.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private static Double latitude;
    private static Double longitude;

    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
    }

    /** Sets the location every client reports; null for either clears it. */
    public static synchronized void setLocation(Double lat, Double lng) {
        latitude = lat;
        longitude = lng;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        final AMapLocation location = new AMapLocation("lbs");
        synchronized (AMapLocationClient.class) {
            if (latitude != null && longitude != null) {
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setErrorCode(AMapLocation.LOCATION_SUCCESS);
            } else {
                location.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
            }
        }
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
