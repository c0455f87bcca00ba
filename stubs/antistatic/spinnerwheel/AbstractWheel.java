/*
 * Stand-in for antistatic.spinnerwheel.AbstractWheel of the wheel widget library (served by no
 * registry), written from view/TimePickerDialog's calls and built on android.widget.NumberPicker:
 * a wheel of numbers, scrolled or tapped (the item above or below) to pick one. The current item
 * is the picked index.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TextView;

import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheel extends NumberPicker {
    private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // picked by scrolling or tapping only, not typed
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                int oldState = mScrollState;
                mScrollState = scrollState;
                for (OnWheelScrollListener l : mScrollingListeners) {
                    if (oldState == SCROLL_STATE_IDLE) {
                        l.onScrollingStarted(AbstractWheel.this);
                    } else if (scrollState == SCROLL_STATE_IDLE) {
                        l.onScrollingFinished(AbstractWheel.this);
                    }
                }
            }
        });
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // outside a scroll the item changes by a tap on its neighbour
                if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    for (OnWheelClickedListener l : mClickingListeners) {
                        l.onItemClicked(AbstractWheel.this, newVal);
                    }
                }
            }
        });
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        String[] items = new String[adapter.getItemsCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = adapter.getItemText(i);
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(items.length - 1);
        setDisplayedValues(items);
        TextView itemText = adapter.getItemTextView(this);
        if (itemText != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextColor(itemText.getCurrentTextColor());
            setTextSize(itemText.getTextSize());
        }
    }

    public void setCurrentItem(int index) {
        setValue(index);
    }

    public int getCurrentItem() {
        return getValue();
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        mClickingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }
}
