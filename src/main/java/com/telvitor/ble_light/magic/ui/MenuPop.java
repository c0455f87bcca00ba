/*
 * Shows a wrap-content popup menu whose connect, disconnect and change-picture entries all report
 * clicks to the single listener passed in by the caller. The turn-on and turn-off entries of the
 * shared layout are always hidden. The caller chooses the visible entries with updateMenus or
 * updateMenus2 before showing the popup. A touch released outside the menu's inner layout
 * dismisses the popup.
 */
package com.telvitor.ble_light.magic.ui;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvitor.ble_light.R;

class MenuPop extends PopupWindow implements View.OnTouchListener {

    private Context context;
    private View mainView;

    private TextView connect;
    private TextView disconnect;
    private TextView change_pic;

    private View.OnClickListener listener;

    MenuPop(Context context, View.OnClickListener listener){
        super(context);
        this.context = context;
        this.listener = listener;
        initView();
    }

    private void initView() {
        mainView = LayoutInflater.from(context).inflate(R.layout.control_menu_view, null);
        // Being focusable lets the popup receive key input such as back.
        setFocusable(true);
        setContentView(mainView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new PaintDrawable());

        connect     = (TextView) mainView.findViewById(R.id.action_connect);
        disconnect  = (TextView) mainView.findViewById(R.id.action_disconnect);
        change_pic  = (TextView) mainView.findViewById(R.id.action_change_picture);

        // The root view listens for touches so that releases on the area around the inner layout
        // reach onTouch.
        mainView.setOnTouchListener(this);
        connect.setOnClickListener(listener);
        disconnect.setOnClickListener(listener);
        change_pic.setOnClickListener(listener);

        mainView.findViewById(R.id.action_turn_on).setVisibility(View.GONE);
        mainView.findViewById(R.id.action_turn_off).setVisibility(View.GONE);
    }

    /**
     * Exactly one of connect and disconnect is shown, chosen by connected, and the change-picture
     * entry follows changeBackground.
     */
    void updateMenus(boolean connected, boolean turnOn, boolean changeBackground) {
        if (connected) {
            connect.setVisibility(View.GONE);
            disconnect.setVisibility(View.VISIBLE);
        } else {
            connect.setVisibility(View.VISIBLE);
            disconnect.setVisibility(View.GONE);
        }
        if (changeBackground) {
            change_pic.setVisibility(View.VISIBLE);
        } else {
            change_pic.setVisibility(View.GONE);
        }
    }

    /**
     * Hides both connection entries whatever the link state, leaving at most the change-picture
     * entry visible.
     */
    void updateMenus2(boolean turnOn, boolean changeBackground) {
        connect.setVisibility(View.GONE);
        disconnect.setVisibility(View.GONE);
        change_pic.setVisibility(changeBackground? View.VISIBLE:View.GONE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Bounds of the inner menu layout, in its parent's coordinates, checked against the touch
        // point.
        int top = mainView.findViewById(R.id.control_menu_lay).getTop();
        int left = mainView.findViewById(R.id.control_menu_lay).getLeft();
        int bottom = mainView.findViewById(R.id.control_menu_lay).getBottom();
        int right = mainView.findViewById(R.id.control_menu_lay).getRight();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // dismiss when the touch is released outside the menu area
        if(event.getAction() == MotionEvent.ACTION_UP){
            if(y<top || y>bottom || x<left || x>right){
                dismiss();
            }
        }
        // Returning true consumes every touch on the root view, including touches inside the menu
        // area.
        return true;
    }
}
