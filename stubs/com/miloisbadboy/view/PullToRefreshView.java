// Stand-in for the PullToRefreshView widget: a vertical layout around one list whose pull down
// past the top calls the header listener and pull up past the end the footer listener.
package com.miloisbadboy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;

public class PullToRefreshView extends LinearLayout {
    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    private static final int IDLE = 0, HEADER = 1, FOOTER = 2;
    private OnHeaderRefreshListener mHeaderListener;
    private OnFooterRefreshListener mFooterListener;
    private int mState = IDLE;
    private float mDownY;
    private final int mSlop, mThreshold;

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = (int) (50 * getResources().getDisplayMetrics().density);
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        mHeaderListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        mFooterListener = listener;
    }

    /** Ends any refresh (a reload also ends a paging the fragment never completed). */
    public void onHeaderRefreshComplete() {
        mState = IDLE;
    }

    public void onFooterRefreshComplete() {
        if (mState == FOOTER) mState = IDLE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        pull(ev);
        return true;
    }

    /** Tracks one gesture; true (take over from the list) once it pulls past an edge. */
    private boolean pull(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                return dy > mSlop && atEdge(true) || dy < -mSlop && atEdge(false);
            case MotionEvent.ACTION_UP:
                if (dy > mThreshold && atEdge(true) && mState != HEADER && mHeaderListener != null) {
                    mState = HEADER;
                    mHeaderListener.onHeaderRefresh(this);
                } else if (dy < -mThreshold && atEdge(false) && mState == IDLE && mFooterListener != null) {
                    mState = FOOTER;
                    mFooterListener.onFooterRefresh(this);
                }
        }
        return false;
    }

    /** Whether the list shows its first (top) or last item fully, or has nothing to scroll. */
    private boolean atEdge(boolean top) {
        AdapterView<?> list = null;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AdapterView) list = (AdapterView<?>) getChildAt(i);
        }
        if (list == null || list.getChildCount() == 0) return true;
        if (top ? list.getFirstVisiblePosition() > 0 : list.getLastVisiblePosition() < list.getCount() - 1) return false;
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            if (top ? c.getTop() < list.getPaddingTop() : c.getBottom() > list.getHeight() - list.getPaddingBottom()) return false;
        }
        return true;
    }
}
