/*
 * Lists lights and lets the user either change the password of connected lights or reset the
 * password of saved lights that are not connected, depending on the int extra under EXTRA_FLAG. In
 * modify mode a tap flashes the light and opens SetPasswordDialog. In reset mode a tap connects
 * and shows a connecting dialog. Both modes confirm the result the same way: mGattReceiver decodes
 * a password reply from mCurrentLight and compares it with inputPw, setting isSuccess, and a 3 s
 * handler check toasts a failure if that never happened. The receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.telvitor.ble_light.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.db.ConnectDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.dialog.InputDialog;
import com.telvitor.ble_light.dialog.SetPasswordDialog;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.DimensUtil;
import com.telvitor.ble_light.utils.LeProxy;
import com.telvitor.ble_light.utils.Utoast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PasswordSetActivity extends BaseActivity{

	/**
	 * Values of the EXTRA_FLAG int extra. With any other value, including the -1 default, the list
	 * stays empty and taps do nothing.
	 */
	public static final int FLAG_MODIFY = 0;
	public static final int FLAG_RESET = 1;
	public static final String EXTRA_FLAG=PasswordSetActivity.class.getName();
 	private final String TAG = PasswordSetActivity.class.getSimpleName();
	private TextView txt_title;
 	private PasswordSetActivity mContext;
	private ListView listView;
	private DeviceAdapter mDeviceAdapter;
	private Dialog connectingDialog;
	private LocalBroadcastManager mLocalBroadcastManager;
	private LeProxy mLeProxy;
	private int flag=-1;
	/**
	 * Password typed by the user, or -1 when none is pending. A decoded reply only counts as
	 * success if it equals this value.
	 */
	private int inputPw=-1;
	/**
	 * Set by a matching reply and cleared again by the 3 s check that follows.
	 */
	private boolean isSuccess;
	private boolean isConnected;
	private InputDialog mResetDialog;
	private LightEntity mCurrentLight;
	/**
	 * Any message on this handler shows the failure toast. The same handler also carries the
	 * delayed connectingRunnable, which is why the data branch removes that callback, and the 3 s
	 * password checks.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utoast.show(mContext, R.string.setting_pw_fail);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_set_pw);
		mContext=PasswordSetActivity.this;
		mLeProxy = LeProxy.getInstance();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		txt_title=findViewById(R.id.pw_set_title);
		mDeviceAdapter = new DeviceAdapter();
		listView = findViewById(R.id.pw_set_list);
		listView.setAdapter(mDeviceAdapter);
		listView.setOnItemClickListener(itemClickListener);
		// In modify mode this list supplies the rows, and in reset mode it supplies the lights to
		// leave out.
		List<String> connectedDevices = mLeProxy.getConnectedDevices();
		LightDB db = new LightDB(this);
		flag = getIntent().getIntExtra(EXTRA_FLAG, -1);
		switch (flag) {
			case FLAG_MODIFY:
				txt_title.setText(R.string.setting_pw_modify);
				// The adapter's add skips lights already present, so a repeated address gives only
				// one row.
				for (String address : connectedDevices) {
					LightEntity light = db.selectLight(address);
					mDeviceAdapter.add(light);
				}
				mDeviceAdapter.notifyDataSetChanged();
				break;
			case FLAG_RESET:
				txt_title.setText(R.string.setting_pw_reset);
				List<LightEntity> allLights = db.selectAllLight();
				if (allLights != null && allLights.size() > 0) {
					for (LightEntity light : allLights) {
						// Reset mode offers only stored lights whose MAC is not currently
						// connected.
						if (!connectedDevices.contains(light.getMac())) {
							mDeviceAdapter.add(light);
						}
					}
					mDeviceAdapter.notifyDataSetChanged();
				}		
				break;
		}
		db.close();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered after the list is filled and unregistered in onDestroy.
        mLocalBroadcastManager.registerReceiver(mGattReceiver, makeFilter());
	}

	private IntentFilter makeFilter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(LeProxy.ACTION_GATT_CONNECTED);
		filter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
		filter.addAction(LeProxy.ACTION_GATT_DATA_AVAILABLE);
		return filter;
	}
	private final BroadcastReceiver mGattReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			String connDeviceAddress = intent.getStringExtra(LeProxy.EXTRA_DEVICE_MAC);
			// Broadcasts are ignored until a row has been tapped, and also when they come from any
			// light other than the tapped one.
			if(mCurrentLight==null){
				return;
			}
			if(!connDeviceAddress.equals(mCurrentLight.getMac())) {
				return;
			}
			if (intent.getAction().equals(LeProxy.ACTION_GATT_CONNECTED)) {
				isConnected=true;
            } else if (intent.getAction().equals(LeProxy.ACTION_GATT_DATA_AVAILABLE)) {
               byte[] data = intent.getByteArrayExtra(LeProxy.EXTRA_DATA);
			   // data[7] is read further down, so shorter packets are dropped.
			   if(data.length<8){
				   return;
			   }
				// Only packets whose second byte is 2 are handled, as password replies.
				if(data[1]==2) {
					dismissConnectingDialog();
					// A reply means the link is working, so the pending 5 s connect timeout is
					// cancelled.
					mHandler.removeCallbacks(connectingRunnable);
					// Bytes 3 to 6 hold the encoded password.
					int readPw = DataHelper.decodePw(Arrays.copyOfRange(data, 3, 7));
					// For example, if the user entered "012345", inputPw is 12345. A reply
					// decoding to 12345 matches, and it is stored and shown as "012345" through
					// %06d.
					if (connDeviceAddress.equals(mCurrentLight.getMac()) && inputPw == readPw) {
						isSuccess = true;
						Intent intent1 = new Intent(LightControlActivity.ACTION_CORRECT_PW);
						intent1.putExtra(LeProxy.EXTRA_DEVICE_MAC, connDeviceAddress);
						mLocalBroadcastManager.sendBroadcast(intent1);
						Utoast.show(mContext, getString(R.string.setting_pw_success) + String.format("%06d", readPw));
						mCurrentLight.setPassword(String.format("%06d", readPw));
						LightDB lightDB = new LightDB(context);
						lightDB.updatePassword(connDeviceAddress, String.format("%06d", readPw));
						lightDB.close();
						// Also records the MAC in ConnectDB after a confirmed password.
						addToAutoList(connDeviceAddress);
						// Cleared so that a later reply cannot match the same input again.
						inputPw = -1;
					}
					if (flag == FLAG_RESET) {
						// If byte 7 is 1, the first reply (before any success) sends the read
						// password back with the true variant and asks for a new password, and a
						// reply after success removes the light from the list. Any other value
						// ends the attempt with an error toast and a disconnect.
						if (data[7] == 0x01) {
							if (!isSuccess)
							{
								byte[] realData = DataHelper.getPasswordData(readPw, true);
								mLeProxy.sendMsg(connDeviceAddress, realData, LeProxy.uuid_char3);
								showPwResetDialog();
							}
							else {
								mDeviceAdapter.remove(connDeviceAddress);
							}
						} else {
							Utoast.show(mContext, R.string.setting_pw_reset_error);
							mLeProxy.disconnect(connDeviceAddress);
						}
					}
				}

            }
	    }
	};
	/**
	 * Opens and closes a ConnectDB for each insert.
	 */
	private void addToAutoList(String mac) {
		ConnectDB connDB = new ConnectDB(this);
		connDB.insertMac(mac);
		connDB.close();
	}
	/**
	 * Runs every 100 ms from resetPassword. Tick 0 writes the new password, tick 1 requests a
	 * readback, and later ticks cancel its timer. The readback reply is what sets isSuccess.
	 */
	private class PwTask extends TimerTask
	{
		private int newPw;
		private String address;
		/**
		 * Starts at 0 and is advanced on every tick.
		 */
		int state;
		/**
		 * Each task owns its own timer, so cancelling it stops only this task.
		 */
		Timer timer = new Timer();

		PwTask(String devAdd, String pw)
		{
			// resetPassword only passes strings that match six or more digits.
			newPw=Integer.parseInt(pw);
			this.address=devAdd;
		}
		@Override
		public void run() {
			switch (state){
				case 0:
					byte[] realData = DataHelper.getPasswordData(newPw, false);
					mLeProxy.sendMsg(address, realData, LeProxy.uuid_char3);
					break;
				case 1:
					mLeProxy.sendMsg(address, BleData.DATA_READ_PW, LeProxy.uuid_char3);
					break;
				default:
					// Reached on the third tick, about 200 ms after the start.
					timer.cancel();
					break;
			}
			state++;
		}
	}
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LightEntity light = (LightEntity) mDeviceAdapter.getItem(position);
			// Stored before any dialog or connection, so that mGattReceiver accepts replies from
			// this light.
			mCurrentLight = light;
			switch (flag) {
				case FLAG_MODIFY:
					mLeProxy.sendMsg(light.getMac(), BleData.DATA_FLASH_ON, LeProxy.uuid_char1);
					SetPasswordDialog dialog=new SetPasswordDialog(mContext,light);
					dialog.setOnOkListener(new SetPasswordDialog.OnOkListener() {
						@Override
						public void getText(String newPw) {
							try {
								// If the text is not a number, no check is scheduled and inputPw
								// keeps its old value.
								inputPw=Integer.parseInt(newPw);
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if(!isSuccess)
											mHandler.obtainMessage().sendToTarget();
										else{
											isSuccess=false;
											inputPw=-1;
										}
									}
								}, 3*1000);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}

						}
					});
					dialog.show();
					break;
				case FLAG_RESET:
					// Cleared before connecting so that connectingRunnable judges only this
					// attempt.
					isConnected=false;
					mLeProxy.connect(light.getMac());
					showConnectingDialog();
					break;
			}
		}
	};

	private void showPwResetDialog() {
		// While a dialog exists no second one is created. Cancelling sets the field back to null.
		if (mResetDialog == null) {
			mResetDialog = new InputDialog(this).setCustomTitle(R.string.setting_pw_be_reset)
					.setMaxLength(6).setHintText(R.string.setting_pw_must_6)
					.setInputType(InputType.TYPE_CLASS_NUMBER).setListener(new InputDialog.Listener() {
						@Override
						public void ok(InputDialog dialog, String text) {
							// When the input is rejected, the dialog stays open so the user can
							// retry.
							if (resetPassword(text)) {
								dismissResetDialog();
							}
						}

						@Override
						public void cancel(InputDialog dialog) {
							if (mCurrentLight != null) {
								LeProxy.getInstance().disconnect(mCurrentLight.getMac());
							}
							mResetDialog = null;
						}
					});
			mResetDialog.show();
		}
	}

	private boolean resetPassword(String pw) {
		if (mCurrentLight != null) {
			// Requires at least six digits; setMaxLength(6) caps the input, so it must be exactly
			// six. "012345" passes and gives inputPw = 12345.
			if (pw.matches("\\d{6,}")) {
				inputPw=Integer.parseInt(pw);
				PwTask task = new PwTask(mCurrentLight.getMac(), pw);
				// Runs the write immediately, then ticks every 100 ms.
				task.timer.schedule(task, 0, 100);
				// About 3 s later, a failure toast appears unless the readback confirmed the
				// password.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(isSuccess)
						{
							inputPw = -1;
							isSuccess=false;
						}
						else
							mHandler.obtainMessage().sendToTarget();
					}
				}, 3*1000);
				return true;
			} else {
				Utoast.show(mContext, R.string.setting_illegal_pw);
			}
		} else {
			Log.e(TAG, "resetPassword() - mCurrentLight is null.");
		}
		return false;
	}

	private void dismissResetDialog() {
		if (mResetDialog != null) {
			mResetDialog.dismiss();
			mResetDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Pairs with the registration in onCreate.
        mLocalBroadcastManager.unregisterReceiver(mGattReceiver);
	}
	private class DeviceAdapter extends BaseAdapter{
		private List<LightEntity> lights = new ArrayList<>();

		@Override
		public int getCount() {
			return lights.size();
		}
		public void add(LightEntity light) {
			// Duplicate detection relies on LightEntity.equals.
			if (!lights.contains(light)) {
				lights.add(light);
			}
		}
		/**
		 * Removes the first row with this MAC and refreshes the list. An unknown MAC changes
		 * nothing.
		 */
		public void remove(String mac) {
			int idx = -1;
			for (int i = 0; i < lights.size(); i++) {
				if (lights.get(i).getMac().equals(mac)) {
					idx = i;
					break;
				}
			}
			if (idx != -1) {
				lights.remove(idx);
				notifyDataSetChanged();
			}
		}

		@Override
		public Object getItem(int i) {
			return lights.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position doubles as the id, because rows have no stable key.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			TextView tv;
			// A fresh row is built with padding, white text and a 32 dp icon only when there is no
			// recycled view.
			if(view==null){
				tv=new TextView(mContext);
				int padding=DimensUtil.dp2Px(mContext,12);
				tv.setPadding(padding,padding,padding,padding);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				Drawable drawableLeft=getResources().getDrawable(R.mipmap.light_icon);
				int size =DimensUtil.dp2Px(mContext,32);
				drawableLeft.setBounds(0,0,size,size);
				tv.setCompoundDrawables(drawableLeft,null,null,null);
			}else{
				tv=(TextView)view;
			}
			tv.setText(lights.get(i).getName());
			return tv;
		}
	}
	private final Runnable connectingRunnable = new Runnable() {
		@Override
		public void run() {
			// After 5 s the dialog is closed either way, and the toast appears only if no
			// GATT-connected broadcast arrived.
			if (!isConnected) {
				Utoast.show(mContext, R.string.control_toast_connec_fail);
			}
			dismissConnectingDialog();
		}
	};
	private void showConnectingDialog() {
		// The dialog is built once and reused.
		if (connectingDialog == null) {
			connectingDialog = new Dialog(this);
			connectingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			connectingDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
			connectingDialog.getWindow().getAttributes().alpha = 0.6f;
			connectingDialog.setContentView(R.layout.dialog_connecting);
			connectingDialog.setCancelable(false);
		}
		// The timeout is posted only when the dialog is newly shown, so repeated taps do not stack
		// timeouts.
		if (!connectingDialog.isShowing()) {
			connectingDialog.show();
			mHandler.postDelayed(connectingRunnable, 5000);
		}
	}
	private void dismissConnectingDialog() {
		if (connectingDialog != null && connectingDialog.isShowing()) {
			connectingDialog.dismiss();
		}
	}
}
