// Stand-in for the AMap SDK's location client (a positioning device): takes fixes from Android's
// LocationManager GPS provider and hands each to the listener as an AMapLocation, on the main
// thread. Without ACCESS_FINE_LOCATION it reports error 12, without a GPS provider error 13.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public class AMapLocationClient {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    /** Set while updates are requested. */
    private LocationManager manager;

    private final LocationListener gps = fix -> {
        if (option.onceLocation) stopLocation();
        if (listener != null) listener.onLocationChanged(new AMapLocation(fix));
    };

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        stopLocation();
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            fail(12, "no location permission");
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || !lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            fail(13, "no GPS provider");
            return;
        }
        manager = lm;
        // This stub asks only Android's GPS provider for fixes, at the option's interval and with
        // no distance filter, whereas the AMap SDK can also locate by network.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0, gps, Looper.getMainLooper());
    }

    public void stopLocation() {
        main.removeCallbacksAndMessages(null);
        if (manager != null) manager.removeUpdates(gps);
        manager = null;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void fail(int code, String info) {
        final AMapLocation result = new AMapLocation(LocationManager.GPS_PROVIDER);
        result.errorCode = code;
        result.errorInfo = info;
        main.post(() -> {
            if (listener != null) listener.onLocationChanged(result);
        });
    }
}
