// Stand-in for the AMap SDK (a renderer): marker images, drawn as plain coloured dots.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class BitmapDescriptorFactory {
    /** Hue in degrees (0 red, 120 green, 240 blue). */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(Color.BLUE);
    }

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(Color.BLUE);
    }
}
