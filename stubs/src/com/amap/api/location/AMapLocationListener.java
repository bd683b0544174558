// Stand-in for the AMap SDK's location client (a positioning device): receives each result.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
