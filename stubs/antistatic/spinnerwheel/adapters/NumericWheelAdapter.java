/*
 * Stand-in for antistatic.spinnerwheel.adapters.NumericWheelAdapter of the wheel widget library
 * (served by no registry), written from view/TimePickerDialog's calls: the numbers minValue to
 * maxValue, as text in the given format.
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

public class NumericWheelAdapter {
    private final Context mContext;
    private final int mMinValue;
    private final int mMaxValue;
    private final String mFormat;
    private int mItemResource;
    private int mItemTextResource;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        mContext = context;
        mMinValue = minValue;
        mMaxValue = maxValue;
        mFormat = format;
    }

    /** The layout of an item; its text view gives the wheel's text colour and size. */
    public void setItemResource(int itemResource) {
        mItemResource = itemResource;
    }

    /** The id of the text view in the item layout. */
    public void setItemTextResource(int itemTextResource) {
        mItemTextResource = itemTextResource;
    }

    public int getItemsCount() {
        return mMaxValue - mMinValue + 1;
    }

    /** Item index is value - minValue. */
    public String getItemText(int index) {
        return String.format(mFormat, mMinValue + index);
    }

    /** The item layout's text view, or null when no item layout is set. */
    public TextView getItemTextView(ViewGroup parent) {
        if (mItemResource == 0) {
            return null;
        }
        return (TextView) LayoutInflater.from(mContext).inflate(mItemResource, parent, false)
                .findViewById(mItemTextResource);
    }
}
