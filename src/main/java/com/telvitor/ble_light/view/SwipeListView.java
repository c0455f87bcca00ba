package com.telvitor.ble_light.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.telvitor.ble_light.R;

/**
 * ListView whose rows slide left to show their right part (R.dimen.list_right_item_w wide). The
 * row view itself is scrolled, so a row layout shows its right part only if that part lies past
 * the list's right edge, e.g. a horizontal LinearLayout with a match_parent content view followed
 * by the fixed-width right item. A tap that is not a slide goes to the list as usual, so
 * OnItemClickListener still opens the row.
 */
public class SwipeListView extends ListView {

    /**
     * Called by the adapter when a view in a row's right part is clicked.
     */
    public interface OnRightItemClickListener {
        void onRightItemClick(View row, View clicked, int position);
    }

    /** 右边项宽度 (px) */
    private final int mRightWidth;
    private final int mTouchSlop;

    private float mDownX, mDownY;
    /** Row under the finger and its scroll at ACTION_DOWN */
    private View mTouchRow;
    private int mStartScrollX;
    private boolean isSliding;
    /** Row whose right part is shown, or null */
    private View mOpenRow;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRightWidth = getResources().getDimensionPixelSize(R.dimen.list_right_item_w);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A recycled row must not come back with its right part still shown.
        setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                hiddenRight(view);
            }
        });
    }

    /**
     * 隐藏右边项: slides the row back.
     */
    public void hiddenRight(View row) {
        row.scrollTo(0, 0);
        if (row == mOpenRow) {
            mOpenRow = null;
        }
    }

    private void showRight(View row) {
        row.scrollTo(mRightWidth, 0);
        mOpenRow = row;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                isSliding = false;
                int position = pointToPosition((int) mDownX, (int) mDownY);
                mTouchRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                // Touching anywhere else closes the row that is open.
                if (mOpenRow != null && mOpenRow != mTouchRow) {
                    hiddenRight(mOpenRow);
                }
                mStartScrollX = mTouchRow == null ? 0 : mTouchRow.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (!isSliding && mTouchRow != null && Math.abs(dx) > mTouchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    isSliding = true;
                    // The list and the row's views saw the press: cancel it, so no click follows.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (isSliding) {
                    int scrollX = (int) (mStartScrollX - dx);
                    mTouchRow.scrollTo(Math.max(0, Math.min(mRightWidth, scrollX)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isSliding) {
                    isSliding = false;
                    // Released past half way it opens, otherwise it slides back.
                    if (mTouchRow.getScrollX() > mRightWidth / 2) {
                        showRight(mTouchRow);
                    } else {
                        hiddenRight(mTouchRow);
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
