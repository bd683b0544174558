package cn.brarilin.field_lib.widget.swipelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * A list row that slides sideways to show buttons behind it.
 * <p>
 * Layout convention: exactly two children, in this order:
 * <ol>
 * <li>the "bottom" view, the buttons (e.g. a horizontal LinearLayout, layout_width wrap_content,
 * layout_height match_parent); it is placed at the right edge;</li>
 * <li>the "surface" view, the row content (layout_width match_parent, with a background so it
 * hides the buttons).</li>
 * </ol>
 * Swiping the surface to the left by more than half the buttons' width opens the row (the buttons
 * can then be tapped); swiping it back closes it. Taps on the surface still reach its listeners;
 * the buttons of a closed row are kept invisible.
 */
public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onOpenChanged(SwipeLayout layout, boolean open);
    }

    private final int mTouchSlop;
    private SwipeListener mListener;
    private boolean mOpen;
    private boolean mDragging;
    private float mDownX, mDownY;
    private float mStartOffset;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener listener) {
        mListener = listener;
    }

    public void open() {
        setOpen(true);
    }

    public void close() {
        setOpen(false);
    }

    private void setOpen(boolean open) {
        mDragging = false;
        if (getSurfaceView() != null) {
            showBottom(open);
            getSurfaceView().setTranslationX(open ? -getBottomWidth() : 0);
        }
        if (mOpen != open) {
            mOpen = open;
            if (mListener != null) {
                mListener.onOpenChanged(this, open);
            }
        }
    }

    private View getBottomView() {
        return getChildCount() == 2 ? getChildAt(0) : null;
    }

    private View getSurfaceView() {
        return getChildCount() == 2 ? getChildAt(1) : null;
    }

    /** A closed row's buttons are hidden, so that no tap through the surface reaches them. */
    private void showBottom(boolean show) {
        View bottom = getBottomView();
        if (bottom.getVisibility() != GONE) {
            bottom.setVisibility(show ? VISIBLE : INVISIBLE);
        }
    }

    private int getBottomWidth() {
        View bottom = getBottomView();
        return bottom == null || bottom.getVisibility() == GONE ? 0 : bottom.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView == null) {
            return;
        }
        int end = right - left - getPaddingRight();
        bottomView.layout(end - bottomView.getMeasuredWidth(), bottomView.getTop(), end,
                bottomView.getBottom());
        if (!mDragging) {
            showBottom(mOpen);
            getSurfaceView().setTranslationX(mOpen ? -getBottomWidth() : 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && startDragIfNeeded(ev)) {
                    drag(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch; keep it to see a swipe.
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging || startDragIfNeeded(ev)) {
                    drag(ev);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    drag(ev);
                    setOpen(getSurfaceView().getTranslationX() < -getBottomWidth() / 2f);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    setOpen(mOpen);
                }
                return true;
        }
        return false;
    }

    private boolean startDragIfNeeded(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (getBottomWidth() > 0 && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            showBottom(true);
            mStartOffset = getSurfaceView().getTranslationX();
            ViewParent parent = getParent();
            if (parent != null) {
                // The list (and the pull-to-refresh around it) must not take this gesture.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    private void drag(MotionEvent ev) {
        float offset = mStartOffset + ev.getX() - mDownX;
        getSurfaceView().setTranslationX(Math.max(-getBottomWidth(), Math.min(0, offset)));
    }
}
