package com.telvitor.ble_light.utils;

import android.content.Context;

/**
 * Screen size and dp conversion, both in pixels of the current display.
 */
public class DimensUtil {

	/**
	 * 屏幕宽度 (px)
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * dp 转 px, rounded to the nearest pixel.
	 */
	public static int dp2Px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
