/*
 * Presents seven day checkboxes, Monday to Sunday, and keeps the selected days as a bitmask in
 * mPeriod, where bit n belongs to the day at position n. setPeriod loads a mask and refreshes the
 * boxes, tapping a box flips its bit, and getPeriod returns the current mask. Each box is a plain
 * CheckBox sized to share the screen width.
 */
package com.telvitor.ble_light.adapter;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ble.api.DataUtil;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.utils.DimensUtil;

/**
 * 重复周期适配器
 * （0代表无，1代表有。从高位到低位的bit位依次表示周日、周六、……周一七个bit位）
 */


public class ClockPeriodAdapter extends BaseAdapter {

    private final String TAG = "ClockPeriodAdapter";

    // 内容
    private final int[] mWeekTxtId = {R.string.clock_monday_text, R.string.clock_tuesday_text, R.string.clock_wednesday_text, R.string.clock_thursday_text, R.string.clock_friday_text, R.string.clock_saturday_text, R.string.clock_sunday_text};

    // 参数
    private Context mContext;
    /**
     * Bit 0 is Monday through bit 6, which is Sunday, so 65 (64 + 1) means Monday and Sunday.
     */
    private int mPeriod;

    public ClockPeriodAdapter(Context context) {
        this.mContext = context;
    }

    public int getPeriod() {
        return mPeriod;
    }

    public void setPeriod(int period) {
        this.mPeriod = period;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mWeekTxtId.length;
    }

    @Override
    public Integer getItem(int position) {
        return mWeekTxtId[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CheckBox cb;
        View v;
        if (convertView == null) {
            cb = new CheckBox(mContext);
            cb.setButtonDrawable(null);
            cb.setGravity(Gravity.CENTER);
            cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            cb.setBackgroundResource(R.drawable.clock_week_selector);
            cb.setTextColor(mContext.getResources().getColorStateList(R.color.week_textcolor_selector));
            // The seven boxes share the screen width minus 75dp equally. For example, with a
            // 1080px screen and 75dp equal to 225px, each box gets 855 / 7, cast to 122px.
            int width = (int) ((DimensUtil.getScreenWidth(mContext) - DimensUtil.dp2Px(mContext, 75)) / (float) getCount());
            int height = DimensUtil.dp2Px(mContext, 34);
            cb.setLayoutParams(new AbsListView.LayoutParams(width, height));
            v = cb;
        } else {
            v = convertView;
            cb = (CheckBox) convertView;
        }
        // Refresh item view.
        cb.setText(getItem(position));
        // The listener is detached before setChecked, so restoring a box from mPeriod does not
        // count as a tap and flip the bit again.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(((mPeriod >> position) & 1) == 1);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // XOR with 2^position flips only this day's bit. With mPeriod 5 (Monday and
                // Wednesday), tapping Wednesday (position 2) XORs 4 and leaves 1. The refresh then
                // redraws every box from the new mask.
                mPeriod ^= (int) Math.pow(2, position);
                Log.e(TAG, "重复周期=" + DataUtil.byteToBinaryString((byte) mPeriod));
                notifyDataSetChanged();
            }
        });
        return v;
    }
}
