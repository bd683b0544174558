/*
 * Stand-in for com.bm.library.PhotoView of the PhotoView library (com.bm.library), written from
 * the app's callers: a plain ImageView, with no zoom gestures and no animations.
 */
package com.bm.library;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Would turn zooming on; this stand-in has no zoom gestures. */
    public void enable() {
    }

    /** Would turn zooming off; this stand-in has no zoom gestures. */
    public void disenable() {
    }

    /** Takes this view's place on the screen. */
    public Info getInfo() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        return new Info(new RectF(location[0], location[1],
                location[0] + getWidth(), location[1] + getHeight()));
    }

    /** Would move this view from that place to its own; shown at once here. */
    public void animaFrom(Info info) {
    }

    /** Would move this view to that place; here only onEnd is run, after the current call. */
    public void animaTo(Info info, Runnable onEnd) {
        post(onEnd);
    }
}
