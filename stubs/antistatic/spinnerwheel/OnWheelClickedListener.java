/*
 * Stand-in for antistatic.spinnerwheel.OnWheelClickedListener of the wheel widget library (served
 * by no registry), written from view/TimePickerDialog's calls.
 */
package antistatic.spinnerwheel;

public interface OnWheelClickedListener {
    /** An item was tapped; itemIndex is its index. */
    void onItemClicked(AbstractWheel wheel, int itemIndex);
}
