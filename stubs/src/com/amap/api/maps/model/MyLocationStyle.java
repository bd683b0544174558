// Stand-in for the AMap SDK (a renderer): how the my-location dot and its accuracy circle are drawn.
package com.amap.api.maps.model;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public final class MyLocationStyle {
    private int strokeColor = Color.BLUE;
    private int radiusFillColor = Color.argb(60, 0, 0, 255);
    private float strokeWidth = 1;

    public MyLocationStyle strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        this.radiusFillColor = color;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    /** Called by MapView: the accuracy circle of radius pixels around center, and the dot. */
    public void draw(Canvas canvas, Point center, float radius, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(radiusFillColor);
        canvas.drawCircle(center.x, center.y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        canvas.drawCircle(center.x, center.y, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLUE);
        canvas.drawCircle(center.x, center.y, 5 * Resources.getSystem().getDisplayMetrics().density, paint);
    }
}
