/*
 * Slide switch drawn from an off background, an on background and a thumb bitmap. Touches update
 * mX_cur, and while a finger is down the thumb follows it. onDraw picks the on or off background
 * by whether mX_cur is past half the background width. A release decides the state by its x and
 * always calls OnChangeListener, while setChecked moves the thumb for code-driven changes without
 * calling it.
 */
package com.telvitor.ble_light.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telvitor.ble_light.R;

public class InductionSwitch extends View implements View.OnTouchListener {

    private Bitmap mBg_off, mBg_on, mThumb;

    /**
     * Settled state, which sets the thumb position when no slide is in progress.
     */
    private boolean mChecked;

    private boolean isSliding;

    /**
     * Last finger x, or the thumb center after a release or setChecked. onDraw reads it to choose
     * the background and to place the sliding thumb.
     */
    private float mX_cur;
    private float mX_down;

    private OnChangeListener listener;

    public InductionSwitch(Context context) {
        super(context);
        this.init();
    }

    public InductionSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public InductionSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    private void init(){
        this.mBg_off = BitmapFactory.decodeResource(this.getResources(), R.mipmap.control_induction_switch_bg_unchecked);
        this.mBg_on = BitmapFactory.decodeResource(this.getResources(), R.mipmap.control_induction_switch_bg_checked);
        this.mThumb = BitmapFactory.decodeResource(this.getResources(), R.mipmap.control_induction_switch_dot);

        // The view listens to its own touches.
        this.setOnTouchListener(this);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Matrix matrix = new Matrix();
        Paint paint = new Paint();

        // Left of the middle shows the off background; for a 100 px background that means x below
        // 50.
        if (this.mX_cur < (this.mBg_on.getWidth() / 2)) {
            canvas.drawBitmap(this.mBg_off, matrix, paint);
        } else {
            canvas.drawBitmap(this.mBg_on, matrix, paint);
        }

        float left;
        // While sliding, the thumb is centered under the finger. Otherwise it sits at the right
        // end if checked and at the left end if not.
        if (this.isSliding) {
            if (this.mX_cur >= this.mBg_on.getWidth()) {
                left = this.mBg_on.getWidth() - this.mThumb.getWidth() / 2;
            } else {
                left = this.mX_cur - this.mThumb.getWidth() / 2;
            }
        } else if (this.mChecked) {
            left = this.mBg_on.getWidth() - this.mThumb.getWidth();
        } else {
            left = 0;
        }

        // Keeps the thumb inside the background: with a 100 px background and a 40 px thumb, a
        // finger at 90 gives left 70, which is clamped to 60.
        if (left < 0) {
            left = 0;
        } else if (left > this.mBg_on.getWidth() - this.mThumb.getWidth()) {
            left = this.mBg_on.getWidth() - this.mThumb.getWidth();
        }

        canvas.drawBitmap(this.mThumb, left, 0, paint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Presses outside the background bitmap are not consumed, so the rest of that
                // gesture is not delivered to this view.
                if (event.getX() > this.mBg_off.getWidth() || event.getY() > this.mBg_off.getHeight()) {
                    return false;
                }
                this.isSliding = true;
                this.mX_down = event.getX();
                this.mX_cur = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                this.mX_cur = event.getX();
                break;

            case MotionEvent.ACTION_UP:
                this.isSliding = false;
                // A release at or past half the width turns the switch on. The thumb center is set
                // so onDraw picks the matching background, e.g. 100 - 20 = 80 for on.
                if (event.getX() >= this.mBg_on.getWidth() / 2) {
                    this.mChecked = true;
                    this.mX_cur = this.mBg_on.getWidth() - this.mThumb.getWidth() / 2;
                } else {
                    this.mChecked = false;
                    this.mX_cur = this.mThumb.getWidth() / 2;
                }
                // Called on every release, even when the state did not change.
                if (this.listener != null) {
                    this.listener.onChange(this, this.mChecked);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A drag taken away, e.g. by a scrolling parent, keeps the state: the thumb goes
                // back to it and the listener is not told.
                this.isSliding = false;
                this.setChecked(this.mChecked);
                break;
        }

        this.invalidate();

        return true;
    }

    public void setChecked(boolean isChecked){
        if(isChecked) {
            // Uses the same thumb-center positions as a release but does not call the listener.
            this.mX_cur = this.mBg_off.getWidth() - this.mThumb.getWidth() / 2;
        } else {
            this.mX_cur = this.mThumb.getWidth() / 2;
        }
        this.invalidate();
        this.mChecked = isChecked;
    }

    public void setOnChangeListener(OnChangeListener listener){
        this.listener = listener;
    }

    public interface OnChangeListener {
        void onChange(InductionSwitch view, boolean isOn);
    }
}
