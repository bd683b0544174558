// Stand-in for the AMap SDK (a renderer): a label on the map, centred on its position.
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.amap.api.maps.Projection;

import java.util.List;

public final class Text {
    private final List<Text> owner;
    private final View view;
    private final TextOptions o;

    /** Made by AMap.addText: the label stays in owner until removed, and view shows it. */
    public Text(TextOptions options, List<Text> owner, View view) {
        this.owner = owner;
        this.view = view;
        this.o = options;
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }

    /** Called by MapView. */
    public void draw(Canvas canvas, Projection projection, Paint paint) {
        if (o.position == null || o.text == null) return;
        Point p = projection.toScreenLocation(o.position);
        paint.setTextSize(o.fontSize);
        float w = paint.measureText(o.text) / 2 + 4, h = o.fontSize / 2f + 4;
        canvas.save();
        canvas.rotate(o.rotate, p.x, p.y);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(o.backgroundColor);
        canvas.drawRect(p.x - w, p.y - h, p.x + w, p.y + h, paint);
        paint.setColor(o.fontColor);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(o.text, p.x, p.y + o.fontSize / 3f, paint);
        canvas.restore();
    }
}
