/*
 * Shows toasts through one shared static Toast, so a new message replaces the one on screen
 * instead of queueing behind it. The text and resource-id overloads default to a short duration,
 * and the toastOnUiThread variants post the call to an Activity's UI thread so background threads
 * can use it.
 */
package com.telvitor.ble_light.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class Utoast {
	/**
	 * Made with the application's Context, so no Activity is kept.
	 */
	private static Toast mToast;

	public static void show(Context context, CharSequence text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	public static void show(Context context, int resId) {
		show(context, resId, Toast.LENGTH_SHORT);
	}

	/**
	 * The first call creates the toast; later calls only change its text and duration before
	 * showing it again.
	 */
	public static void show(Context context, CharSequence text, int duration) {
		switch (duration) {
			case Toast.LENGTH_SHORT:
				if (mToast == null) {
					mToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
				} else {
					mToast.setText(text);
					mToast.setDuration(Toast.LENGTH_SHORT);
				}
				break;
			case Toast.LENGTH_LONG:
				if (mToast == null) {
					mToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG);
				} else {
					mToast.setText(text);
					mToast.setDuration(Toast.LENGTH_LONG);
				}
				break;
		}
		mToast.show();
	}

	public static void show(Context context, int resId, int duration) {
		switch (duration) {
			case Toast.LENGTH_SHORT:
				if (mToast == null) {
					mToast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
				} else {
					mToast.setText(resId);
					mToast.setDuration(Toast.LENGTH_SHORT);
				}
				break;
			case Toast.LENGTH_LONG:
				if (mToast == null) {
					mToast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_LONG);
				} else {
					mToast.setText(resId);
					mToast.setDuration(Toast.LENGTH_LONG);
				}
				break;
		}
		mToast.show();
	}

	public static void toastOnUiThread(final Activity context, final String str) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
        Utoast.show(context, str);
			}
		});
	}

	public static void toastOnUiThread(final Activity context, final int strId) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utoast.show(context, strId);
			}
		});
	}

	/**
	 * Cancels the shared toast, whichever instance calls it.
	 */
	public void cancel() {
		if (mToast != null) {
			mToast.cancel();
		}
	}
}
