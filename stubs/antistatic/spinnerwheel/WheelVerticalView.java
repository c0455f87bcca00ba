/*
 * Stand-in for antistatic.spinnerwheel.WheelVerticalView of the wheel widget library (served by
 * no registry), written from view/TimePickerDialog's calls: the vertical wheel that layouts name.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

public class WheelVerticalView extends AbstractWheel {

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
