/*
 * Stand-in for com.flipboard.bottomsheet.BottomSheetLayout of the Flipboard bottom sheet library
 * (bottomsheet-core), written from the app's callers: a FrameLayout (layout id bottomsheet) that
 * wraps a screen's content and shows one sheet view over it at the bottom.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetLayout extends FrameLayout {

    private final List<OnSheetDismissedListener> onSheetDismissedListeners = new ArrayList<>();

    /** Dims the content while a sheet shows; a tap on it dismisses the sheet. */
    private View dimView;
    /** Holds the sheet view at the bottom, on an opaque background. */
    private FrameLayout sheetHolder;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Kept for the callers; this stand-in has no peeked state, so a sheet is always shown whole.
     */
    public void setPeekOnDismiss(boolean peekOnDismiss) {
    }

    public boolean isSheetShowing() {
        return sheetHolder != null && sheetHolder.getParent() == this;
    }

    /**
     * Shows the view over the content at the bottom. A sheet already showing is replaced without
     * being reported as dismissed.
     */
    public void showWithSheetView(View sheetView) {
        if (sheetHolder == null) {
            dimView = new View(getContext());
            dimView.setBackgroundColor(0x80000000);
            dimView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });
            sheetHolder = new FrameLayout(getContext());
            sheetHolder.setBackgroundColor(Color.WHITE);
            // Taps on the sheet's empty parts stay on the sheet.
            sheetHolder.setClickable(true);
        }
        sheetHolder.removeAllViews();
        sheetHolder.addView(sheetView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!isSheetShowing()) {
            addView(dimView, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(sheetHolder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    /**
     * Hides the sheet and calls every dismissed listener added so far; does nothing when no sheet
     * shows.
     */
    public void dismissSheet() {
        if (!isSheetShowing()) {
            return;
        }
        removeView(sheetHolder);
        removeView(dimView);
        sheetHolder.removeAllViews();
        // A copy, since a listener may remove itself.
        for (OnSheetDismissedListener listener : new ArrayList<>(onSheetDismissedListeners)) {
            listener.onDismissed(this);
        }
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        onSheetDismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        onSheetDismissedListeners.remove(listener);
    }
}
