/*
 * Finds BLE lights for the user to add. Permissions are checked in onCreate and requested if
 * missing. Scanning runs from onResume to onPause, and only while the permissions are granted.
 * Each scan result is filtered by advertised name and deduplicated, then appended to lightData
 * with a matching 0 in checkList. DeviceAdapter draws lightData and writes each row's tick back
 * into checkList, and OK collects the entries whose flag is 1.
 */
package com.telvitor.ble_light.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.location.LocationManagerCompat;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.Utoast;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for lights and lists those whose advertised name is in BleData.BLE_NAMES; the user ticks
 * some and OK returns RESULT_OK with the ParcelableArrayList "selected_devices" of LightEntity
 * (mac, type, sideLight set) to LightFragment.
 * Type and side-light count come from the advertised manufacturer data, read with
 * DataHelper.parseManufacturerData: its first byte is the light type (1..7), its second the
 * number of side lights.
 */
public class ScanActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "ScanActivity";
	private static final String SELECTED_DEVICES = "selected_devices";
	/**
	 * onRequestPermissionsResult reacts only to this request code.
	 */
	private static final int REQ_SCAN_PERMISSIONS = 1;

	/**
	 * This is non-null only after startScan got a scanner. stopScan sets it back to null, so
	 * calling stopScan again does nothing.
	 */
	private BluetoothLeScanner mScanner;
	private DeviceAdapter mDeviceAdapter;
	/**
	 * checkList runs parallel to lightData by index: 0 means unchecked, 1 means checked.
	 */
	private final List<Integer> checkList = new ArrayList<Integer>();
	private final List<LightEntity> lightData = new ArrayList<LightEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scan);

		findViewById(R.id.scan_btn_back).setOnClickListener(this);
		findViewById(R.id.scan_btn_ok).setOnClickListener(this);
		ListView listView = findViewById(R.id.scan_list);
		listView.setEmptyView(findViewById(R.id.scan_tv_empty));
		mDeviceAdapter = new DeviceAdapter();
		listView.setAdapter(mDeviceAdapter);

		// Scanning starts in onResume once the permissions are granted.
		if (!hasScanPermissions()) {
			ActivityCompat.requestPermissions(this, getScanPermissions(), REQ_SCAN_PERMISSIONS);
		}
		// Up to Android 11 a scan finds nothing while the location service is off.
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && lm != null && !LocationManagerCompat.isLocationEnabled(lm)) {
			requestEnableLocationService();
		}
	}

	private String[] getScanPermissions() {
		// From Android 12 (API 31), scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT as well as
		// fine location; on older versions only location is requested. hasScanPermissions requires
		// every entry in the returned array.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.ACCESS_FINE_LOCATION};
		}
		return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
	}

	private boolean hasScanPermissions() {
		// This returns false at the first permission not granted, and true only if all of them are
		// granted.
		for (String permission : getScanPermissions()) {
			if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Denial only shows a toast. Nothing is retried here; onResume checks again the next time
		// the screen resumes.
		if (requestCode == REQ_SCAN_PERMISSIONS && !hasScanPermissions()) {
			Utoast.show(this, R.string.scan_permission_denied);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The permission dialog pauses this screen, so a grant made there reaches this check when
		// the screen resumes and starts the scan.
		if (hasScanPermissions()) {
			startScan();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here pairs with the start in onResume, so the scan and its callbacks run only
		// while this screen is in front.
		stopScan();
	}

	private void startScan() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		// The scanner is null while Bluetooth is off.
		mScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		if (mScanner == null) {
			Utoast.show(this, R.string.control_toast_bt_disenabled);
			return;
		}
		// The scan uses no filters or settings, so every advertisement arrives. The name filter in
		// onScanResult does the selection.
		mScanner.startScan(mScanCallback);
	}

	private void stopScan() {
		if (mScanner != null) {
			try {
				mScanner.stopScan(mScanCallback);
			} catch (IllegalStateException e) {
				// Bluetooth was turned off while scanning.
				Log.w(TAG, "stopScan: " + e.getMessage());
			}
			mScanner = null;
		}
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			ScanRecord record = result.getScanRecord();
			if (record == null) {
				return;
			}
			String name = record.getDeviceName();
			// Devices whose advertised name is not listed are dropped before any LightEntity is
			// created.
			if (!BleData.BLE_NAMES.contains(name)) {
				return;
			}
			LightEntity light = new LightEntity(result.getDevice().getAddress(), name);
			// Each light is listed once.
			if (lightData.contains(light)) {
				return;
			}
			byte[] data = DataHelper.parseManufacturerData(record.getBytes());
			// If there are fewer than two bytes, or no manufacturer data at all, type and
			// sideLight keep whatever the LightEntity constructor set.
			if (data != null && data.length >= 2) {
				light.setType(data[0]);
				light.setSideLight(data[1]);
			}
			Log.i(TAG, "found " + light.getMac() + " type=" + light.type + " sideLight=" + light.sideLight);
			// Both lists grow together, one entry each, which keeps index i of lightData and index
			// i of checkList about the same light.
			lightData.add(light);
			checkList.add(0);
			mDeviceAdapter.notifyDataSetChanged();
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e(TAG, "onScanFailed " + errorCode);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.scan_btn_back:
				finish();
				break;
			case R.id.scan_btn_ok:
				ArrayList<LightEntity> selected = new ArrayList<LightEntity>();
				// Only index i of checkList equal to 1 selects lightData[i]. Lights never ticked
				// stay at 0 and are left out.
				for (int i = 0; i < checkList.size(); i++) {
					if (checkList.get(i) == 1) {
						selected.add(lightData.get(i));
					}
				}
				Intent intent = new Intent();
				// An empty selection still returns RESULT_OK, with an empty list.
				intent.putParcelableArrayListExtra(SELECTED_DEVICES, selected);
				setResult(RESULT_OK, intent);
				finish();
				break;
		}
	}

	/** 扫描到的灯 */
	private class DeviceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return lightData.size();
		}

		@Override
		public Object getItem(int position) {
			return lightData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows are only ever appended, so a position always names the same light.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view; otherwise the stored
			// holder avoids repeated findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(ScanActivity.this).inflate(R.layout.item_scan, parent, false);
				holder = new ViewHolder();
				holder.check = convertView.findViewById(R.id.item_scan_check);
				holder.mac = convertView.findViewById(R.id.item_scan_mac);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			LightEntity light = lightData.get(position);
			holder.check.setText(light.getName());
			holder.mac.setText(light.getMac());
			// A recycled row still carries the previous row's listener; remove it before setting
			// the state.
			holder.check.setOnCheckedChangeListener(null);
			holder.check.setChecked(checkList.get(position) == 1);
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The listener is replaced on every bind, so the captured position is always
					// the row's current one.
					checkList.set(position, isChecked ? 1 : 0);
				}
			});
			return convertView;
		}
	}

	private static class ViewHolder {
		CheckBox check;
		TextView mac;
	}
}
