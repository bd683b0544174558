/*
 * Stand-in for com.flipboard.bottomsheet.OnSheetDismissedListener of the Flipboard bottom sheet
 * library (bottomsheet-core), written from the app's callers.
 */
package com.flipboard.bottomsheet;

/**
 * Told when the sheet of a BottomSheetLayout is dismissed.
 */
public interface OnSheetDismissedListener {

    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
