/*
 * Draws colored squares as a staircase rising from the bottom-left corner, one square per
 * SparseArray entry, over a fixed background color. It starts with five default entries, and
 * setColors replaces them. onMeasure records the height that onDraw uses to move the origin to the
 * bottom edge.
 */
package com.telvitor.ble_light.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.telvitor.ble_light.utils.DimensUtil;

public class CustomSceneImage extends View {

    private static final String TAG = "CustomSceneImage";
    private static final int RECT_W_H_DP = 36;
    private static final int RECT_GAP_DP = 6;

    private int mWidth;
    private int mHeight;
    /**
     * Values must be Integer colors, because onDraw casts each one.
     */
    private SparseArray<Object> mColors = new SparseArray<>();
    private Paint mPaint = new Paint();
    private final int mRectWH;
    private final int mRectGap;

    public void setColors(SparseArray<Object> colors){
        // Keeps the caller's array itself rather than a copy, so later changes to it show on the
        // next redraw.
        mColors = colors;
        invalidate();
    }

    private void init(){
        mColors.put(0, 0xFFFFFFFF);
        mColors.put(1, 0xFF00FF00);
        mColors.put(2, 0xFF0000FF);
        mColors.put(3, 0xFFFFFF00);
        mColors.put(4, 0xFFFF0000);
    }

    public CustomSceneImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "CustomSceneImage(context, attrs)");
        mRectWH = DimensUtil.dp2Px(context, RECT_W_H_DP);
        mRectGap = DimensUtil.dp2Px(context, RECT_GAP_DP);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With the origin at the bottom edge, squares are drawn upward at negative y.
        canvas.translate(0,mHeight);
        // Nothing has been drawn yet, so DST_ATOP fills the whole canvas with this color.
        canvas.drawColor(Color.parseColor("#ff476998"), PorterDuff.Mode.DST_ATOP);

        // fewer colors start further along the diagonal
        int start = 0;
        switch(mColors.size()) {
            case 0:
                start = 0;
                break;
            case 1:
                start = 2;
                break;
            case 2:
                start = 2;
                break;
            case 3:
                start = 1;
                break;
            case 4:
                start = 1;
                break;
            default:
                start = 0;
                break;
        }

        // each rectangle is shifted one gap right and up from the previous one
        for (int i = 0; i < mColors.size(); i++) {
            // For three colors start is 1: the first square spans x from one gap to one gap plus
            // the square size, with its bottom at minus two gaps. Each next square sits one gap
            // further right and up. A gap is 6 dp and a square 36 dp, so the squares overlap.
            int left = mRectGap * start;
            int bottom = mRectGap * (-start -1);
            // keyAt walks the keys in ascending order, so higher keys are drawn later and land on
            // top.
            mPaint.setColor((Integer) mColors.get(mColors.keyAt(i)));
            int top = bottom - mRectWH, right = left + mRectWH;
            Rect rect = new Rect(left, top, right, bottom);
            canvas.drawRect(rect, mPaint);
            start++;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stores the spec sizes, so onDraw uses the height from the latest measure.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
    }
}
