// Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves: one location fix.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    /** 0: a fix; anything else: the lookup failed. */
    private final int errorCode;

    AMapLocation(int errorCode) {
        super("standin");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
