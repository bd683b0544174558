// Stand-in for the AMap SDK (a renderer): what a line is made from; getPoints() is the live list.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    float width = 10;
    int color = 0xFF000000;

    public List<LatLng> getPoints() {
        return points;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) this.points.add(p);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** The line is drawn in its plain colour. */
    public PolylineOptions setCustomTexture(BitmapDescriptor texture) {
        return this;
    }
}
