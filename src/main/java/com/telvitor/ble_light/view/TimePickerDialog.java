/*
 * Hour and minute picker dialog built on two vertical spinner wheels. mHour and mMinute start from
 * the constructor, place the wheels on creation, and then follow wheel clicks and finished scrolls
 * through updateTime. Both buttons dismiss; only OK reports the wheels' current items to the
 * OnTimeSetListener.
 */
package com.telvitor.ble_light.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelClickedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.utils.DimensUtil;

public class TimePickerDialog extends Dialog implements View.OnClickListener{

    private WheelVerticalView mHourWheel;
    private WheelVerticalView mMinuteWheel;
    private OnTimeSetListener mListener;

    /**
     * Used as wheel indices at creation; each adapter starts at 0, so an index equals the value
     * shown, e.g. index 7 shows "07".
     */
    private int mHour;
    private int mMinute;

    /**
     * A tapped item becomes the current item at once and is then recorded, as after a finished
     * scroll.
     */
    private OnWheelClickedListener mOnWheelClickedListener = new OnWheelClickedListener() {
        @Override
        public void onItemClicked(AbstractWheel wheel, int itemIndex) {
            wheel.setCurrentItem(itemIndex);
            updateTime(wheel);
        }
    };

    private OnWheelScrollListener mOnWheelScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(AbstractWheel wheel) {

        }

        @Override
        public void onScrollingFinished(AbstractWheel wheel) {
            updateTime(wheel);
        }
    };

    public TimePickerDialog(Context context, OnTimeSetListener listener,int hour,int minute){
        super(context);
        mListener = listener;
        mHour = hour;
        mMinute = minute;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_time_picker);

        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (DimensUtil.getScreenWidth(getContext()) * 0.9f);

        /// 小时
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(getContext(),0,23,"%02d");
        hourAdapter.setItemResource(R.layout.item_time_wheel);
        hourAdapter.setItemTextResource(R.id.text);
        mHourWheel = (WheelVerticalView) findViewById(R.id.wheel_hour);
        mHourWheel.setViewAdapter(hourAdapter);
        mHourWheel.setCurrentItem(mHour);
        mHourWheel.addClickingListener(mOnWheelClickedListener);
        mHourWheel.addScrollingListener(mOnWheelScrollListener);

        /// 分钟
        NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(getContext(),0,59,"%02d");
        minuteAdapter.setItemResource(R.layout.item_time_wheel);
        minuteAdapter.setItemTextResource(R.id.text);
        mMinuteWheel = (WheelVerticalView) findViewById(R.id.wheel_minute);
        mMinuteWheel.setViewAdapter(minuteAdapter);
        mMinuteWheel.setCurrentItem(mMinute);
        mMinuteWheel.addClickingListener(mOnWheelClickedListener);
        mMinuteWheel.addScrollingListener(mOnWheelScrollListener);

        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
    }

    /**
     * One pair of listeners serves both wheels, so the wheel's view id decides which field takes
     * the current item.
     */
    private void updateTime(AbstractWheel wheel){
        if(wheel.getId() == R.id.wheel_hour)
            mHour = wheel.getCurrentItem();
        if(wheel.getId() == R.id.wheel_minute)
            mMinute = wheel.getCurrentItem();
    }

    @Override
    public void onClick(View v) {
        // Dismisses on either button first. OK then reads the wheels' current items directly
        // rather than mHour and mMinute.
        dismiss();
        if(mListener != null){
            if(v.getId() == R.id.tv_ok) {
                mListener.onTimeSet(this, mHourWheel.getCurrentItem(), mMinuteWheel.getCurrentItem());
            }
        }
    }

    public interface OnTimeSetListener{
        /**
         * hour is in 0 to 23 and minute in 0 to 59, since they are wheel indices over adapters
         * starting at 0.
         */
        void onTimeSet(TimePickerDialog dialog,int hour,int minute);
    }
}
