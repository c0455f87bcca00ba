/*
 * Lets the user open the password modify or reset screens, and confirms a password change against
 * the light's reply. A SetPasswordDialog entry stores the new number in pw. A local broadcast
 * receiver, alive from onCreate to onDestroy, decodes incoming GATT data; when the decoded
 * password equals pw, it sets isSuccess, shows the value and saves it to LightDB for the sending
 * device's MAC. A delayed check three seconds after entry reads isSuccess to decide whether to
 * show the failure toast.
 */
package com.telvitor.ble_light.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.dialog.SetPasswordDialog;
import com.telvitor.ble_light.ui.PasswordSetActivity;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.LeProxy;

import java.util.Arrays;

public class SettingFragment extends Fragment implements View.OnClickListener {

	private final String TAG = "MusicFragment";
	private Context context;
	private RelativeLayout lay_pw_modify, lay_pw_reset;
	private LocalBroadcastManager mLocalBroadcastManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Registering in onCreate rather than onCreateView keeps one receiver for the fragment's
		// whole life, matched by the unregister in onDestroy, even when the view is rebuilt.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
		mLocalBroadcastManager.registerReceiver(gattReceiver, new IntentFilter(LeProxy.ACTION_GATT_DATA_AVAILABLE));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context=getActivity();

		dialog=new SetPasswordDialog(context);
		dialog.setOnOkListener(new SetPasswordDialog.OnOkListener() {
			@Override
			public void getText(String pass) {

				// The dialog text is parsed as a decimal int, so leading zeros drop: "001234" is
				// stored as 1234, which can still equal the int decoded from a later reply.
				pw=Integer.parseInt(pass);

				Log.e("MusicFragment","xxxxxxxxxxxxx---"+pass);

				// Three seconds after entry, the failure toast shows unless a matching reply set
				// isSuccess. On success, the flag is cleared and pw is reset to -1. The check runs on
				// the main thread, which the toast needs.
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {

						if(!isSuccess){
							Toast.makeText(context, R.string.setting_pw_fail, Toast.LENGTH_LONG).show();
						}else{
							isSuccess=false;
							pw=-1;
						}
					}
				}, 3000);
			}
		});

		View view = inflater.inflate(R.layout.fragment_setting, null);

		lay_pw_modify = (RelativeLayout) view.findViewById(R.id.setting_lay_pw_modify);
		lay_pw_reset = (RelativeLayout) view.findViewById(R.id.setting_lay_pw_reset);

		view.findViewById(R.id.btn_drawer_menu).setOnClickListener(this);
		lay_pw_modify.setOnClickListener(this);
		lay_pw_reset.setOnClickListener(this);


		return view;
	}

	@Override
	public void onClick(View v) {
		Intent intent=null;

		switch(v.getId()){
			case R.id.btn_drawer_menu:
				((MainActivity)context).openDrawer();
				break;
			case R.id.setting_lay_pw_modify:
				intent = new Intent(context, PasswordSetActivity.class);
				intent.putExtra(PasswordSetActivity.EXTRA_FLAG, PasswordSetActivity.FLAG_MODIFY);
				startActivity(intent);

				break;
			case R.id.setting_lay_pw_reset:
				intent = new Intent(context, PasswordSetActivity.class);
				intent.putExtra(PasswordSetActivity.EXTRA_FLAG, PasswordSetActivity.FLAG_RESET);
				startActivity(intent);

				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop()");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLocalBroadcastManager.unregisterReceiver(gattReceiver);
	}

	private SetPasswordDialog dialog;

	/**
	 * -1 marks no pending entry; the receiver and the delayed success path both reset it, so an
	 * old entry cannot match a later reply.
	 */
	private int pw=-1;
	private boolean isSuccess;

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(LeProxy.ACTION_GATT_DATA_AVAILABLE)) {
				byte[] value = intent.getByteArrayExtra(LeProxy.EXTRA_DATA);
				if (value != null && value[1] == (byte) 0x02) {

					// Bytes 3 to 6 of the frame (copyOfRange's end index is exclusive) are handed
					// to DataHelper to decode the password.
					int p = DataHelper.decodePw(Arrays.copyOfRange(value, 3, 7));

					if(pw==p){

						isSuccess=true;

						Toast.makeText(context, context.getResources().getString(R.string.setting_pw_success)
								+String.format("%06d", p), Toast.LENGTH_LONG).show();
						String mac = intent.getStringExtra(LeProxy.EXTRA_DEVICE_MAC);

						LightDB lightDB = new LightDB(context);
						lightDB.updatePassword(mac, String.format("%06d", p));
						lightDB.close();
					}

					// Cleared after every reply with this second byte, matched or not, so only the
					// first such reply after an entry is compared.
					pw=-1;
				}
			}
		}
	};
}
