// Stand-in for the AMap SDK (a renderer): the map view. It draws a plain background, the overlays as
// simple shapes, the my-location dot and, when enabled, the my-location button: a 40dp square 8dp
// inside the view's top right corner. A tap on the button activates the LocationSource; a tap within
// 24dp of a marker clicks it. No gestures move the camera.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.Text;

/**
 * Owns one AMap and draws it on each invalidate, in this order: the background, polygons, lines,
 * labels, markers, then the my-location dot with its accuracy turned from metres to pixels. The
 * camera is kept in the Bundle as a latitude, longitude and zoom array.
 */
public class MapView extends View {
    private static final String KEY_CAMERA = "com.amap.api.maps.MapView.camera";
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    /** Restores the camera kept by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(KEY_CAMERA);
        if (camera != null) {
            map.target = new LatLng(camera[0], camera[1]);
            map.zoom = (float) camera[2];
        }
    }

    /**
     * Empty in this stub, while the SDK's MapView resumes its map drawing in onResume and pauses
     * it in onPause.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDoubleArray(KEY_CAMERA, new double[] { map.target.latitude, map.target.longitude, map.zoom });
    }

    /** Drops the overlays. */
    public void onDestroy() {
        map.polygons.clear();
        map.polylines.clear();
        map.texts.clear();
        map.markers.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.mapType == AMap.MAP_TYPE_SATELLITE ? 0xFF34503A : 0xFFF2EFE9);
        Projection projection = map.getProjection();
        for (Polygon o : map.polygons) o.draw(canvas, projection, paint);
        for (Polyline o : map.polylines) o.draw(canvas, projection, paint);
        for (Text o : map.texts) o.draw(canvas, projection, paint);
        for (Marker o : map.markers) o.draw(canvas, projection, paint);
        Location l = map.myLocation;
        if (l != null) {
            map.myLocationStyle.draw(canvas, projection.toScreenLocation(new LatLng(l.getLatitude(), l.getLongitude())),
                    (float) (l.getAccuracy() / projection.metresPerPixel(l.getLatitude())), paint);
        }
        if (map.uiSettings.myLocationButtonEnabled) {
            Rect r = button();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(r, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), r.width() / 5f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX(), y = (int) event.getY();
            if (map.uiSettings.myLocationButtonEnabled && button().contains(x, y)) map.onMyLocationButton();
            else map.onTap(x, y);
        }
        return true;
    }

    private Rect button() {
        float dp = getResources().getDisplayMetrics().density;
        int size = Math.round(40 * dp), margin = Math.round(8 * dp);
        return new Rect(getWidth() - margin - size, margin, getWidth() - margin, margin + size);
    }
}
