/*
 * Stand-in for com.bm.library.Info of the PhotoView library (com.bm.library), written from the
 * app's callers: the place of a PhotoView, taken to move another PhotoView from or to it.
 */
package com.bm.library;

import android.graphics.RectF;

public class Info {

    /** The view's bounds on the screen. */
    final RectF rect;

    Info(RectF rect) {
        this.rect = rect;
    }
}
