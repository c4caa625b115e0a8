// Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves: lookup options, which the
// stand-in client takes and does not use.
package com.amap.api.location;

public class AMapLocationClientOption {
    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        return this;
    }
}
