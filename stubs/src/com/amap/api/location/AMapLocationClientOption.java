// Stand-in for the AMap SDK's location client (a positioning device): how the client locates.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Device_Sensors, Hight_Accuracy }

    /** Milliseconds between fixes. */
    long interval = 2000;
    /** Stop after the first fix. */
    boolean onceLocation;
    /** Kept only: every fix comes from the GPS provider. */
    boolean gpsFirst;
    /** Kept only: every fix comes from the GPS provider. */
    AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setOnceLocation(boolean once) {
        this.onceLocation = once;
    }

    public void setGpsFirst(boolean gpsFirst) {
        this.gpsFirst = gpsFirst;
    }

    public void setLocationMode(AMapLocationMode mode) {
        this.locationMode = mode;
    }

    /** No cache here. */
    public void setLocationCacheEnable(boolean enable) {
    }

    /** No addresses here. */
    public void setNeedAddress(boolean need) {
    }

    /** Mock fixes are not told apart here. */
    public void setMockEnable(boolean enable) {
    }
}
