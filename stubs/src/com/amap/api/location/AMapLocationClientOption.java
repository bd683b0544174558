// Stand-in for the AMap SDK's location client (a positioning device): how the client locates.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Device_Sensors, Hight_Accuracy }

    /** Milliseconds between fixes. */
    long interval = 2000;
    /** Stop after the first fix. */
    boolean onceLocation;

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setOnceLocation(boolean once) {
        this.onceLocation = once;
    }

    /** Every fix comes from the GPS provider. */
    public void setGpsFirst(boolean gpsFirst) {
    }

    /** Every fix comes from the GPS provider. */
    public void setLocationMode(AMapLocationMode mode) {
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
