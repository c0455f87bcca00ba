/*
 * Draws a circular color wheel as a ring around a filled center disc and lets the user pick a
 * color by touching the ring. The wheel is a square bitmap that is masked to a circle and
 * surrounded with the background color; useDefault builds it from a gradient and setTargetImage
 * builds it from an image file. Touches are converted to coordinates relative to the view center,
 * which index straight into that bitmap. The picked pixel colors the center disc, moves the ball
 * marker and is reported through OnColorChangedListener: onColorChange on press and drag,
 * onStopTrackingTouch on release. The radii are computed once, at construction, from the given
 * width and height.
 */
package com.telvitor.ble_light.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telvitor.ble_light.R;

public class ColorPickView extends View {

    private int mWidth, mHeight;
    /**
     * Ratio of inner to outer ring radius. The center disc covers this share of the wheel, so only
     * the outer band can be picked.
     */
    private static final float HMIN_CASE = 0.28f;
    /**
     * 圆环外半径（px）
     */
    private int mColorOuterRadius;
    /**
     * 圆环内半径（px）
     */
    private int mColorInnerRadius;
    /**
     * 坐标中心点
     */
    private Point mCenterPoint;
    private Paint mBackPaint;
    private Paint mCenterPaint;
    private Bitmap bitmapColorPoint;
    /**
     * 色轮点
     */
    private Point mColorPoint;
    private Paint mColorPointPaint;

    /**
     * Set by a press inside the ring and cleared on release. Drag events only pick colors while it
     * is set, so a drag begun on the center disc or outside the wheel does nothing.
     */
    private boolean isColorMode;
    private Bitmap bitmapBack;

    private float density;

    /**
     * Truncated distance of the latest touch from the center, recomputed for every event.
     */
    private int length;

    private OnColorChangedListener colorChangedListener;

    private final String TAG = "CamberedSeekBar2";

    private boolean colorEnable = true;

    private int mCenterColor = Color.WHITE;

    public ColorPickView(Context context, int w, int h) {
        super(context);
        init(w, h);
    }

    /**
     * Both radii come from the smaller side: for w=600 and h=800 the outer radius is 300 and the
     * inner one is (int)(300*0.28) = 84. useDefault must run after the radii are set, because it
     * sizes the wheel bitmap from them.
     */
    private void init(int w, int h) {
        density = getResources().getDisplayMetrics().density;
        mWidth = w;
        mHeight = h;
        float min = Math.min(w, h) / 2.0f;
        mColorOuterRadius = (int) min;
        mColorInnerRadius = (int) (mColorOuterRadius * HMIN_CASE);

        // Drawing and touch both use coordinates relative to the view center, so the wheel center
        // stays at (0, 0).
        mCenterPoint = new Point(0, 0);
        mBackPaint = new Paint();
        mBackPaint.setAntiAlias(true);
        mBackPaint.setStyle(Paint.Style.FILL);
        mBackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        useDefault();

        mColorPointPaint = new Paint();
        bitmapColorPoint = BitmapFactory.decodeResource(getResources(), R.mipmap.colorpicker_ball);
        // Starts at (0, 0), so no ball is drawn until a color is picked.
        mColorPoint = new Point();

        mCenterPaint = new Paint();
        mCenterPaint.setColor(mCenterColor);       //默认中心颜色
        mCenterPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Moves the origin to the view center so the wheel, the ball and the center disc can all
        // use center-relative coordinates.
        canvas.translate(mWidth / 2, mHeight / 2);

        // The wheel bitmap is 2R on a side, so offsetting it by -R centers it on the origin.
        canvas.drawBitmap(bitmapBack, mCenterPoint.x - mColorOuterRadius, mCenterPoint.y - mColorOuterRadius, mBackPaint);

        // The ball is drawn unless it is at (0, 0), the center, where resetColorPoint puts it to
        // hide it. A picked point is never there, as the ring leaves out the center.
        if (mColorPoint.x != 0 || mColorPoint.y != 0)
            canvas.drawBitmap(bitmapColorPoint, mColorPoint.x - bitmapColorPoint.getWidth() / 2, mColorPoint.y - bitmapColorPoint.getHeight() / 2, mColorPointPaint);

        // Drawn last, over the middle of the wheel, so only the ring between the inner and outer
        // radius stays visible. Its color shows the last pick or the value from setCenterColor.
        canvas.drawCircle(0, 0, mColorInnerRadius, mCenterPaint);
    }

    /**
     * Rebuilds the wheel bitmap from a sweep gradient and redraws. The gradient starts and ends
     * with the same color, so the wheel has no seam where it wraps around.
     */
    public void useDefault() {
        int circleWH = mColorOuterRadius * 2;
        int[] mColorArray = {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
                0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
        Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorPaint.setShader(new SweepGradient(0, 0, mColorArray, null));
        colorPaint.setStyle(Paint.Style.STROKE);
        // A stroke straddles its path, so a stroke 2R wide on a circle of radius R covers the
        // whole disc out to the bitmap edge and leaves no hole at the center.
        colorPaint.setStrokeWidth(circleWH);//设置画笔圆环的宽度为直径circleWH

        Bitmap bitmap = Bitmap.createBitmap(circleWH, circleWH, Bitmap.Config.ARGB_8888);//创建一张空位图
        Canvas canvas = new Canvas(bitmap);//实例化画布，在bitmap上画任何内容，都可以在canvas上反映
        canvas.translate(mColorOuterRadius, mColorOuterRadius);//挪动画布到中央
        Rect rect = new Rect(-mColorOuterRadius, -mColorOuterRadius, mColorOuterRadius, mColorOuterRadius);
        canvas.drawOval(new RectF(rect), colorPaint);

        Rect layer = new Rect(0, 0, circleWH, circleWH);

        Bitmap bm = Bitmap.createBitmap(circleWH, circleWH, Bitmap.Config.ARGB_8888);//创建一张空位图
        Canvas c = new Canvas(bm);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // A round rect with corner radius R on a 2R square is a full circle. Drawing the gradient
        // over it with SRC_IN keeps the gradient only inside that circle.
        RectF rf = new RectF(layer);
        int cR = mColorOuterRadius;
        c.drawRoundRect(rf, cR, cR, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(bitmap, layer, layer, paint);
        // DST_ATOP keeps the circle's pixels and fills the transparent corners with the background
        // color, so the square bitmap blends into the view.
        c.drawColor(getResources().getColor(R.color.background), PorterDuff.Mode.DST_ATOP);

        bitmapBack = bm;

        invalidate();
    }

    /**
     * 手指触摸事件
     *
     * @param event 事件
     * @return true消费，不往下
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Event coordinates are made relative to the view center to match the drawing origin.
        int mX_cur = (int) event.getX() - mWidth / 2;
        int mY_cur = (int) event.getY() - mHeight / 2;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                length = getLength(mX_cur, mY_cur, mCenterPoint.x, mCenterPoint.y);
                if (colorEnable) {
                    // Half the ball's width is kept clear of each ring edge so the ball never
                    // sticks out. With radii 300 and 84 and a 40 px ball, only distances from 104
                    // to 280 are accepted.
                    if (length <= mColorOuterRadius - bitmapColorPoint.getWidth() / 2 && length >= mColorInnerRadius + bitmapColorPoint.getWidth() / 2) {
                        isColorMode = true;
                        if (length <= mColorOuterRadius - bitmapColorPoint.getWidth() / 2 && length >= mColorInnerRadius + bitmapColorPoint.getWidth() / 2) {
                            mColorPoint.set(mX_cur, mY_cur);
                            try {
                                // Adding R turns center-relative coordinates into bitmap
                                // coordinates, so (-150, 0) reads pixel (150, 300). A read outside
                                // the bitmap throws IllegalArgumentException, which is caught and
                                // logged.
                                int color = bitmapBack.getPixel(mX_cur + mColorOuterRadius, mY_cur + mColorOuterRadius);
                                mCenterPaint.setColor(color);
                                // 这里，按下的时候也回调onColorChange，但是应该可以不回调onColorChange
                                if (colorChangedListener != null) {
                                    colorChangedListener.onColorChange(color);
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            invalidate();
                        }
                    }
                }
                // a press is then handled like a move as well
            case MotionEvent.ACTION_MOVE:
                length = getLength(mX_cur, mY_cur, mCenterPoint.x, mCenterPoint.y);
                if (isColorMode && colorEnable) {
                    if (length <= mColorOuterRadius - bitmapColorPoint.getWidth() / 2 && length >= mColorInnerRadius + bitmapColorPoint.getWidth() / 2) {
                        mColorPoint.set(mX_cur, mY_cur);
                        try {
                            int color = bitmapBack.getPixel(mX_cur + mColorOuterRadius, mY_cur + mColorOuterRadius);
                            mCenterPaint.setColor(color);
                            if (colorChangedListener != null) {
                                colorChangedListener.onColorChange(color);
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        invalidate();
                    }
                }
                break;
            // A release inside the ring reports the final color through onStopTrackingTouch. A
            // release outside the ring reports nothing.
            case MotionEvent.ACTION_UP:
                length = getLength(mX_cur, mY_cur, mCenterPoint.x, mCenterPoint.y);
                if (colorEnable) {
                    if (length <= mColorOuterRadius - bitmapColorPoint.getWidth() / 2 && length >= mColorInnerRadius + bitmapColorPoint.getWidth() / 2) {
                        isColorMode = true;
                        if (length <= mColorOuterRadius - bitmapColorPoint.getWidth() / 2 && length >= mColorInnerRadius + bitmapColorPoint.getWidth() / 2) {
                            mColorPoint.set(mX_cur, mY_cur);
                            try {
                                int color = bitmapBack.getPixel(mX_cur + mColorOuterRadius, mY_cur + mColorOuterRadius);
                                mCenterPaint.setColor(color);
                                if (colorChangedListener != null) {
                                    colorChangedListener.onStopTrackingTouch(color);
                                }
                                invalidate();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Cleared on every release, whether or not a color was picked, so the next drag
                // needs a new press in the ring.
                isColorMode = false;
                break;
        }
        // Every event is consumed, so the view keeps getting the move and release events of the
        // gesture.
        return true;
    }

    /**
     * 计算x与y对应的点与中心点的距离确定是否在圆内
     *
     * @param x  x坐标
     * @param y  y坐标
     * @param cx 中心点x坐标
     * @param cy 中心点y坐标
     * @return 距离
     */
    private int getLength(float x, float y, float cx, float cy) {
        // Truncated Euclidean distance: (3, 4) from (0, 0) gives 5, and (1, 1) gives 1.
        return (int) Math.sqrt(Math.pow(x - cx, 2) + Math.pow(y - cy, 2));
    }

    public void setOnColorChangedListener(OnColorChangedListener colorChangedListener) {
        this.colorChangedListener = colorChangedListener;
    }

    public void setColorEnabled(boolean enabled) {
        colorEnable = enabled;
    }

    /**
     * 将图片赋值为色轮
     *
     * @param realImagePath 文件路径
     */
    public void setTargetImage(String realImagePath) {
        // If the file decodes, the image is scaled to the 2R square and masked the same way
        // useDefault masks the gradient. Touches then sample the image's pixels instead of the
        // gradient.
        Bitmap bm = BitmapFactory.decodeFile(realImagePath);
        if (bm == null) {
            Log.e(TAG, "setTargetImage() - 指定路径的图片不存在：" + realImagePath);
            return;
        }
        Bitmap target = null;
        try {
            //缩放为View的大小
            bm = Bitmap.createScaledBitmap(bm, mColorOuterRadius * 2, mColorOuterRadius * 2,
                    true);
            target = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "setTargetImage() - 缩放/创建bitmap异常");
        }
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect layer = new Rect(0, 0, mColorOuterRadius * 2, mColorOuterRadius * 2);
        RectF rLayer = new RectF(layer);
        // Same circular mask and background fill as in useDefault.
        canvas.drawRoundRect(rLayer, mColorOuterRadius, mColorOuterRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, layer, layer, paint);
        canvas.drawColor(getResources().getColor(R.color.background),
                PorterDuff.Mode.DST_ATOP);

        // Replaces the wheel that getPixel reads from. The ball position and the center color are
        // left as they were.
        bitmapBack = target;

        invalidate();
    }

    public void setCenterColor(int color) {
        // Changes only the center disc; the ball does not move and the listener is not called.
        mCenterPaint.setColor(color);
        invalidate();
    }

    public void resetColorPoint() {
        // onDraw treats (0, 0) as no ball. No invalidate is made here, so the ball disappears on
        // the next redraw.
        mColorPoint.set(0, 0);
    }

    /**
     * Callbacks for picks: onColorChange fires on press and drag, and onStopTrackingTouch fires on
     * a release inside the ring.
     */
    public interface OnColorChangedListener {
        void onColorChange(int color);

        void onStartTrackingTouch(int color);

        void onStopTrackingTouch(int color);
    }
}
