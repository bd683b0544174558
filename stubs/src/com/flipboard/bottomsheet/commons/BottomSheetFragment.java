/*
 * Stand-in for com.flipboard.bottomsheet.commons.BottomSheetFragment of the Flipboard bottom
 * sheet library (bottomsheet-commons), written from the app's callers: a support Fragment whose
 * view is shown as the sheet of a BottomSheetLayout.
 */
package com.flipboard.bottomsheet.commons;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;

public class BottomSheetFragment extends Fragment implements OnSheetDismissedListener {

    private static final String STATE_LAYOUT_ID = "bottomsheet:layoutId";

    private int bottomSheetLayoutId;
    private BottomSheetLayout bottomSheetLayout;

    /**
     * Adds this fragment to the manager; once its view is made, it is shown in the
     * BottomSheetLayout with that id. The fragment is removed when the sheet is dismissed.
     */
    public void show(FragmentManager manager, @IdRes int bottomSheetLayoutId) {
        this.bottomSheetLayoutId = bottomSheetLayoutId;
        manager.beginTransaction().add(this, String.valueOf(bottomSheetLayoutId)).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            bottomSheetLayoutId = savedInstanceState.getInt(STATE_LAYOUT_ID);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (bottomSheetLayout == null && getView() != null) {
            bottomSheetLayout = (BottomSheetLayout) getActivity().findViewById(bottomSheetLayoutId);
            bottomSheetLayout.showWithSheetView(getView());
            bottomSheetLayout.addOnSheetDismissedListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_LAYOUT_ID, bottomSheetLayoutId);
    }

    /**
     * Any dismissal after this fragment's view was shown means that view is gone (one sheet shows
     * at a time), so the fragment goes too.
     */
    @Override
    public void onDismissed(BottomSheetLayout layout) {
        layout.removeOnSheetDismissedListener(this);
        bottomSheetLayout = null;
        if (isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
