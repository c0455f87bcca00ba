/*
 * Shows a non-cancelable password prompt for one device address. It counts down from 25 once a
 * second on a Timer thread and passes each value to the UI through mHandler. A listener set with
 * setListener hears each tick and the cancel button. When the typed number equals the expected
 * password, the dialog dismisses, saves the password and address in local databases, broadcasts
 * the correct-password action with the address, and starts SendTask to push a fixed series of
 * commands to that device. Every dismiss path also stops the countdown timer.
 */
package com.telvitor.ble_light.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.db.ConnectDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.ui.LightControlActivity;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.DimensUtil;
import com.telvitor.ble_light.utils.LeProxy;
import com.telvitor.ble_light.utils.Utoast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p/>
 * 控制时，输入密码的对话框，带有25s倒计时
 */
public class PwInputDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "PwInputDialog";

    /**
     * Bound to the thread that builds the dialog, so ticks sent from the timer thread update the
     * countdown text there; the message's what field carries the seconds left.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            mTvLeftTime.setText(String.valueOf(msg.what));
        }
    };

    /**
     * Expected password as a number; the parsed input is compared with it, and it is stored padded
     * with zeros to six digits.
     */
    private final int mRealPw;
    private final String mAddress;
    private EditText mEdt;
    private TextView mTvLeftTime;
    private Timer mTimer;
    private OnClickListener mListener;

    public PwInputDialog(Context context, String mac, int realPw) {
        super(context);
        mAddress = mac;
        mRealPw = realPw;
    }

    public PwInputDialog setListener(OnClickListener listener) {
        this.mListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_pw);
        setCancelable(false);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Dialog width is 90% of the screen width, e.g. a 1080 px screen gives 972 px.
        params.width = (int) (DimensUtil.getScreenWidth(getContext()) * 0.9f);

        initView();
    }

    private void initView() {
        mTvLeftTime = (TextView) findViewById(R.id.txt_count_down);
        mEdt = (EditText) findViewById(R.id.edt_pw);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        startTimer();
    }

    private void startTimer() {
        // The null check keeps a second call from starting a second countdown while one is
        // running.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                // The handler shows what before the decrement, so the text goes 25 down to 0 while
                // the listener gets one less each tick, 24 down to -1; the run that shows 0 drops
                // what to -1 and dismisses, giving 26 ticks over about 25 seconds.
                int what = 25;

                @Override
                public void run() {
                    try {
                        mHandler.sendEmptyMessage(what);
                        what--;
                        if(mListener != null) {
                            mListener.onTimeChanged(PwInputDialog.this,what);
                        }
                        if (what < 0) {
                            dismiss();
                            // dismiss already cancels the timer and nulls mTimer, so this call
                            // finds mTimer null and does nothing.
                            cancelTimer();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * Nulling mTimer after the cancel makes repeated calls harmless and lets startTimer create a
     * fresh timer.
     */
    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            Log.w(TAG, "dismiss()");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                if(mListener != null) {
                    mListener.cancel(this);
                }
                break;
            case R.id.btn_ok:
                String s = mEdt.getText().toString();
                // Empty input and a number that differs from mRealPw both show the same
                // wrong-password toast.
                if (s.length() == 0) {
                    Utoast.show(getContext(), R.string.control_error_wrong_pw2);

                } else if (Integer.parseInt(s) == mRealPw) {
                    dismiss();
                    /// 本地存储一份密码到数据库
                    LightDB db = new LightDB(getContext());
                    // %06d pads with zeros, e.g. 1234 is stored as "001234".
                    db.updatePassword(mAddress, String.format("%06d",mRealPw));
                    db.close();

                    /// 发送到LightControlActivity表示已经完成输入
                    addToAutoList();
                    Intent intent = new Intent(LightControlActivity.ACTION_CORRECT_PW);
                    intent.putExtra(LeProxy.EXTRA_DEVICE_MAC, mAddress);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                    /// 每500ms按步骤发送数据
                    SendTask task = new SendTask(s);
                    // Step 0 runs at once and each later step 500 ms apart, so the sends end at
                    // 2.5 s and the run at 3 s cancels the task's timer. The task owns its own
                    // Timer, separate from mTimer, so dismissing the dialog does not stop it.
                    task.timer.schedule(task,0,500);

                } else {
                    Utoast.show(getContext(), R.string.control_error_wrong_pw2);
                }
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Log.e(TAG,"dismiss()");
        // Cancelling here covers the cancel button, the correct-password path and the countdown's
        // own dismiss.
        cancelTimer();
    }

    private void addToAutoList(){
        ConnectDB db = new ConnectDB(getContext());
        db.insertMac(mAddress);
        db.close();
    }

    public interface OnClickListener {
        /**
         * onTimeChanged is called on the countdown Timer's background thread, not the thread that
         * built the dialog.
         */
        void onTimeChanged(PwInputDialog dialog, int time);
        void cancel(PwInputDialog dialog);
    }

    /**
     * Runs on its own timer thread, one step per 500 ms tick, and stops that timer once step
     * reaches the default branch.
     */
    private class SendTask extends TimerTask{

        int step;
        int inputPw;
        LeProxy leProxy;
        Timer timer = new Timer();

        SendTask(String pw){
            inputPw = Integer.parseInt(pw);
            leProxy = LeProxy.getInstance();
        }

        @Override
        public void run() {
            switch (step){
                case 0:
                    // inputPw equals mRealPw here, since the task starts only after the match.
                    // Step 1 sends nothing, which leaves a 1 s gap before the read request in step
                    // 2.
                    byte[] data = DataHelper.getPasswordData(inputPw, true);
                    leProxy.sendMsg(mAddress,data,LeProxy.uuid_char3);
                    break;
                case 1:
                    // 等待灯验证密码
                    break;
                case 2:
                    // 发送请求密码的数据
                    leProxy.sendMsg(mAddress,BleData.DATA_READ_PW,LeProxy.uuid_char3);
                    break;
                case 3:
                    // 请求灯光状态
                    leProxy.sendMsg(mAddress,BleData.DATA_READ_STATE,LeProxy.uuid_char3);
                    break;
                case 4:
                    // 发送RTC
                    leProxy.sendMsg(mAddress, DataHelper.getRtcData(), LeProxy.uuid_char3);
                    break;
                case 5:
                    // 设置时钟模式
                    LightDB db = new LightDB(getContext());
                    int clockState = db.getClockState(mAddress);
                    db.close();
                    // The fourth byte is the stored clock state cast to a byte; the first three
                    // bytes are fixed.
                    byte[] clockData ={(byte)0xb8,0x05,0x01,(byte)clockState};
                    leProxy.sendMsg(mAddress, clockData,LeProxy.uuid_char3);
                    break;
                default:
                    timer.cancel();
                    break;
            }
            // Advanced after every run, including the run that cancels the timer.
            step += 1;
        }
    }
}
