/*
 * Converts between AMap location fixes, map LatLng points and a "lat,lng,time" text form, and
 * formats timestamps. formatLocations writes each record followed by ";", and parseLocations reads
 * them back. Locations rebuilt here carry the provider "gps" and only the fields set here.
 */
package cn.brarilin.components.traces;

import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PathUtils {

    /**
     * A null source gives an empty list, not null. Each element must be non-null because it is
     * read directly.
     */
    public static List<LatLng> parseLatLngList(List<AMapLocation> src) {
        List<LatLng> dest = new ArrayList<>();
        if (src == null) return dest;
        for (int i = 0; i < src.size(); i++) {
            AMapLocation location = src.get(i);
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            LatLng latLng = new LatLng(latitude, longitude);
            dest.add(latLng);
        }
        return dest;
    }

    public static LatLng parseLatLng(AMapLocation location) {
        if (location == null) return null;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        return new LatLng(latitude, longitude);
    }

    public static AMapLocation parseLocation(LatLng latLng) {
        if (latLng == null) return null;
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Shared by all formatUTC calls, each of which re-applies its pattern, so it is only touched
     * inside that synchronized method.
     */
    private static SimpleDateFormat sdf = null;

    /**
     * A null or empty pattern falls back to the default. If the first construction throws, sdf
     * stays null, this call returns "NULL", and the next call tries again.
     */
    public static synchronized String formatUTC(long millis, String strPattern) {
        if (TextUtils.isEmpty(strPattern)) {
            strPattern = "yyyy-MM-dd HH:mm:ss";
        }
        if (sdf == null) {
            try {
                sdf = new SimpleDateFormat(strPattern, Locale.CHINA);
            } catch (Throwable e) {
            }
        } else {
            sdf.applyPattern(strPattern);
        }
        return sdf == null ? "NULL" : sdf.format(millis);
    }

    /**
     * For example, "30.5,120.25,1000" gives latitude 30.5, longitude 120.25 and time 1000. Any
     * other field count returns null, and a non-numeric field throws NumberFormatException.
     */
    public static AMapLocation parseLocation(String str) {
        if (TextUtils.isEmpty(str)) return null;
        String[] arr = str.split(",");
        if (arr.length == 3) {
            AMapLocation result = new AMapLocation("gps");
            result.setLatitude(Double.parseDouble(arr[0]));
            result.setLongitude(Double.parseDouble(arr[1]));
            result.setTime(Long.parseLong(arr[2]));
            return result;
        }
        return null;
    }

    public static List<AMapLocation> parseLocations(String str) {
        List<AMapLocation> results = new ArrayList<>();
        // str must be non-null. The trailing ";" adds no element because split drops trailing
        // empty strings, and empty segments parse to null and are skipped.
        String[] arr = str.split(";");
        for (String s : arr) {
            AMapLocation location = parseLocation(s);
            if (location != null) results.add(location);
        }
        return results;
    }

    public static String formatLocation(AMapLocation location) {
        return String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getTime());
    }

    public static String formatLocations(List<AMapLocation> locations) {
        StringBuilder builder = new StringBuilder();
        for (AMapLocation location : locations) {
            builder.append(formatLocation(location));
            builder.append(";");
        }
        return builder.toString();
    }
}
