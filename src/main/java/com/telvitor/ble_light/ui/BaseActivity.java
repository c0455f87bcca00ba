/*
 * Base screen holding what every activity of the app shares: dialog and settings shortcuts, and
 * tracking of whether the app has gone to the background. onStop and onResume keep a static
 * isActive flag common to all subclasses. Going to the background starts a one-shot 30-second
 * timer and puts the BLE service in the foreground with the main notification, and coming back
 * stops both and restarts delayed auto-connect. keepDialog uses reflection to decide whether a
 * dismiss actually closes the dialog.
 */
package com.telvitor.ble_light.ui;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ble.ble.BleService;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.utils.LeProxy;
import com.telvitor.ble_light.utils.NotificationUtil;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static so that moving between two of the app's own activities does not count as leaving and
     * re-entering the foreground.
     */
    public static boolean isActive = false;
    /**
     * Non-null only while the 30-second background check is pending.
     */
    private Timer mTimer = null;

    /**
     * 弹出框
     */
    public void showAlertDialog(int message_id, int ok, DialogInterface.OnClickListener ok_listener, DialogInterface.OnClickListener cancel_listener) {
        // The dialog cannot be cancelled by back or an outside touch, so the user must choose one
        // of the two buttons.
        new AlertDialog.Builder(this)
                .setMessage(message_id)
                .setPositiveButton(ok, ok_listener)
                .setNegativeButton(R.string.dialog_cancel, cancel_listener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * 跳转到设置界面
     */
    public void goAppDetailsActivity() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * 请求打开位置信息
     */
    public void requestEnableLocationService() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * 开启定时器
     */
    protected void startTimer() {
        // A second call while the timer is pending does nothing, so the 30 seconds count from the
        // first time the app went to the background.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Only logs; on both paths the timer is then released so a later startTimer
                    // can create a new one.
                    if (!isActive)
                        Log.e("BaseActivity", "退到后台30s后仍处于后台");
                    stopTimer(); // 关闭定时器
                }
            }, 30000);
        }
    }

    /**
     * 关闭定时器
     */
    protected void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop also runs when switching to another of the app's screens; the process check keeps
        // that case from counting as going to the background.
        if (!isAppOnForeground()) {
            Log.w("BaseActivity", "进入后台");
            this.startTimer();
            isActive = false;

            // The service can be null, for example before it is bound; then only the flag and the
            // timer change.
            BleService service = LeProxy.getInstance().getBleService();
            if (service != null) {
                LeProxy.getInstance().cancelAutoConnect();
                service.startForeground(NotificationUtil.NOTIFICATION_MAIN_ID, NotificationUtil.getMainNotification(this));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume after going to the background acts, since isActive stays true
        // while the user moves between screens.
        if (!isActive) {
            Log.i("BaseActivity", "进入前台");
            this.stopTimer();
            isActive = true;

            BleService service = LeProxy.getInstance().getBleService();
            if (service != null) {
                // true also removes the notification shown by startForeground in onStop.
                service.stopForeground(true);
                LeProxy.getInstance().startAutoDelayTimer();
            }
        }
    }

    /**
     * 检测app是否在前台
     */
    protected boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list is treated as not in the foreground.
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only this app's own process counts, and only at IMPORTANCE_FOREGROUND; a visible but
            // lower importance returns false.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    /**
     * 通过反射修改 mShowing，控制 dismiss() 是否真正关闭对话框
     */
    protected void keepDialog(DialogInterface dialog, boolean keep) {
        // Any reflection failure is only printed, and dismiss() is then never reached, so the
        // dialog stays open.
        try {
            // mShowing is declared by android.app.Dialog itself, which androidx's AlertDialog
            // extends only through other classes.
            Field field = Dialog.class.getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, !keep); // false - dismiss, true - don't dismiss
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
