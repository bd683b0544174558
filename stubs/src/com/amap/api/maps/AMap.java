// Stand-in for the AMap SDK (a renderer): what one map shows (overlays, camera, map type, controls,
// my location). Nothing is fetched or rendered beyond MapView's plain drawing.
package com.amap.api.maps;

import android.graphics.Point;
import android.location.Location;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.Text;
import com.amap.api.maps.model.TextOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one map's state: overlay lists that MapView draws, camera target and zoom, map type and
 * the last my-location fix, and each change calls invalidate to redraw. For bounds, moveCamera
 * centres on them in Mercator space and takes the log2 of the scale that fits them inside the
 * padded view. If the padding leaves no room, only the centre moves. The my-location button
 * activates the LocationSource with a listener that stores each fix. Taps check markers from the
 * newest down.
 */
public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final MapView view;
    final List<Polygon> polygons = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<Text> texts = new ArrayList<>();
    final List<Marker> markers = new ArrayList<>();
    final UiSettings uiSettings = new UiSettings();
    MyLocationStyle myLocationStyle = new MyLocationStyle();
    LatLng target = new LatLng(39.9, 116.4);
    float zoom = 10;
    int mapType = MAP_TYPE_NORMAL;
    /** The last position the LocationSource gave, shown as the my-location dot. */
    Location myLocation;
    private OnMarkerClickListener markerClickListener;
    private LocationSource locationSource;
    private final LocationSource.OnLocationChangedListener myLocationListener;

    AMap(MapView view) {
        this.view = view;
        myLocationListener = location -> {
            myLocation = location;
            view.invalidate();
        };
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Moves at once: nothing is animated here. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            // centre of the bounds, and the largest zoom at which they fit inside the padding
            double west = Projection.x(update.bounds.southwest.longitude);
            double east = Projection.x(update.bounds.northeast.longitude);
            double north = Projection.y(update.bounds.northeast.latitude);
            double south = Projection.y(update.bounds.southwest.latitude);
            target = Projection.latLng((west + east) / 2, (north + south) / 2);
            double w = view.getWidth() - 2 * update.padding, h = view.getHeight() - 2 * update.padding;
            if (w > 0 && h > 0) {
                double fit = Math.min(w / ((east - west) * Projection.TILE), h / ((south - north) * Projection.TILE));
                zoom = clampZoom((float) (Math.log(fit) / Math.log(2)));
            }
        } else {
            if (update.target != null) target = update.target;
            if (!Float.isNaN(update.zoom)) zoom = clampZoom(update.zoom);
        }
        view.invalidate();
    }

    /** Zoom levels 3 to 20. */
    private static float clampZoom(float zoom) {
        return Math.max(3, Math.min(20, zoom));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons, view);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    public Text addText(TextOptions options) {
        Text text = new Text(options, texts, view);
        texts.add(text);
        view.invalidate();
        return text;
    }

    /** For the current camera and view size. */
    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        view.invalidate();
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    /** The my-location button was tapped. */
    void onMyLocationButton() {
        if (locationSource != null) locationSource.activate(myLocationListener);
    }

    /** A tap at view pixel (x, y): the top marker within reach is clicked. */
    void onTap(int x, int y) {
        if (markerClickListener == null) return;
        Projection projection = getProjection();
        double reach = 24 * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.getPosition() == null) continue;
            Point p = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= reach) {
                markerClickListener.onMarkerClick(marker);
                return;
            }
        }
    }
}
