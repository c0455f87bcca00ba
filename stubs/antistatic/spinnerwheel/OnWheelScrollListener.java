/*
 * Stand-in for antistatic.spinnerwheel.OnWheelScrollListener of the wheel widget library (served
 * by no registry), written from view/TimePickerDialog's calls.
 */
package antistatic.spinnerwheel;

public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    /** The wheel came to rest. */
    void onScrollingFinished(AbstractWheel wheel);
}
