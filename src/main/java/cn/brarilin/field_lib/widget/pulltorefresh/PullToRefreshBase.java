package cn.brarilin.field_lib.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarilin.field_lib.R;

/**
 * Wraps a scrolling view (made by the subclass from the XML attributes) between a header above it
 * and a footer below it. Pulling down while the view is at its top reveals the header (with the
 * last-updated label); releasing it once fully shown calls onPullDownToRefresh. In Mode.BOTH,
 * pulling up at the end reveals the footer likewise and calls onPullUpToRefresh. The header or
 * footer stays shown until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends ViewGroup {

    public enum Mode {
        /** Only pulling down from the top refreshes. */
        PULL_FROM_START,
        /** Pulling down from the top and pulling up at the end both refresh. */
        BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float FRICTION = 2f;
    private static final int RESET = 0, PULLING = 1, RELEASE_TO_REFRESH = 2, REFRESHING = 3;

    private final T mRefreshableView;
    private final LoadingLayout mHeader;
    private final LoadingLayout mFooter;
    private final int mTouchSlop;

    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mListener;
    private int mState = RESET;
    private boolean mDragging;
    private boolean mFromEnd;
    private float mDownX, mDownY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The padding from the attributes goes to the wrapped view only.
        setPadding(0, 0, 0, 0);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeader = new LoadingLayout(context);
        mFooter = new LoadingLayout(context);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mHeader);
        addView(mRefreshableView);
        addView(mFooter);
        setState(RESET);
    }

    /**
     * Makes the wrapped view from this view's XML attributes; it must get an id of its own.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the wrapped view shows its first item at the top (or has none). */
    protected abstract boolean isReadyForPullStart();

    /** True when the wrapped view shows its last item at the bottom (or has none). */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener = listener;
    }

    /** The header, whose last-updated label shows above the list. */
    public LoadingLayout getLoadingLayoutProxy() {
        return mHeader;
    }

    public boolean isRefreshing() {
        return mState == REFRESHING;
    }

    /** Hides the header or footer again after a refresh. */
    public void onRefreshComplete() {
        mDragging = false;
        setState(RESET);
        scrollTo(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        mRefreshableView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
        mFooter.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        mHeader.layout(0, -mHeader.getMeasuredHeight(), width, 0);
        mRefreshableView.layout(0, 0, width, height);
        mFooter.layout(0, height, width, height + mFooter.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mState == REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && startDragIfNeeded(ev)) {
                    pull(ev);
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
        if (mState == REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch.
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                return isReadyForPullStart() || (mMode == Mode.BOTH && isReadyForPullEnd());
            case MotionEvent.ACTION_MOVE:
                if (mDragging || startDragIfNeeded(ev)) {
                    pull(ev);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    pull(ev);
                    mDragging = false;
                    release();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    onRefreshComplete();
                }
                return true;
        }
        return false;
    }

    private boolean startDragIfNeeded(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        float dx = ev.getX() - mDownX;
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0 && isReadyForPullStart()) {
                mDragging = true;
                mFromEnd = false;
            } else if (dy < 0 && mMode == Mode.BOTH && isReadyForPullEnd()) {
                mDragging = true;
                mFromEnd = true;
            }
        }
        return mDragging;
    }

    private void pull(MotionEvent ev) {
        int distance = (int) ((ev.getY() - mDownY) / FRICTION);
        if (mFromEnd) {
            distance = Math.max(0, -distance);
            scrollTo(0, distance);
        } else {
            distance = Math.max(0, distance);
            scrollTo(0, -distance);
        }
        int size = (mFromEnd ? mFooter : mHeader).getHeight();
        setState(distance >= size ? RELEASE_TO_REFRESH : PULLING);
    }

    private void release() {
        if (mState != RELEASE_TO_REFRESH || mListener == null) {
            onRefreshComplete();
            return;
        }
        setState(REFRESHING);
        if (mFromEnd) {
            scrollTo(0, mFooter.getHeight());
            mListener.onPullUpToRefresh(this);
        } else {
            scrollTo(0, -mHeader.getHeight());
            mListener.onPullDownToRefresh(this);
        }
    }

    private void setState(int state) {
        mState = state;
        int header, footer;
        if (state == REFRESHING) {
            header = footer = R.string.fl_ptr_refreshing;
        } else if (state == RELEASE_TO_REFRESH) {
            header = R.string.fl_ptr_release_down;
            footer = R.string.fl_ptr_release_up;
        } else {
            header = R.string.fl_ptr_pull_down;
            footer = R.string.fl_ptr_pull_up;
        }
        mHeader.mText.setText(header);
        mFooter.mText.setText(footer);
    }

    /**
     * The header or footer: a status line and, once set, the last-updated label.
     */
    public static class LoadingLayout extends LinearLayout {
        private final TextView mText;
        private final TextView mLabel;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    getResources().getDisplayMetrics());
            setMinimumHeight(56 * dp);
            setPadding(8 * dp, 8 * dp, 8 * dp, 8 * dp);
            mText = new TextView(context);
            mText.setGravity(Gravity.CENTER);
            addView(mText);
            mLabel = new TextView(context);
            mLabel.setGravity(Gravity.CENTER);
            mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            mLabel.setVisibility(GONE);
            addView(mLabel);
        }

        public void setLastUpdatedLabel(CharSequence label) {
            mLabel.setText(label);
            mLabel.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
        }
    }
}
