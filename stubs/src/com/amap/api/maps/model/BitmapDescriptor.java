// Stand-in for the AMap SDK (a renderer): a marker or line image, kept here as the plain colour it is drawn in.
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    final int color;

    BitmapDescriptor(int color) {
        this.color = color;
    }
}
