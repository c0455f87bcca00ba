package com.telvitor.ble_light.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.DimensUtil;
import com.telvitor.ble_light.utils.LeProxy;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Lets the user change a light's password over BLE. Submit checks that the old password equals
 * entity.getPassword() and that the new one has at least six characters and parses as a
 * non-negative int. It then passes the new password to OnOkListener, closes the dialog and starts
 * a PwTask. PwTask runs on its own Timer and sends a write, a read-back and a flash-off through
 * the LeProxy singleton, one message per 100 ms tick. Cancel sends flash-off at once and clears
 * both fields. mLeProxy is fetched in onCreate, so the buttons depend on the dialog having been
 * created.
 */
public class SetPasswordDialog extends Dialog implements View.OnClickListener {

	private EditText et_password_old;
	private EditText et_password_new;
	private Context context;
	private LightEntity entity;
	private LeProxy mLeProxy;
	private OnOkListener listener;

	public SetPasswordDialog(Context context) {
		super(context);
		this.context = context;
	}

	public SetPasswordDialog(Context context, LightEntity entity) {
		super(context);
		this.context = context;
		this.entity = entity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.setting_dialog_pw_title);
		this.setCancelable(false);
		this.setContentView(R.layout.dialog_password_setting);
		mLeProxy = LeProxy.getInstance();
		this.getWindow().getAttributes().width = (int) (DimensUtil
				.getScreenWidth(getContext()) * 0.9F);
		initView();
	}

	private void initView() {
		et_password_old = (EditText) this
				.findViewById(R.id.password_et_old);
		et_password_new = (EditText) this
				.findViewById(R.id.password_et_new);
		et_password_old.setHint(R.string.setting_pw_must_6);
		et_password_new.setHint(R.string.setting_pw_must_6);
		this.findViewById(R.id.password_btn_cancel).setOnClickListener(this);
		this.findViewById(R.id.password_btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.password_btn_cancel:// 取消
			mLeProxy.sendMsg(entity.getMac(), BleData.DATA_FLASH_OFF,
					LeProxy.uuid_char1);
			et_password_old.setText("");
			et_password_new.setText("");
			this.cancel();
			break;
		case R.id.password_btn_submit:
			String oldPassword = et_password_old.getText().toString().trim();
			String newPassword = et_password_new.getText().toString().trim();
			// An empty old password is reported before the comparison, with its own message.
			if (oldPassword.length() == 0) {
				Toast.makeText(context, R.string.setting_oldpw_null,
						Toast.LENGTH_LONG).show();
				return;
			}
			// Both values are compared exactly after trimming, so case and inner spaces must
			// match.
			if (!(oldPassword.equals(entity.getPassword()))) {
				Log.e("密码设置", "old password mismatch");
				Toast.makeText(context, R.string.setting_toast_pw,
						Toast.LENGTH_LONG).show();
				return;
			}
			// Besides having at least 6 characters, PwTask parses the new password with
			// Integer.parseInt. It must therefore be decimal digits within int range, so any
			// other text is refused like a short one.
			int newPw;
			try {
				newPw = Integer.parseInt(newPassword);
			} catch (NumberFormatException e) {
				newPw = -1;
			}
			// Examples: "12345" fails on length. "abcdef" fails to parse and becomes -1. "-123456"
			// parses but is negative. "9999999999" overflows int, so parsing throws and it becomes
			// -1. "123456" passes.
			if (newPassword.length() < 6 || newPw < 0) {
				Toast.makeText(context, R.string.setting_illegal_pw, Toast.LENGTH_LONG).show();
				return;
			}
			if (entity != null) {
				if (listener != null) {
					// The listener gets the new password before any BLE message is sent, so it
					// sees the value before the light has been told.
					listener.getText(newPassword);
				}
				et_password_old.setText("");
				et_password_new.setText("");
				this.cancel();
				// The task starts now and then runs every 100 ms. Step 0 at 0 ms writes the
				// password, step 1 at 100 ms reads it back, step 2 at 200 ms sends flash-off, and
				// step 3 at 300 ms cancels its timer.
				PwTask task = new PwTask(entity.getMac(), newPassword);
				task.timer.schedule(task, 0, 100);
			} else {
				Log.e("SetPasswordDialog", "LightEntity is null.");
				return;
			}
			break;
		}
	}

	/** 依次写入新密码、读取密码、关闭闪烁 */
	private class PwTask extends TimerTask {

		/**
		 * Advanced after every run, including the one that cancels, and selects which message the
		 * next tick sends.
		 */
		int step = 0;
		int newPw;
		/**
		 * Each task owns its Timer, so every successful submit starts a separate background timer
		 * thread.
		 */
		Timer timer = new Timer();
		String address;

		PwTask(String adr, String pw) {
			// Parsing cannot fail here, because onClick has already parsed the same string before
			// creating the task.
			newPw = Integer.parseInt(pw);
			address = adr;
		}

		@Override
		public void run() {
			switch (step) {
			case 0:
				mLeProxy.sendMsg(address, DataHelper.getPasswordData(newPw, false),
						LeProxy.uuid_char3);
				break;
			case 1:
				mLeProxy.sendMsg(address, BleData.DATA_READ_PW,
						LeProxy.uuid_char3);
				break;
			case 2:
				mLeProxy.sendMsg(address, BleData.DATA_FLASH_OFF,
						LeProxy.uuid_char1);
				break;
			default:
				// Cancelling the timer stops any further runs and ends its thread.
				timer.cancel();
				break;
			}
			step++;
		}
	}

	public interface OnOkListener {
		void getText(String text);
	}

	public void setOnOkListener(OnOkListener listener) {
		this.listener = listener;
	}
}
