/*
 * Popup menu of device actions inflated from a layout. Every item's click goes to the one listener
 * passed in, which can tell the items apart by view id. updateMenus or updateMenus2 set which
 * items are visible and should be called before the popup is shown. A release on the popup's
 * content outside the menu layout dismisses it.
 */
package com.telvitor.ble_light.view;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvitor.ble_light.R;

public class CtrlMenuPopupWindow extends PopupWindow implements View.OnTouchListener {
    private Context context;
    private View mainView;
    private TextView connect, disconnect, turn_on, turn_off, change_pic;
    private View.OnClickListener listener;

    public CtrlMenuPopupWindow(Context context, View.OnClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        // initView runs here, so the item views exist before any updateMenus call.
        initView();
    }

    private void initView() {
        //相应的布局，之前在xml里面的控件在这里申明一下
        mainView = LayoutInflater.from(context).inflate(R.layout.control_menu_view, null);
        // A focusable popup takes key and touch focus while it is shown.
        this.setFocusable(true);
        this.setContentView(mainView);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //背景颜色透明度
        this.setBackgroundDrawable(new PaintDrawable());
        connect = (TextView) mainView.findViewById(R.id.action_connect);
        disconnect = (TextView) mainView.findViewById(R.id.action_disconnect);
        turn_on = (TextView) mainView.findViewById(R.id.action_turn_on);
        turn_off = (TextView) mainView.findViewById(R.id.action_turn_off);
        change_pic = (TextView) mainView.findViewById(R.id.action_change_picture);
        // The touch listener sits on the root view, so onTouch gets coordinates in the root's
        // space, the same space as the menu layout's bounds.
        mainView.setOnTouchListener(this);
        connect.setOnClickListener(listener);
        disconnect.setOnClickListener(listener);
        turn_on.setOnClickListener(listener);
        turn_off.setOnClickListener(listener);
        change_pic.setOnClickListener(listener);
    }

    /**
     * 根据设备连接状态刷新菜单
     * @param connected -- true：已连接；false：未连接；
     * @param turnON -- true：已打开；false：未打开；
     * @param showChangeBackground -- true：显示；false：隐藏；
     */
    public void updateMenus(boolean connected, boolean turnON, boolean showChangeBackground) {
        // Only actions that fit the state are offered. When connected, disconnect shows plus
        // exactly one of on and off; connected with turnON false shows disconnect and turn on.
        // When not connected, only connect shows.
        if(connected) {
            connect.setVisibility(View.GONE);
            disconnect.setVisibility(View.VISIBLE);
            if(turnON) {
                turn_on.setVisibility(View.GONE);
                turn_off.setVisibility(View.VISIBLE);
            } else {
                turn_on.setVisibility(View.VISIBLE);
                turn_off.setVisibility(View.GONE);
            }
        } else {
            connect.setVisibility(View.VISIBLE);
            disconnect.setVisibility(View.GONE);
            turn_on.setVisibility(View.GONE);
            turn_off.setVisibility(View.GONE);
        }
        change_pic.setVisibility(showChangeBackground ? View.VISIBLE : View.GONE);
    }

    public void updateMenus2(boolean connected, boolean showChangeBackground) {
        // All four connection and power items are hidden whatever connected is; only the picture
        // item follows showChangeBackground.
        connect.setVisibility(View.GONE);
        disconnect.setVisibility(View.GONE);
        turn_on.setVisibility(View.GONE);
        turn_off.setVisibility(View.GONE);
        change_pic.setVisibility(showChangeBackground ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Bounds of the menu layout in its parent's coordinates.
        int top = mainView.findViewById(R.id.control_menu_lay).getTop();
        int left = mainView.findViewById(R.id.control_menu_lay).getLeft();
        int bottom = mainView.findViewById(R.id.control_menu_lay).getBottom();
        int right = mainView.findViewById(R.id.control_menu_lay).getRight();

        int x = (int) event.getX();
        int y = (int) event.getY();
        // Only the release is checked, so a press that starts outside the menu and ends inside it
        // keeps the menu open.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (y < top || y > bottom || x < left || x > right) {
                dismiss();
            }
        }
        // Returning true consumes every touch on the root view.
        return true;
    }
}
