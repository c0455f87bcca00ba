/*
 * Runs the control screen for one Bluetooth LE light, or for a group of up to four lights. It
 * reads the target from the launching intent, finds each GATT connection and its write
 * characteristic, and sends color, brightness, on/off, flash and LED-quantity commands from the
 * palette, seek bar, switch, mode tabs and spinner. Each device's color, brightness, on state,
 * name and icon are saved in local databases, and handler message 7 reads them back to repaint the
 * palette center. Connection events, password replies and state reports arrive as local broadcasts
 * filtered by device address. A password match or confirmation marks the light as really
 * connected. A picture chosen from the album or camera is cropped, stored as the icon and
 * announced by broadcast.
 */
package com.telvitor.ble_light.magic.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.api.DataUtil;
import com.telvitor.ble_light.utils.DimensUtil;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.constant.Constants;
import com.telvitor.ble_light.db.ConnectDB;
import com.telvitor.ble_light.db.GroupDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.GroupEntity;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.magic.ble.Data;
import com.telvitor.ble_light.ui.BaseActivity;
import com.telvitor.ble_light.ui.CropImageActivity;
import com.telvitor.ble_light.utils.LeProxy;
import com.telvitor.ble_light.utils.MyTextWatcher;
import com.telvitor.ble_light.utils.Utoast;
import com.telvitor.ble_light.view.ColorPickView;
import com.telvitor.ble_light.view.InductionSwitch;
import com.telvitor.ble_light.view.PwInputDialog;
import com.telvitor.ble_light.view.SelectPicPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.telvitor.ble_light.utils.LeProxy.uuid_char1;
import static com.telvitor.ble_light.utils.LeProxy.uuid_service;

@SuppressLint({"NewApi", "HandlerLeak"})
public class LightControlActivity extends BaseActivity {
	private final static String TAG = "焕彩灯控";
	// Local broadcast action registered in makeFilter. It says the password for the light in the
	// MAC extra is confirmed, and it leads to sending password-verification data, then clock data.
	public final static String ACTION_CORRECT_PW = "com.telvitor.ble_light.ui.LightControlActivity.ACTION_CORRECT_PW";
	// Sent locally after a cropped icon is saved. It carries EXTRA_ICON plus either the light's
	// MAC or EXTRA_GROUP_ID.
	public final static String ACTION_ICON_CHANGED = "com.telvitor.ble_light.ui.LightControlActivity.ACTION_ICON_CHANGED";
	public final static String EXTRA_ICON = "com.telvitor.ble_light.ui.LightControlActivity.EXTRA_ICON";
	public final static String EXTRA_GROUP_ID = "com.telvitor.ble_light.ui.LightControlActivity.EXTRA_GROUP_ID";
	// Sent locally after a successful rename. It carries EXTRA_NAME plus either the light's MAC or
	// EXTRA_GROUP_ID.
	public final static String ACTION_NAME_CHANGED = "com.telvitor.ble_light.ui.LightControlActivity.ACTION_NAME_CHANGED";
	public final static String EXTRA_NAME = "com.telvitor.ble_light.ui.LightControlActivity.EXTRA_NAME";

	// Intent extra that chooses which parcelable onCreate reads. When the extra is missing,
	// getIntExtra falls back to FLAG_LIGHT.
	public static final String FLAG_KEY = "light_or_group";
	public static final int FLAG_LIGHT = 6;
	public static final int FLAG_GROUP = 7;

	// Holds this activity so that anonymous listeners and dialogs can use it as their context.
	private LightControlActivity mContext;
	private LeProxy mLeProxy;
	private LightEntity mLightEntity;
	private GroupEntity mGroupEntity;
	private int mLightType;
	private String name;
	// True once the link is reported up. For a light it comes first from the passed entity, then
	// from broadcasts and handleConnect.
	private boolean isConnected;
	private boolean isInductionOn;
	// 连接超时时是否提示连接失败
	private boolean isNeedToast = true;
	// 当前界面模式：默认（3），自定义（4），纯白（5）
	private int mCurrentMode = MODE_DEFAULT;
	// Created while the activity is built, so it uses the main looper. The message codes it
	// handles are listed in MyHandler.
	private Handler mHandler = new MyHandler();
	// Parallel to mGattArr: the characteristic in slot i belongs to the GATT in slot i. A light
	// screen uses slot 0. A group fills the slots in order. Every send loop skips null slots.
	private BluetoothGattCharacteristic[] mCharacteristics;
	private BluetoothGatt[] mGattArr = new BluetoothGatt[4];
	// The delayed send queued when a touch is released. A new touch start removes it from the
	// handler, so an older value is not sent after a newer drag begins.
	private Runnable mSendRunnable;
	// Throttle for drag events. A send clears it, and a Timer sets it back 100 ms later, so drags
	// send at most about ten updates a second.
	private boolean sendAble = true;
	private int mColor;// 颜色
	// 1 means on and 0 means off. The repaint in message 7 compares it with 1.
	private byte isLightTurnOn = 0x0;// 灯泡状态，开与关
	// Brightness in protocol units. Seek bar progress is kept at three times this value.
	private byte mBrightness = 15;// 亮度
	// 防止重复弹出闹钟提示框
	private boolean builderIsShow = true;
	// 灯珠数量
	private int sideCount = 0;
	private TextView txt_name, txt_connection, txt_menu;

	private PwInputDialog mPwInputDialog;
	private MenuPop pop_menu;
	private int mFlag;// 判断灯泡还是分组的标记

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_light_ctrl_migic);
		mContext = this;

		mLeProxy = LeProxy.getInstance();
		// Four slots, matching the size of mGattArr.
		mCharacteristics = new BluetoothGattCharacteristic[4];

		mFlag = this.getIntent().getIntExtra(FLAG_KEY, FLAG_LIGHT);
		switch (mFlag) {
			case FLAG_LIGHT:
				LightEntity light = this.getIntent().getParcelableExtra(LightEntity.class.getName());
				LightDB db = new LightDB(getApplicationContext());
				// The light is reloaded from LightDB by MAC to get its stored fields. The
				// connection flag comes from the passed object, which carries the live state.
				mLightEntity = db.selectLight(light.getMac());
				isConnected = light.isConnected();
				mLightEntity.setConnected(isConnected ? 1 : 0);
				db.close();
				initLightData();
				break;
			case FLAG_GROUP:
				GroupEntity entity = this.getIntent().getParcelableExtra(GroupEntity.class.getName());
				GroupDB gdb = new GroupDB(getApplicationContext());
				// The group is reloaded by name. Its member MAC list is then copied from the
				// passed object.
				mGroupEntity = gdb.selectGroupByName(entity.getName());
				mGroupEntity.setChildren(entity.getChildren());
				gdb.close();
				initGroupData();
				break;
			default:
				break;
		}

		// Registered here and removed in onDestroy, so connection and data broadcasts keep
		// arriving while the screen is in the background.
		LocalBroadcastManager.getInstance(this).registerReceiver(mGattReceiver, makeFilter());
		// Runs after the init*Data calls, because it reads name, isConnected and mLightEntity to
		// set up the title color, the status text and the LED-quantity spinner.
		initView();

		if (mFlag == FLAG_LIGHT) {
			// Needs the seek bar, the palette and the switch, so it must follow initView.
			setupState();
			pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
		} else if (mFlag == FLAG_GROUP) {
			pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and again on every return, for example from the crop screen. It
		// reapplies white-mode hiding and reloads state from the database.
		setViewVisibility();
		viewState();
	}

	// Copies the light's stored brightness, color and on state from LightDB into the views. A
	// stored brightness of 10 sets the seek bar to 30.
	private void setupState() {
		LightDB db = new LightDB(this);
		int localBrightness = db.selectBright(mLightEntity.getMac());
		Log.i(TAG, "setupState() - localBrightness=" + localBrightness);
		brightnessSeekBar.setProgress(localBrightness * 3);
		mBrightness = (byte) localBrightness;

		int currentColor = db.selectColor(mLightEntity.getMac());
		csb.setCenterColor(currentColor);

		// A true on-state from the database becomes byte 1, and false becomes 0.
		isLightTurnOn = (byte) (db.selectTurnOn(mLightEntity.getMac()) ? 0x1 : 0x0);
		switch1.setChecked(isLightTurnOn != 0);

		db.close();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate. Without it the receiver would outlive the
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattReceiver);
		super.onDestroy();
	}

	// The camera may return to a recreated screen, which needs the photo's folder and name.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("photo_dir", mDir);
		outState.putString("photo_name", mPhotoName);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the photo folder and name, so the REQUEST_CAMERA branch can rebuild the photo's
		// path.
		mDir = (File) savedInstanceState.getSerializable("photo_dir");
		mPhotoName = savedInstanceState.getString("photo_name");
	}

	// 菜单显示时，返回键先关闭菜单
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && pop_menu.isShowing()) {
			pop_menu.dismiss();// 取消标题popupWindow
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled. Cancelled pick, camera or crop results go straight
		// to super.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_ALBUM:
					if (data == null) {
						break;
					}
					Uri uri = data.getData();
					// A URI with an authority is treated as a content URI, and the file path is
					// read from the media store's DATA column. A URI without one is treated as a
					// file URI, and its path is used directly.
					if (!TextUtils.isEmpty(uri.getAuthority())) {
						Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
								null, null, null);
						if (null == cursor) {
							// A null cursor means the query could not run, so nothing more is
							// done.
							return;
						}
						cursor.moveToFirst();
						int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						// getColumnIndex returns -1 when the column is absent. The cursor is then
						// closed and the pick is dropped.
						if (pathIndex < 0) {
							cursor.close();
							return;
						}
						String path = cursor.getString(pathIndex);
						cursor.close();
						Log.i(TAG, "path=" + path);
						Intent intent = new Intent(this, CropImageActivity.class);
						intent.putExtra("path", path);
						// Both branches hand a filesystem path to the crop screen. Its result
						// comes back under REQUEST_FINISH.
						startActivityForResult(intent, REQUEST_FINISH);
					} else {
						Log.i(TAG, "path=" + uri.getPath());
						Intent intent = new Intent(this, CropImageActivity.class);
						intent.putExtra("path", uri.getPath());
						startActivityForResult(intent, REQUEST_FINISH);
					}
					break;
				case REQUEST_CAMERA:
					// Relies on mDir and mPhotoName still holding the values set in takePhoto when
					// the camera returns; a recreated screen gets them back from its saved state.
					File file = new File(mDir, mPhotoName);
					// The file name is the one takePhoto passed to the camera as EXTRA_OUTPUT.
					Intent intent = new Intent(this, CropImageActivity.class);
					intent.putExtra("path", file.getAbsolutePath());
					startActivityForResult(intent, REQUEST_FINISH);
					break;
				case REQUEST_FINISH:
					if (data != null) {
						// The crop screen returns the saved image's path in the "path" extra. It
						// becomes the palette's target image and the stored icon.
						String path = data.getStringExtra("path");
						csb.setTargetImage(path);
						// 发送广播，通知头像已更改
						Intent intent2 = new Intent(ACTION_ICON_CHANGED);
						// In the database a light is keyed by MAC and a group by name. The
						// broadcast, however, identifies a group by its id.
						switch (mFlag) {
							case FLAG_LIGHT:
								mLightEntity.setIcon(path);
								LightDB db = new LightDB(getApplicationContext());
								db.updateIcon(mLightEntity.getMac(), path);
								db.close();
								intent2.putExtra(LeProxy.EXTRA_DEVICE_MAC, mLightEntity.getMac());
								break;
							case FLAG_GROUP:
								mGroupEntity.setIcon(path);
								GroupDB gdb = new GroupDB(getApplicationContext());
								gdb.updateIcon(mGroupEntity.getName(), path);
								gdb.close();
								intent2.putExtra(EXTRA_GROUP_ID, mGroupEntity.getId());
								break;
						}

						intent2.putExtra(EXTRA_ICON, path);
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent2);
					}
					break;

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* 纯白模式下隐藏调色盘 */
	private void setViewVisibility() {
		// This only hides the palette. The default and custom tab handlers make it visible again.
		if (mCurrentMode == MODE_WHITE) {
			rel_palette.setVisibility(View.GONE);
		}
	}

	// Loads color, on state and brightness from LightDB for each occupied slot. In a group the
	// last occupied slot's values win. The method then refreshes the menu, the switch and the seek
	// bar, and posts message 7 to repaint the palette center.
	private void viewState() {
		LightDB db = new LightDB(this);
		for (BluetoothGatt gatt : mGattArr) {
			if (gatt != null) {
				String mac = gatt.getDevice().getAddress();
				LightEntity entity = db.selectLight(mac);
				mColor = entity.getColor();
				isLightTurnOn = (byte) entity.getTurnOn();
				mBrightness = (byte) entity.getBright();
			}
		}

		if (mFlag != FLAG_LIGHT) {
			pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM);
		} else {
			// The induction flag is re-read from LightDB on each resume, so the menu reflects the
			// stored setting.
			isInductionOn = db.selectInduction(mLightEntity.getMac());
			pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
		}
		switch1.setChecked(isLightTurnOn == 1);

		// The stored brightness is scaled by 3 for the seek bar. For example, 15 becomes progress
		// 45.
		brightnessSeekBar.setProgress(mBrightness * 3);
		mHandler.sendEmptyMessage(7);

		db.close();
	}

	// 初始化已连接的灯泡信息
	private void initLightData() {
		try {
			mLightType = mLightEntity.type;
			sideCount = mLightEntity.getSideLight();
			Log.i(TAG, "initLightData() - 灯泡类型[" + mLightType + "] 灯珠数量["
					+ sideCount + "]");

			name = mLightEntity.getName();
			String mac = mLightEntity.getMac();
			isConnected = mLightEntity.isConnected();

			// A null GATT means the light is not connected yet. Slot 0 is filled later, when
			// ACTION_GATT_SERVICES_DISCOVERED arrives.
			mGattArr[0] = mLeProxy.getBluetoothGatt(mac);
			if (mGattArr[0] != null) {
				BluetoothGattService service = mGattArr[0]
						.getService(uuid_service);
				// If the service is absent, the exception is caught below and the characteristic
				// stays null.
				mCharacteristics[0] = service.getCharacteristic(uuid_char1);
				// Asks the light for its state. The reply arrives as ACTION_GATT_DATA_AVAILABLE
				// and is parsed by setCurrentState.
				mLeProxy.sendMsg(mGattArr[0], mCharacteristics[0], Data.GET_STATE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 初始化要连接的分组信息
	private void initGroupData() {
		try {
			name = mGroupEntity.getName();

			List<String> children = mGroupEntity.getChildren();

			List<BluetoothGatt> validGatt = new ArrayList<BluetoothGatt>();
			// Walks every connected device and keeps only those whose MAC is in the group's member
			// list.
			for (String mac : mLeProxy.getConnectedDevices()) {
				BluetoothGatt gatt = mLeProxy.getBluetoothGatt(mac);
				if (gatt == null)
					continue;
				if (children.contains(mac)) {
					LightDB db = new LightDB(this);
					// Type and LED count take the largest value among the members. For example,
					// members with 96 and 120 LEDs give a sideCount of 120.
					if (mLightType < db.getRecognize(mac)) {
						mLightType = db.getRecognize(mac);
					}
					if (sideCount < db.getSideCount(mac)) {
						sideCount = db.getSideCount(mac);
					}
					db.close();
					validGatt.add(gatt);
				}
			}

			if (validGatt.size() > 0) {
				// At most four members are used, since mGattArr has four slots. Further connected
				// members are ignored.
				for (int i = 0; i < validGatt.size() && i < mGattArr.length; i++) {
					mGattArr[i] = validGatt.get(i);
					BluetoothGattService service = mGattArr[i]
							.getService(uuid_service);
					// A member whose service has not been discovered keeps its GATT slot but gets
					// a null characteristic.
					if (service != null) {
						mCharacteristics[i] = service
								.getCharacteristic(uuid_char1);
					}
				}
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	// Values for mCurrentMode, one for each tab of mTopTabRadio.
	private static final int MODE_DEFAULT = 3;// 默认界面
	private static final int MODE_CUSTOM = 4;// 自定义界面
	private static final int MODE_WHITE = 5;// 纯白界面

	private RelativeLayout rel_palette;
	private LinearLayout controlLlHead;
	private ColorPickView csb;
	private InductionSwitch switch1;
	private SeekBar brightnessSeekBar;
	private SelectPicPopupWindow popupWindow;

	private void initView() {
		controlLlHead = (LinearLayout) findViewById(R.id.control_ll_head);

		rel_palette = (RelativeLayout) findViewById(R.id.control_relativeLayout_palette);
		// The picker spans the full screen width and 60% of it in height. The center image is 74%
		// by 59.5% of the width. On a 1080 px screen that gives 1080×648 for the picker and
		// 799×642 for the image, after the casts truncate.
		int w = DimensUtil.getScreenWidth(this);
		ImageView img = new ImageView(this);
		csb = new ColorPickView(this, (int) (w * 1.0f),
				(int) (w * 0.6f));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) (w * 1.0f), (int) (w * 0.6f));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		csb.setLayoutParams(lp);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams((int) (w * 0.74f),
				(int) (w * 0.595f));
		lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
		img.setLayoutParams(lp2);
		img.setImageResource(R.mipmap.control_palette_center);
		rel_palette.addView(csb);
		// Added after the picker, so RelativeLayout draws the image on top of it.
		rel_palette.addView(img);
		csb.setOnColorChangedListener(mColorChangedListener);

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txt_name = (TextView) findViewById(R.id.control_txt_name);
		mTopTabRadio = (RadioGroup) findViewById(R.id.control_radiogroup);
		switch1 = (InductionSwitch) findViewById(R.id.control_switch_induction);
		txt_name.setText(name);
		// A group's name is always shown in the primary color. A single light's name is gray until
		// it is connected.
		if (isConnected || mFlag == FLAG_GROUP) {
			txt_name.setTextColor(getResources().getColor(
					R.color.colorPrimary));
		} else {
			txt_name.setTextColor(Color.GRAY);
		}
		txt_name.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (mFlag) {
					case FLAG_LIGHT:
					case FLAG_GROUP:
						showEditNameDialog();
						// Makes the target lights flash while the rename dialog is open. The
						// dialog's buttons send FLASH_OFF.
						flash(true);
						break;
				}

			}
		});
		switch1.setOnChangeListener(mChangeListener);
		mTopTabRadio.setOnCheckedChangeListener(mCheckedChangeListener);
		// 弹出菜单
		popupWindow = new SelectPicPopupWindow(mContext,
				popupMenuItemClickListener);
		brightnessSeekBar = (SeekBar) findViewById(R.id.brightness_seekBar);
		brightnessSeekBar.setOnSeekBarChangeListener(mBrightnessSeekBarListener);
		txt_connection = (TextView) findViewById(R.id.control_txt_connection);
		if (mFlag == FLAG_LIGHT) {
			if (isConnected) {
				txt_connection.setText(R.string.control_connected);
			} else {
				txt_connection.setText(R.string.control_disconnected);
			}
		} else if (mFlag == FLAG_GROUP) {
			// A group has no single connection state, so the status text is hidden.
			txt_connection.setVisibility(View.GONE);
		}

		txt_menu = (TextView) findViewById(R.id.control_txt_menu);
		txt_menu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pop_menu.isShowing()) {
					pop_menu.dismiss();
				} else {
					pop_menu.showAsDropDown(txt_menu);
				}

			}
		});
		// Created here, before the updateMenus calls in onCreate and before any click or key event
		// can read pop_menu.
		pop_menu = new MenuPop(this, mMenuClickListener);

		// mLightEntity is set only on the FLAG_LIGHT path, so the LED-quantity spinner appears on
		// single-light screens.
		if (mLightEntity != null) {
			findViewById(R.id.control_lay_led_qty).setVisibility(View.VISIBLE);
			Spinner sp = (Spinner) findViewById(R.id.control_sp_led_qty);

			// 17 choices from 48 in steps of 12: 48, 60, … up to 48 + 16 × 12 = 240. If the stored
			// count is not among them, index stays 0 and 48 is shown.
			String[] s = new String[17];
			int defQty = 48;
			int index = 0;
			for (int i = 0; i < s.length; i++) {
				s[i] = String.valueOf(defQty + i * 12);
				if (Integer.valueOf(s[i]) == mLightEntity.getSideLight()) {
					index = i;
				}
			}
			final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, s);
			sp.setAdapter(spinnerAdapter);
			sp.setSelection(index);
			// 设置ArrayAdapter集合的监听器
			sp.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View itemView,
				                           int position, long id) {
					// The chosen count is saved on the entity and in LightDB, then sent to the
					// light by MAC.
					int qty = Integer.valueOf(spinnerAdapter.getItem(position));

					mLightEntity.setSideLight(qty);
					LightDB.updateLEDQty(mContext, mLightEntity.getMac(), qty);
					mLeProxy.sendMsg(mLightEntity.getMac(), Data.mkLEDQtyData(qty), uuid_char1);

					// A recreated screen reports its restored selection before the item view exists.
					if (itemView != null) {
						TextView tv = (TextView) itemView.findViewById(android.R.id.text1);
						tv.setTextColor(Color.WHITE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	// Asks for a new name of at most 15 characters. It is applied to the light or the group
	// according to mFlag.
	private void showEditNameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.control_dialog_edit_name_title);
		final EditText edt = new EditText(this);
		edt.setTextColor(getResources().getColor(R.color.dialog_msg_color));
		edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
		edt.addTextChangedListener(new MyTextWatcher(edt));
		builder.setView(edt);
		builder.setPositiveButton(R.string.dialog_ensure, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newName = edt.getText().toString();
				// A name that is empty or only whitespace is rejected with a toast, and no
				// broadcast is sent.
				if (newName.trim().length() > 0) {

					Intent intent = new Intent(ACTION_NAME_CHANGED);

					if (mFlag == FLAG_LIGHT) {
						txt_name.setText(newName);

						// 更新数据库
						LightDB db = new LightDB(getApplicationContext());
						db.updateName(mLightEntity.getMac(), newName);
						db.close();
						mLightEntity.setName(newName);

						intent.putExtra(LeProxy.EXTRA_DEVICE_MAC, mLightEntity.getMac());

						keepDialog(dialog, false);
						flash(false);
					} else if (mFlag == FLAG_GROUP) {
						// 更新数据库
						GroupDB db = new GroupDB(getApplicationContext());
						// Returns false when the rename does not take effect, which the toast
						// reports as a name that already exists. The early return below then skips
						// the broadcast.
						boolean isOk = db.updateGroupName(mGroupEntity.getName(), newName);

						db.close();
						if (isOk) {
							txt_name.setText(newName);
							mGroupEntity.setName(newName);

							intent.putExtra(EXTRA_GROUP_ID, mGroupEntity.getId());

							keepDialog(dialog, false);
							flash(false);
						} else {
							keepDialog(dialog, true);
							Utoast.show(mContext, R.string.control_toast_groupname_already_exist);
							return;
						}

					}

					// Reached only after a successful rename, so listeners never see a name that
					// was rejected.
					intent.putExtra(EXTRA_NAME, newName);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				} else {
					Utoast.show(mContext, R.string.group_add_group_null);
					keepDialog(dialog, true);
				}
			}
		}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				keepDialog(dialog, false);
				// Cancelling stops the flashing on every occupied slot.
				for (BluetoothGatt gatt : mGattArr) {
					if (gatt != null) {
						mLeProxy.sendMsg(gatt.getDevice().getAddress(), Data.FLASH_OFF, uuid_char1);
					}
				}

			}
		});

		builder.show();
	}

	// Sends the flash-on or flash-off command to each occupied slot by MAC, through uuid_char1.
	private void flash(boolean isOn) {
		byte[] bytes = null;
		if (isOn) {
			bytes = Data.FLASH_ON;
		} else {
			bytes = Data.FLASH_OFF;
		}

		for (BluetoothGatt gatt : mGattArr) {
			if (gatt != null) {
				mLeProxy.sendMsg(gatt.getDevice().getAddress(), bytes, uuid_char1);
			}
		}
	}

	// 处理接收到数据
	private void handleRxData(String mac, byte[] data) {
		// Replies shorter than 3 bytes are ignored, since every parsed form needs at least the
		// status byte at index 2.
		if (data == null || data.length < 3)
			return;
		// The first two bytes pick the reply kind: a password reply or a state report. Any other
		// prefix is dropped.
		if (Arrays.equals(Data.RX_PWD, Arrays.copyOfRange(data, 0, 2))) {
			handlePw(mac, data);
		} else if (Arrays.equals(Data.RX_STATE,
				Arrays.copyOfRange(data, 0, 2))) {
			setCurrentState(mac, data);
		}
	}

	// Matches the reply's leading bytes against the known state forms. It then stores and shows
	// the on state from byte 2, whichever form matched.
	private void setCurrentState(String mac, byte[] data) {
		if (data == null || data.length < 3)
			return;
		LightDB db = new LightDB(getApplicationContext());
		if (Arrays.equals(Data.RX_STATE_OFF,
				Arrays.copyOfRange(data, 0, 3))) {// 关灯状态
			Log.i(TAG, "关灯状态");
		} else if (Arrays.equals(Data.RX_STATE_ON_1,
				Arrays.copyOfRange(data, 0, 4))) {// 带模式、速度的开灯状态
			Log.i(TAG, "开灯状态：模式(" + data[4] + ") 速度(" + data[5] + ")");
		} else if (Arrays.equals(Data.RX_STATE_ON_2,
				Arrays.copyOfRange(data, 0, 4))) {// 带颜色、亮度的开灯状态
			// Bytes 4 to 6 are red, green and blue, and byte 7 is brightness. Masking with 0xff
			// turns signed bytes into 0 to 255, so byte -1 becomes 255.
			mBrightness = data[7];// 记录亮度
			int color = Color.rgb(data[4] & 0xff,
					data[5] & 0xff,
					data[6] & 0xff);
			csb.setCenterColor(color);
			brightnessSeekBar.setProgress(data[7] * 3);
			db.updateColor(mac, color);
			db.updateBright(mac, mBrightness);
			mColor = color;
			// Pure white switches to the white tab, and any other color to the default tab. If the
			// checked tab changes, mCheckedChangeListener runs and sends that tab's color.
			if (color == Color.WHITE) {// 切换至白色模式界面
				mTopTabRadio.check(R.id.control_radio_white);
			} else {
				mTopTabRadio.check(R.id.control_radio_default);
			}

			Log.i(TAG, "开灯状态：颜色(" + String.format("#%08x", color) + ") 亮度("
					+ mBrightness + ")");
		} else {
			Log.e(TAG, mac + "状态数据不符合协议: "
					+ DataUtil.byteArrayToHex(data));
		}

		// Runs for every form, including unrecognized data that is at least 3 bytes long.
		db.updateturnOn(mac, data[2]);

		isLightTurnOn = data[2];
		switch1.setChecked(isLightTurnOn == 1);

		mHandler.sendEmptyMessage(7);

		db.close();
	}

	// 处理从机返回的密码
	private boolean isRealConnect;

	private void handlePw(String mac, byte[] value) {
		if (isRealConnect)
			return;
		// The parsed password is compared with the stored string converted to an int.
		int pw = Data.parsePwd(value);
		LightDB db = new LightDB(getApplicationContext());
		String pwFromDB = db.selectPassword(mac);
		dismissConnectingDialog();
		Log.i(TAG, "返回的密码：" + pw + ", 数据库密码：" + pwFromDB);
		if (pw == Integer.parseInt(pwFromDB)) {// 密码匹配
			isRealConnect = true;
			handleConnect();

			mLeProxy.sendMsg(mac, Data.GET_STATE, uuid_char1);
			// Clock data goes out 500 ms after the state request, on the Timer's own thread.
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					mLeProxy.sendMsg(mac, Data.mkRtcData(), uuid_char1);
				}
			}, 500);

			// Only a verified light is added to the ConnectDB list.
			addToAutoList(mac);
		} else {// 密码不匹配，手动再次验证
			// On a mismatch the password dialog is opened for this MAC. Until it is resolved the
			// light is not treated as really connected.
			showPwInputDialog(mac, pw);
		}
		db.close();
	}

	private void dismissConnectingDialog() {
		if (connectingDialog != null && connectingDialog.isShowing()) {
			connectingDialog.dismiss();
		}
	}

	// 处理连接
	private void handleConnect() {
		txt_name.setTextColor(getResources().getColor(
				R.color.colorPrimary));
		isConnected = true;
		switch1.setEnabled(true);
		isLightTurnOn = 1;
		switch1.setChecked(true);
		mHandler.sendEmptyMessage(7);

		if (mFlag == FLAG_LIGHT) {
			txt_connection.setText(R.string.control_connected);
			// Cancels the pending connection timeout, so the failure toast does not appear after a
			// successful connect.
			mHandler.removeCallbacks(connRunnable);
			pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);

		}
	}

	// 将MAC地址存入自动连接的数据库
	private void addToAutoList(String mac) {
		ConnectDB db = new ConnectDB(this);
		db.insertMac(mac);
		db.close();
	}

	private PwInputDialog.OnClickListener listener;

	// Shows at most one password dialog at a time. The dismiss listener clears mPwInputDialog so a
	// later mismatch can open a new one. The callback listener is built once and reused.
	private void showPwInputDialog(final String mac, int pw) {
		if (mPwInputDialog == null) {
			if (listener == null) {
				listener = new PwInputDialog.OnClickListener() {

					@Override
					public void onTimeChanged(PwInputDialog dialog,
					                          int countdown) {
						// A countdown below zero without a verified password disconnects the
						// light.
						if (countdown < 0) {
							if (mLightEntity != null && !isRealConnect) {
								Log.e(TAG, "倒计时结束，尚未输入正确密码，断开连接");
								mLeProxy.disconnect(mLightEntity.getMac());
							}
						}
					}

					@Override
					public void cancel(PwInputDialog dialog) {
						if (mLightEntity != null) {
							Log.e(TAG, "用户放弃输入密码，断开连接");
							mLeProxy.disconnect(mLightEntity.getMac());
							// Suppresses the failure toast at the next timeout. connRunnable sets
							// the flag back to true.
							isNeedToast = false;
						}
					}
				};
			}
			mPwInputDialog = new PwInputDialog(mContext, mac, pw);
			mPwInputDialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					mPwInputDialog = null;
				}
			});
			mPwInputDialog.setListener(listener).show();
		}
	}

	private RadioGroup mTopTabRadio;
	// 弹窗dialog
	private Dialog connectingDialog;
	/**
	 * 最长连接等待时间7s
	 */
	private static final int CONNECT_DELAY = 7 * 1000;

	// The dialog is built once and cannot be cancelled. Each time it is shown, a 7 s timeout is
	// posted, which handleConnect removes.
	private void showConnectingDialog() {
		if (connectingDialog == null) {
			connectingDialog = new Dialog(this);
			connectingDialog.getWindow().requestFeature(
					Window.FEATURE_NO_TITLE);
			connectingDialog.getWindow().setBackgroundDrawableResource(
					R.drawable.dialog_bg);
			// Makes the connecting dialog window 60% opaque.
			connectingDialog.getWindow().getAttributes().alpha = 0.6f;
			connectingDialog
					.setContentView(R.layout.dialog_connecting);
			connectingDialog.setCancelable(false);
		}
		if (!connectingDialog.isShowing()) {
			connectingDialog.show();
			mHandler.postDelayed(connRunnable, CONNECT_DELAY);
		}
	}

	// Activity result codes for album, camera and crop. They are kept apart from the permission
	// request codes below.
	private final static int REQUEST_ALBUM = 0;
	private final static int REQUEST_CAMERA = 1;
	private final static int REQUEST_FINISH = 2;
	private File mDir;
	private String mPhotoName;

	/*
	 * 调用照相机获得照片
	 */
	private void takePhoto() {
		popupWindow.dismiss();
		// 判断sd卡是否存在
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				// The folder is reused across photos and comes back from saved state after
				// recreation.
				if (mDir == null) {
					mDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.IMAGES_DIR);
				}
				if (!mDir.exists()) {
					mDir.mkdirs();
				}

				// A millisecond timestamp gives each photo its own file name.
				mPhotoName = System.currentTimeMillis() + ".png";
				Intent i_native = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File file = new File(mDir, mPhotoName);
				Uri uri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					i_native.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					uri = FileProvider.getUriForFile(this, getPackageName() + ".provider",
							file);
				} else {
					uri = Uri.fromFile(file);
				}
				i_native.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
				i_native.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(i_native, REQUEST_CAMERA);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}

	}

	// 连接超时处理
	private Runnable connRunnable = new Runnable() {

		@Override
		public void run() {
			// The toast is shown only if the connection never came up and no password cancel
			// suppressed it.
			if (!isConnected && isNeedToast) {
				Utoast.show(mContext, R.string.control_toast_connec_fail);
			}
			isNeedToast = true;
			dismissConnectingDialog();
		}
	};

	// 发送亮度数据
	private void sendBrightnessData(final int brightness, final boolean isUp) {
		mBrightness = (byte) brightness;
		byte[] bright = Data.mkBrightness(mBrightness);
		LightDB db = new LightDB(mContext);

		Log.i(TAG, "sendBrightnessData() - 灯泡类型[" + mLightType + "] mCurrentMode="
				+ mCurrentMode);

		for (int i = 0; i < mGattArr.length; i++) {
			if (mGattArr[i] != null) {
				mLeProxy.sendMsg(mGattArr[i], mCharacteristics[i], bright);
				String mac = mGattArr[i].getDevice().getAddress();
				if (isUp) {
					isLightTurnOn = 1;
					db.updateturnOn(mac, isLightTurnOn);
					db.updateBright(mac, mBrightness);
					// Message 3 ticks the switch on the UI thread.
					mHandler.sendEmptyMessage(3);
				}
			}
		}
		mHandler.sendEmptyMessage(7);
		db.close();
	}

	// Opened through handler message 4. Both buttons reset builderIsShow, so a later message 4 can
	// show the dialog again.
	private void isStopAlarmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		TextView title = new TextView(this);
		title.setText(R.string.tip);
		title.setTextSize(20);
		title.setGravity(Gravity.CENTER);
		builder.setCustomTitle(title);
		builder.setMessage(getString(R.string.alarm_tips));
		builder.setNegativeButton(getString(R.string.alarm_n), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				builderIsShow = true;
				keepDialog(dialog, false);
			}
		});
		builder.setPositiveButton(getString(R.string.alarm_y), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				builderIsShow = true;
				mHandler.sendEmptyMessage(6);
				keepDialog(dialog, false);
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/*************************** 回调区域 ***************************/

	private final OnClickListener popupMenuItemClickListener = new OnClickListener() {// 弹窗上的菜单按键点击事件


		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.text_album:// 相册
					startAlbumWithPermissionCheck();
					break;
				case R.id.text_camera:// 拍照
					takePhotoWithPermissionCheck();
					break;
				default: // 隐藏弹出窗口
					popupWindow.dismiss();
					break;
			}
		}
	};
	private final static int REQ_RW_EXTERNAL_STORAGE = 23;
	private final static int REQ_CAMERA = 24;

	// Opens an image picker. Its result returns under REQUEST_ALBUM.
	private void startAlbum() {
		popupWindow.dismiss();
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_ALBUM);
	}

	// Only the read permission decides whether the album opens at once. If it was denied before, a
	// rationale dialog is shown first; otherwise the permission is requested directly.
	private void startAlbumWithPermissionCheck() {
		int hasREAD_EXTERNAL_STORAGEPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		int hasWRITE_EXTERNAL_STORAGEPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasREAD_EXTERNAL_STORAGEPermission == PackageManager.PERMISSION_GRANTED) { //有外部存储的读取权限
			startAlbum();
		} else {
			String[] PERMISSIONS_REQ = {Manifest.permission.READ_EXTERNAL_STORAGE};
			boolean shouldProvideRationale_READ_EXTERNAL_STORAGE =
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			boolean shouldProvideRationale_WRITE_EXTERNAL_STORAGE =
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// 如果APP之前请求过此权限但用户拒绝了请求，此方法将返回true.
			if (shouldProvideRationale_READ_EXTERNAL_STORAGE) {
				new androidx.appcompat.app.AlertDialog.Builder(this)
						.setCancelable(false)
						.setMessage(R.string.pick_picture_tips)
						.setPositiveButton(R.string.to_grant_permission,
								(dialog, which) -> ActivityCompat.requestPermissions(this, PERMISSIONS_REQ, REQ_RW_EXTERNAL_STORAGE))
						.setNegativeButton(R.string.dialog_cancel,
								(dialog, which) -> popupWindow.dismiss())
						.show();
			} else {
				ActivityCompat.requestPermissions(this, PERMISSIONS_REQ, REQ_RW_EXTERNAL_STORAGE);
			}
		}
	}

	// Same pattern as the album check, applied to the camera permission.
	private void takePhotoWithPermissionCheck() {
		int hasCAMERAPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		if (hasCAMERAPermission == PackageManager.PERMISSION_GRANTED) {
			takePhoto();
		} else {
			String[] PERMISSIONS_REQ = {Manifest.permission.CAMERA};
			boolean shouldProvideRationale_CAMERA =
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
			if (shouldProvideRationale_CAMERA) {
				new androidx.appcompat.app.AlertDialog.Builder(this)
						.setCancelable(false)
						.setMessage(R.string.pick_picture_tips_camera)
						.setPositiveButton(R.string.to_grant_permission,
								(dialog, which) -> ActivityCompat.requestPermissions(this, PERMISSIONS_REQ, REQ_CAMERA))
						.setNegativeButton(R.string.dialog_cancel,
								(dialog, which) -> popupWindow.dismiss())
						.show();
			} else {
				ActivityCompat.requestPermissions(this, PERMISSIONS_REQ, REQ_CAMERA);
			}
		}
	}

	// Shown after a permanent denial. The positive button calls goAppDetailsActivity and the
	// negative button closes the picture popup.
	private void showPermissionRequest(int msgResId) {
		new androidx.appcompat.app.AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(msgResId)
				.setPositiveButton(R.string.to_grant_permission, (dialog, which) -> goAppDetailsActivity())
				.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> popupWindow.dismiss())
				.show();
	}

	// Any denial blocks the follow-up action, and a permanent denial also shows the settings
	// prompt. When nothing is denied, including when the arrays are empty, the request code
	// chooses album or camera.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean isGranted = true;
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {//权限获取失败
				boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
				//此处shouldShowRationale返回false,需要让用户手动去设置->权限管理->对应权限下打开
				if (shouldShowRationale) {
					Log.e(TAG, "用户拒绝了权限 " + permissions[i]);
				} else {
					Log.e(TAG, "用户拒绝了权限 " + permissions[i] + " 且不再提醒");
					if (requestCode == REQ_RW_EXTERNAL_STORAGE) {
						showPermissionRequest(R.string.pick_picture_tips);
					} else if (requestCode == REQ_CAMERA) {
						showPermissionRequest(R.string.pick_picture_tips_camera);
					}
				}
				isGranted = false;
			}
		}
		if (isGranted) { //权限获取成功
			Log.i(TAG, "用户允许相关权限，开始xxx");
			if (requestCode == REQ_RW_EXTERNAL_STORAGE) {
				startAlbum();
			} else if (requestCode == REQ_CAMERA) {
				takePhoto();
			}
		}
	}

	private final SeekBar.OnSeekBarChangeListener mBrightnessSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, final int progress,
		                              boolean fromUser) {
			// fromUser skips setProgress calls made by the code in setupState, viewState and
			// setCurrentState, so restoring a value does not send it back.
			if (fromUser) {
				if (sendAble) {
					sendAble = false;
					Timer t = new Timer();
					t.schedule(new TimerTask() {
						@Override
						public void run() {
							sendAble = true;
							// Cancelling ends the Timer's background thread once the flag is
							// reset.
							t.cancel();

						}
					}, 100);
					// Integer division truncates. For example, progress 44 sends brightness 14.
					sendBrightnessData(progress / 3, false);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Drops a release-send still waiting from an earlier touch.
			mHandler.removeCallbacks(mSendRunnable);
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			final int brightness = seekBar.getProgress() / 3;
			mSendRunnable = new Runnable() {
				@Override
				public void run() {
					sendAble = false;// 暂停发送
					Timer t = new Timer();
					t.schedule(new TimerTask() {
						@Override
						public void run() {
							sendAble = true;// 恢复发送
							t.cancel();

						}
					}, 100);
					// The final position is sent and stored with isUp true, even if the last drag
					// event was throttled.
					sendBrightnessData(brightness, true);

				}
			};
			mHandler.postDelayed(mSendRunnable, 100);
		}
	};

	/**
	 * 色环颜色变化监听。
	 */
	private final ColorPickView.OnColorChangedListener mColorChangedListener = new ColorPickView.OnColorChangedListener() {

		@Override
		public void onStopTrackingTouch(final int color) {
			// In white mode the picker is disabled and its color is not sent.
			if (mCurrentMode != MODE_WHITE) {
				mColor = color;
				final byte[] data = Data.mkColor(color);
				mSendRunnable = new Runnable() {
					@Override
					public void run() {
						sendAble = false;// 暂停发送
						Timer t = new Timer();
						t.schedule(new TimerTask() {
							@Override
							public void run() {
								sendAble = true;// 恢复发送
								t.cancel();

							}
						}, 100);
						boolean isOk = false;
						LightDB db = new LightDB(mContext);

						for (int i = 0; i < mGattArr.length; i++) {
							if (mGattArr[i] != null) {
								isOk = mLeProxy.sendMsg(mGattArr[i], mCharacteristics[i], data);
								// The on state follows whether sendMsg reported success, so a
								// failed write stores the light as off.
								isLightTurnOn = (byte) (isOk ? 1 : 0);
								String mac = mGattArr[i].getDevice().getAddress();
								db.updateColor(mac, color);
								db.updateturnOn(mac, isLightTurnOn);
							}
						}
						db.close();
						// Message 1 ticks the switch on the UI thread, since this runnable is
						// posted to mHandler.
						mHandler.sendEmptyMessage(1);
					}
				};
				mHandler.postDelayed(mSendRunnable, 100);
			}

		}

		@Override
		public void onStartTrackingTouch(int color) {
			// Stops a release-send from the previous touch, so it cannot override the new drag.
			mHandler.removeCallbacks(mSendRunnable);
		}

		@Override
		public void onColorChange(final int color) {
			// Drag updates are throttled by sendAble. They store the color but keep the current on
			// state.
			if (sendAble) {
				if (mCurrentMode != MODE_WHITE) {
					sendAble = false;
					Timer t = new Timer();
					t.schedule(new TimerTask() {
						@Override
						public void run() {
							sendAble = true;
							t.cancel();

						}
					}, 100);
					mColor = color;

					Log.d(TAG, "onColorChange() - " + String.format("#%08x", color));
					final byte[] data = Data.mkColor(color);

					LightDB db = new LightDB(mContext);

					for (int i = 0; i < mGattArr.length; i++) {
						if (mGattArr[i] != null) {
							mLeProxy.sendMsg(mGattArr[i], mCharacteristics[i], data);
							String mac = mGattArr[i].getDevice().getAddress();
							db.updateColor(mac, color);
							db.updateturnOn(mac, isLightTurnOn);
						} else {
							Log.d(TAG, "mGattArr[" + i + "] is null");
						}
					}
					mHandler.sendEmptyMessage(3);

					db.close();
				}
			}

		}
	};

	/*
	 * 三种模式的点击事件
	 */
	private final RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
				case R.id.control_radio_default:// 默认模式
					// Clears the picker's point, then restores the stored color. A single light
					// uses its own record; a group uses the last occupied slot's color.
					csb.resetColorPoint();
					mHandler.sendEmptyMessage(2);
					rel_palette.setVisibility(View.VISIBLE);
					mCurrentMode = MODE_DEFAULT;
					csb.setColorEnabled(true);
					csb.useDefault();
					LightDB db = new LightDB(mContext);
					if (mFlag == FLAG_LIGHT) {
						mColor = db.selectLight(mLightEntity
								.getMac()).getColor();
						mBrightness = (byte) db.selectLight(mLightEntity
								.getMac()).getBright();
					} else {
						for (BluetoothGatt gatt : mGattArr) {
							if (gatt != null) {
								String mac = gatt
										.getDevice()
										.getAddress();
								mColor = db.selectColor(mac);
							}
						}
					}
					db.close();
					// The restored color is sent to every occupied slot and the light is shown as
					// on.
					byte[] data = Data.mkColor(mColor);
					for (int i = 0; i < mGattArr.length; i++) {
						if (mGattArr[i] != null) {
							mLeProxy.sendMsg(mGattArr[i], mCharacteristics[i], data);
							switch1.setChecked(true);
						}
						isLightTurnOn = 1;
						mHandler.sendEmptyMessage(7);
					}

					break;
				case R.id.control_radio_custom:// 自定义模式
					csb.resetColorPoint();
					rel_palette.setVisibility(View.VISIBLE);
					mCurrentMode = MODE_CUSTOM;
					mHandler.sendEmptyMessage(2);
					csb.setColorEnabled(true);
					// Sends the last chosen color, mColor, when entering custom mode.
					byte[] data2 = Data.mkColor(mColor);
					switch (mFlag) {
						case FLAG_LIGHT:
							String icon = mLightEntity.getIcon();
							// An icon path that is null or shorter than 3 characters opens the
							// picture popup. Otherwise the saved image becomes the picker's
							// target.
							if (icon == null || icon.length() < 3) {
								Log.e(TAG, "icon == null || icon.length() < 3");
								popupWindow.showAtLocation((View) findViewById(R.id.control), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
							} else {
								csb.setTargetImage(icon);
							}

							if (mGattArr[0] != null) {
								mLeProxy.sendMsg(mGattArr[0].getDevice().getAddress(), data2, uuid_char1);
								switch1.setChecked(true);
								isLightTurnOn = 1;
								mHandler.sendEmptyMessage(7);
							}
							break;
						case FLAG_GROUP:
							String icon2 = mGroupEntity.getIcon();
							if (icon2 == null || icon2.length() < 3) {
								popupWindow.showAtLocation((View) findViewById(R.id.control), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
							} else {
								csb.setTargetImage(icon2);
							}
							for (int i = 0; i < mGattArr.length; i++) {
								if (mGattArr[i] != null) {
									mLeProxy.sendMsg(mGattArr[i].getDevice().getAddress(), data2, uuid_char1);
									switch1.setChecked(true);
								}
							}
							isLightTurnOn = 1;
							mHandler.sendEmptyMessage(7);

							break;
					}

					break;
				case R.id.control_radio_white:
					mHandler.sendEmptyMessage(2);
					rel_palette.setVisibility(View.GONE);
					mCurrentMode = MODE_WHITE;
					csb.setColorEnabled(false);

					// White mode hides the palette, disables the picker and sends pure white.
					byte[] data3 = Data.mkColor(Color.WHITE);
					if (mFlag == FLAG_LIGHT) {
						if (mGattArr[0] != null) {
							boolean isOk = mLeProxy.sendMsg(mGattArr[0]
											.getDevice()
											.getAddress(),
									data3,
									uuid_char1);
							// On a single light, the switch shows whether the write succeeded.
							switch1.setChecked(isOk);
							isLightTurnOn = 1;
							mHandler.sendEmptyMessage(3);
							mHandler.sendEmptyMessage(7);
						}
					} else if (mFlag == FLAG_GROUP) {
						for (int i = 0; i < mGattArr.length; i++) {
							if (mGattArr[i] != null) {
								boolean isOk = mLeProxy.sendMsg(mGattArr[i].getDevice().getAddress(), data3, uuid_char1);
								// In a group, the on state follows the last occupied slot's send
								// result.
								isLightTurnOn = (byte) (isOk ? 1 : 0);
							}
						}
						mHandler.sendEmptyMessage(3);
						mHandler.sendEmptyMessage(7);

					}

					break;
			}
		}
	};

	private final OnClickListener mMenuClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.action_connect:
					// Stops auto-connect before a manual connect is attempted.
					mLeProxy.cancelAutoConnect();
					if (BluetoothAdapter.getDefaultAdapter()
							.isEnabled()) {
						if (mFlag == FLAG_LIGHT) {
							String mac = mLightEntity.getMac();
							// Only single lights connect from this menu. A successful start shows
							// the dialog with its 7 s timeout.
							boolean isOk = mLeProxy.connect(mac);

							if (isOk) {
								showConnectingDialog();
							}
						}

					} else {
						Utoast.show(mContext, R.string.control_toast_bt_disenabled);
					}
					break;
				case R.id.action_disconnect:
					if (mFlag == FLAG_LIGHT) {
						String mac = mLightEntity.getMac();

						ConnectDB db = new ConnectDB(mContext);
						// Removes the MAC from the ConnectDB list that addToAutoList fills, then
						// disconnects.
						db.deleteMac(mac);
						db.close();

						mLeProxy.disconnect(mac);
					}
					break;
				case R.id.action_change_picture:
					Log.e(TAG, "action_change_picture");
					popupWindow.showAtLocation((View) findViewById(R.id.control), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				default:
					break;
			}
			// Closes the menu after any item, including unknown ones.
			pop_menu.dismiss();
		}
	};

	// Sends the on or off command from a Timer thread with no delay, so the writes and database
	// updates run off the UI thread. Message 7 posts the repaint back to the handler.
	private final InductionSwitch.OnChangeListener mChangeListener = new InductionSwitch.OnChangeListener() {
		@Override
		public void onChange(InductionSwitch view, final boolean isChecked) {
			switch (view.getId()) {
				case R.id.control_switch_induction:
					Timer t = new Timer();
					t.schedule(new TimerTask() {
						@Override
						public void run() {
							LightDB db = new LightDB(getApplicationContext());

							byte[] bytes = isChecked ? Data.TURN_ON : Data.TURN_OFF;
							for (int i = 0; i < mGattArr.length; i++) {
								if (mGattArr[i] != null) {
									mLeProxy.sendMsg(mGattArr[i].getDevice().getAddress(), bytes, uuid_char1);

									String mac = mGattArr[i].getDevice().getAddress();
									// Stores the new state for each occupied slot's MAC.
									isLightTurnOn = (byte) (isChecked ? 1 : 0);
									db.updateturnOn(mac, isLightTurnOn);
								}
							}
							mHandler.sendEmptyMessage(7);

							db.close();
						}

					}, 0);

					break;
			}

		}
	};

	/*************************** 自定义类集合 ***************************/

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					switch1.setChecked(true);
					break;
				case 2:
					controlLlHead.setVisibility(View.VISIBLE);
					setViewVisibility();
					if (mFlag == FLAG_LIGHT) {
						pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
					} else if (mFlag == FLAG_GROUP) {
						pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM);
					}

					break;
				case 3:
					switch1.setChecked(true);
					break;
				case 4:
					if (builderIsShow) {
						builderIsShow = false;
						isStopAlarmDialog();
					}
					break;
				case 7:
					LightDB db = new LightDB(mContext);

					int rawColor = Color.WHITE;
					if (mFlag == FLAG_LIGHT) {
						int color = db.selectColor(mLightEntity.getMac());
						// When the light is off the center is painted gray; otherwise it shows the
						// stored color.
						rawColor = isLightTurnOn == 1 ? color : Color.GRAY;
						csb.setCenterColor(rawColor);
					} else {
						// The group fallback color 0xFFFFFF has zero alpha, unlike Color.WHITE.
						// The last occupied slot's stored color replaces it.
						int color = 0xFFFFFF;
						for (BluetoothGatt gatt : mGattArr) {
							if (gatt != null) {
								String mac = gatt.getDevice().getAddress();
								color = db.selectColor(mac);
							}
						}
						rawColor = isLightTurnOn == 1 ? color : Color.GRAY;
						csb.setCenterColor(rawColor);
					}
					db.close();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 蓝牙连接状态及数据广播接收
	 */
	private final BroadcastReceiver mGattReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String mac = intent.getStringExtra(LeProxy.EXTRA_DEVICE_MAC);

			switch (mFlag) {
				case FLAG_LIGHT:
					if (!mac.equals(mLightEntity.getMac())) {
						return;
					}
					break;
				case FLAG_GROUP:
					if (!mGroupEntity.getChildren().contains(mac)) {
						return;
					}

					break;
			}

			// A connection event only sets the flag. The visible switch to connected waits for
			// password verification in handleConnect.
			if (intent.getAction().equals(LeProxy.ACTION_GATT_CONNECTED)) {
				isConnected = true;
			} else if (intent.getAction().equals(
					LeProxy.ACTION_GATT_DISCONNECTED)) {
				// Disconnect handling resets the UI and isRealConnect for single lights. Group
				// screens ignore it.
				switch (mFlag) {
					case FLAG_LIGHT:
						txt_name.setTextColor(Color.GRAY);
						isConnected = false;
						isRealConnect = false;
						switch1.setEnabled(false);
						txt_connection.setText(R.string.control_disconnected);
						pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);

						break;
				}

			} else if (intent.getAction().equals(
					LeProxy.ACTION_GATT_SERVICES_DISCOVERED)) {
				switch (mFlag) {
					case FLAG_LIGHT:
						// Slot 0 is refreshed once services are known, because the characteristic
						// can only be looked up after discovery.
						mGattArr[0] = mLeProxy.getBluetoothGatt(mac);
						if (mGattArr[0] != null) {
							BluetoothGattService service = mGattArr[0].getService(uuid_service);
							if (service != null) {
								mCharacteristics[0] = service.getCharacteristic(uuid_char1);
							}
						}
						break;
					case FLAG_GROUP:
						if (mGroupEntity.getChildren().contains(mac)) {
							// A group member's GATT goes back into its own slot, else into the first
							// free slot, and the method returns. If all four slots are full, the
							// device is not added.
							for (int i = 0; i < mGattArr.length; i++) {
								if (mGattArr[i] == null || mac.equals(mGattArr[i].getDevice().getAddress())) {
									try {
										mGattArr[i] = mLeProxy.getBluetoothGatt(mac);
										if (mGattArr[i] != null) {
											BluetoothGattService service = mGattArr[i].getService(uuid_service);
											if (service != null) {
												mCharacteristics[i] = service.getCharacteristic(uuid_char1);
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									return;
								}
							}
						}
						break;
				}

			} else if (ACTION_CORRECT_PW.equals(intent.getAction())) {
				// 密码已验证，发送密码校验数据及时间数据
				LightDB db = new LightDB(mContext);
				String pwd = db.selectPassword(mac);
				db.close();
				mLeProxy.sendMsg(mac, Data.mkPwdVer(pwd), uuid_char1);
				// Clock data follows 200 ms after the password-verification data, posted on the
				// main handler.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mLeProxy.sendMsg(mac, Data.mkRtcData(), uuid_char1);
					}
				}, 200);
				isRealConnect = true;

				handleConnect();
			} else if (intent.getAction().equals(LeProxy.ACTION_GATT_DATA_AVAILABLE)) {

				// State and password replies are parsed only on single-light screens.
				switch (mFlag) {
					case FLAG_LIGHT:

						byte[] rxData = intent.getByteArrayExtra(LeProxy.EXTRA_DATA);
						if (rxData != null) {
							Log.d(TAG, "收到数据：" + DataUtil.byteArrayToHex(rxData));
							handleRxData(mac, rxData);
						}
						break;
				}

			}
		}
	};

	// Lists the GATT actions and ACTION_CORRECT_PW. onReceive tests these same actions, and any
	// action added here needs a matching branch there.
	private static IntentFilter makeFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(LeProxy.ACTION_GATT_CONNECTED);
		filter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
		filter.addAction(LeProxy.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(LeProxy.ACTION_GATT_DATA_AVAILABLE);

		filter.addAction(ACTION_CORRECT_PW);
		return filter;
	}

}
