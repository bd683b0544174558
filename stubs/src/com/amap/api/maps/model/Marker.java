// Stand-in for the AMap SDK (a renderer): a marker on the map, drawn as a coloured dot.
package com.amap.api.maps.model;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.amap.api.maps.Projection;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final View view;
    private final int color;
    private LatLng position;
    private Object object;

    /** Made by AMap.addMarker: the marker stays in owner until removed, and view shows it. */
    public Marker(MarkerOptions options, List<Marker> owner, View view) {
        this.owner = owner;
        this.view = view;
        this.color = options.icon.color;
        this.position = options.position;
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.invalidate();
    }

    /** Called by MapView. */
    public void draw(Canvas canvas, Projection projection, Paint paint) {
        if (position == null) return;
        Point p = projection.toScreenLocation(position);
        float r = 8 * Resources.getSystem().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(p.x, p.y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 4);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(p.x, p.y, r, paint);
    }
}
