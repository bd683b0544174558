// Stand-in for the AMap SDK (a renderer): Web Mercator conversions for one camera and view size.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

public final class Projection {
    /** Width of the whole world in pixels at zoom 0. */
    static final double TILE = 256;
    private final double scale, centerX, centerY;
    private final int width, height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.scale = TILE * Math.pow(2, zoom);
        this.centerX = x(target.longitude) * scale;
        this.centerY = y(target.latitude) * scale;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(x(latLng.longitude) * scale - centerX + width / 2.0),
                (int) Math.round(y(latLng.latitude) * scale - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng((point.x - width / 2.0 + centerX) / scale, (point.y - height / 2.0 + centerY) / scale);
    }

    /** Metres on the ground per screen pixel at latitude. */
    double metresPerPixel(double latitude) {
        return 2 * Math.PI * 6378137 * Math.cos(Math.toRadians(latitude)) / scale;
    }

    /** World x in 0..1 from west to east. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** World y in 0..1 from north to south. */
    static double y(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
