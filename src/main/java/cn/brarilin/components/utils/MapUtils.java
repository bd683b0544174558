/*
 * Reads the map and location settings from UserStoreUtil's string preferences and turns them into
 * values for the AMap SDK. Each numeric setting is parsed, replaced by a fixed value when parsing
 * fails, then clamped into a range.
 */
package cn.brarilin.components.utils;

import android.content.Context;

import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;

public class MapUtils {
    /**
     * Returns the location interval in milliseconds: a stored 3 gives 3000, and values are clamped
     * to 1 to 10 seconds. Unparsable text falls back to 4 seconds, not to the default of 2.
     */
    public static int getMapLocFreq(Context activity) {
        int mInterval;
        try {
            mInterval = Integer.parseInt(UserStoreUtil.readSetting(activity, "locfreq_value", "2"));
        } catch (Exception e) {
            mInterval = 4;
        }

        if (mInterval < 1) mInterval = 1;
        if (mInterval > 10) mInterval = 10;
        return mInterval * 1000;
    }

    /**
     * Clamped to 10 to 100, with 10 used when the stored text is not an integer.
     */
    public static int getMapLocAccu(Context activity) {
        int maxAccuracy;
        try {
            maxAccuracy = Integer.parseInt(UserStoreUtil.readSetting(activity, "locaccu_value", "50"));
        } catch (Exception e) {
            maxAccuracy = 10;
        }

        if (maxAccuracy < 10) maxAccuracy = 10;
        if (maxAccuracy > 100) maxAccuracy = 100;
        return maxAccuracy;
    }

    public static int getMinLocDist(Context activity) {
        int minDist;
        try {
            minDist = Integer.parseInt(UserStoreUtil.readSetting(activity, "locdist_value", "10"));
        } catch (Exception e) {
            minDist = 10;
        }

        if (minDist < 5) minDist = 5;
        if (minDist > 100) minDist = 100;

        return minDist;
    }

    /**
     * Only the stored value 0 selects sensor-only positioning; any other value selects the
     * high-accuracy mode.
     */
    public static AMapLocationClientOption.AMapLocationMode getMapLocType(Context activity) {
        String type = UserStoreUtil.readSetting(activity, "loctypes_list", "0");
        if ("0".equals(type)) {
            return AMapLocationClientOption.AMapLocationMode.Device_Sensors;
        }
        return AMapLocationClientOption.AMapLocationMode.Hight_Accuracy;
    }

    public static void setMapType(Context activity, AMap mapView) {
        String type = UserStoreUtil.readSetting(activity, "maptypes_list", "0");
        int mapType = AMap.MAP_TYPE_NORMAL;
        if ("1".equalsIgnoreCase(type)) {
            mapType = AMap.MAP_TYPE_SATELLITE;
        }

        // Leaves the map untouched when it already shows the wanted type, so only a changed
        // setting calls setMapType.
        if (mapType == mapView.getMapType()) return;

        mapView.setMapType(mapType);
    }

    public static float getMapLevel(Context activity) {
        float lv;
        try {
            lv = Float.parseFloat(UserStoreUtil.readSetting(activity, "maplevel_value", "12"));
        } catch (Exception e) {
            lv = 12.0f;
        }

        if (lv < 6) lv = 6;
        if (lv > 18) lv = 18;

        return lv;
    }
}
