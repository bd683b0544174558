// Stand-in for the AMap SDK (a renderer): what a map label is made from.
package com.amap.api.maps.model;

/**
 * Holds a label's text, position, colours, font size and rotation. Text keeps this object and
 * reads it on every draw, so later changes show on the next redraw.
 */
public final class TextOptions {
    String text = "";
    LatLng position;
    int backgroundColor = 0;
    int fontSize = 20;
    int fontColor = 0xFF000000;
    float rotate;

    public TextOptions backgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public TextOptions fontSize(int size) {
        this.fontSize = size;
        return this;
    }

    public TextOptions fontColor(int color) {
        this.fontColor = color;
        return this;
    }

    public TextOptions text(String text) {
        this.text = text;
        return this;
    }

    public TextOptions rotate(float degrees) {
        this.rotate = degrees;
        return this;
    }

    public TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
