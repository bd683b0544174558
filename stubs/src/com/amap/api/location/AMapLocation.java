// Stand-in for the AMap SDK's location client (a positioning device): a GPS fix, or an error
// (getErrorCode() not LOCATION_SUCCESS) with its getErrorInfo().
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    int errorCode = LOCATION_SUCCESS;
    String errorInfo = "success";
    private String poiName = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    /** A copy of a fix of Android's LocationManager. */
    AMapLocation(Location fix) {
        super(fix);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /** The count the GPS provider put in the fix's extras, else 0. */
    public int getSatellites() {
        Bundle extras = getExtras();
        return extras == null ? 0 : extras.getInt("satellites");
    }

    public void setPoiName(String poiName) {
        this.poiName = poiName;
    }

    public String getPoiName() {
        return poiName;
    }

    /** No area names here: always "". */
    public String getAoiName() {
        return "";
    }

    public String toStr() {
        return "latitude=" + getLatitude() + ", longitude=" + getLongitude() + ", altitude=" + getAltitude()
                + ", accuracy=" + getAccuracy() + ", time=" + getTime() + ", satellites=" + getSatellites()
                + ", errorCode=" + errorCode + ", errorInfo=" + errorInfo;
    }
}
