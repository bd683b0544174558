// Stand-in for the AMap SDK (a renderer): a filled shape on the map.
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.amap.api.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> owner;
    private final View view;
    private final PolygonOptions options;
    private final List<LatLng> points;

    /** Made by AMap.addPolygon: the shape stays in owner until removed, and view shows it. */
    public Polygon(PolygonOptions options, List<Polygon> owner, View view) {
        this.owner = owner;
        this.view = view;
        this.options = options;
        this.points = new ArrayList<>(options.points);
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }

    /** Called by MapView. */
    public void draw(Canvas canvas, Projection projection, Paint paint) {
        Path path = Polyline.path(points, projection);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(options.fillColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(options.strokeWidth);
        paint.setColor(options.strokeColor);
        canvas.drawPath(path, paint);
    }
}
