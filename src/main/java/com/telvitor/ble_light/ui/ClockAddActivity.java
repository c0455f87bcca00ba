/*
 * Builds a new timed clock for one connected light and stores it in ClockDB, then sends it to that
 * light over BLE. Every control writes into the single mClockEntity field, and save() reads it
 * back. init must run after initView because it writes into the time labels that initView finds. A
 * light has to be picked in ClockSelectLightDialog before a scene can be chosen, because the scene
 * screen, the scene result and the save path all depend on whether that MAC is a magic light.
 * Magic lights get one packet on uuid_char1; other lights get clock data on uuid_char3 and, when
 * the clock is on, a delayed enable command.
 */
package com.telvitor.ble_light.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ble.api.DataUtil;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.adapter.ClockPeriodAdapter;
import com.telvitor.ble_light.constant.Constants;
import com.telvitor.ble_light.db.ClockDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.ClockEntity;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.fragment.ClockFragment;
import com.telvitor.ble_light.magic.ble.Data;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.DimensUtil;
import com.telvitor.ble_light.utils.LeProxy;
import com.telvitor.ble_light.utils.Utoast;
import com.telvitor.ble_light.view.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ClockAddActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    private final String TAG = "ClockAddActivity";
	private LeProxy mLeProxy;
	
	private TextView mTvStartTime;
	private TextView mTvStopTime;
	private TextView mTvLight;
	private TextView tv_scene;
	private RelativeLayout lay_scene;
	private CheckBox box_clock;
	private CheckBox box_stop_time;
	
	private ClockPeriodAdapter mPeriodAdapter;

	
	/**
	 * The clock under construction, shared by the listeners, the picker callbacks, the light
	 * dialog and save; save treats a null MAC or null scene name as not yet chosen.
	 */
	private ClockEntity mClockEntity = new ClockEntity();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_clock);

		mLeProxy = LeProxy.getInstance();
		initView();
		init();
	}


	private void initView() {
		mTvStartTime = (TextView) findViewById(R.id.clock_add_btn_start_time);
		mTvStopTime = (TextView) findViewById(R.id.clock_add_btn_stop_time);

		mTvLight = (TextView) findViewById(R.id.clock_add_btn_light);
		tv_scene = (TextView) findViewById(R.id.clock_add_tv_scene);
		lay_scene = (RelativeLayout) findViewById(R.id.clock_add_lay_scene);
		
		box_clock = (CheckBox) findViewById(R.id.clock_add_checkbox_clock_switch);
		box_stop_time = (CheckBox) findViewById(R.id.clock_add_checkbox_stoptime_switch);

		// Both boxes are set before their listeners are attached below, so these calls never reach
		// onCheckedChanged and do not write back into mClockEntity.
		box_clock.setChecked(true);
		box_stop_time.setChecked(mClockEntity.getStop_switch() == 1);

		findViewById(R.id.clock_add_btn_back).setOnClickListener(this);
		findViewById(R.id.clock_add_btn_save).setOnClickListener(this);

		mTvStartTime.setOnClickListener(this);
		mTvStopTime.setOnClickListener(this);

		mTvLight.setOnClickListener(this);
		lay_scene.setOnClickListener(this);

		box_clock.setOnCheckedChangeListener(this);
		box_stop_time.setOnCheckedChangeListener(this);
		
        // The adapter keeps its own default day selection until the user ticks days; save reads it
        // with getPeriod.
        mPeriodAdapter = new ClockPeriodAdapter(this);
        GridView gridPeriod = (GridView) findViewById(R.id.clock_period_grid);
        gridPeriod.setAdapter(mPeriodAdapter);
	}

	/**
	 * 默认时间是系统的时间的时分
	 */
	private void init() {
		Calendar cal = Calendar.getInstance();
		int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		
		mClockEntity.setStart_hour(hourOfDay);
		mClockEntity.setStart_minute(minute);
		mClockEntity.setStop_hour(hourOfDay);
		mClockEntity.setStop_minute(minute);
		
		// showSetTimeDialog later parses these labels by splitting on ':', so getStartTime and
		// getStopTime must produce hour:minute text.
		mTvStartTime.setText(mClockEntity.getStartTime());
		mTvStopTime.setText(mClockEntity.getStopTime());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clock_add_btn_save:// 保存
			Log.e(TAG, "Click ");
			save();
			break;
		case R.id.clock_add_btn_back:
			finish();
			break;
		case R.id.clock_add_btn_start_time:// 设置开始时间
			// The picker opens at the time currently shown, parsed from the label text.
			showSetTimeDialog(true, mTvStartTime.getText().toString());
			break;
		case R.id.clock_add_btn_stop_time:// 停止时间
			showSetTimeDialog(false, mTvStopTime.getText().toString());
			break;
		case R.id.clock_add_btn_light:// 选择灯
			new ClockSelectLightDialog(this).show();
			break;
		case R.id.clock_add_lay_scene:// 选择场景
		    // A scene can only be chosen once a light is set, because the light type decides which
		    // scene screen opens.
		    if (mClockEntity.getMac() != null) {
		        LightDB db = new LightDB(this);
		        // A TYPE_MIGIC light opens the magic scene screen and any other type opens the
		        // local one; the type also travels as the recognizeLight extra.
		        int recognize = db.getRecognize(mClockEntity.getMac());
		        Intent intent = new Intent();
		        if (recognize == LightEntity.TYPE_MIGIC) {
		            intent.setClass(this, com.telvitor.ble_light.magic.ui.SceneSelectActivity.class);
		        } else {
		            intent.setClass(this, SceneSelectActivity.class);
		        }
		        intent.putExtra("recognizeLight", recognize);
		        db.close();
		        // Request code 101 is not checked in onActivityResult; only the result code and
		        // data decide what happens.
		        startActivityForResult(intent, 101);
		    } else {
		        Utoast.show(this, getString(R.string.clock_lights_unselected_text));
		    }
			break;
		}
	}

    /**
     * Checks run in this order: time, scene, light, overlap. The first one that fails shows its
     * toast, and nothing is stored or sent. No scene name means no scene chosen (magic mode 1
     * is scene id 0). The ticked days go into the clock before the overlap check.
     */
    private void save() {
        if (!mClockEntity.isTimeValid()) {
            Utoast.show(ClockAddActivity.this, getString(R.string.alarm_time_tips));
            return;
        }
        
        if (mClockEntity.getScene_name() == null) {
            Utoast.show(this, getString(R.string.clock_scene_unselected_text));
            return;
        }
        
        if (mClockEntity.getMac() == null) {
            Utoast.show(this, getString(R.string.clock_lights_unselected_text));
            return;
        }
        
        mClockEntity.setPeriod(mPeriodAdapter.getPeriod());
        if (!DataHelper.isClockAvailable(this, mClockEntity)) {
            Utoast.show(this, getString(R.string.clock_overlap));
            return;
        }
        
        // The path is chosen by the light's MAC: magic lights take the single-clock path, all
        // others the numbered-clock path.
        if (LightDB.isMagicLight(this, mClockEntity.getMac())) {
            saveMagicLightClock();
        } else {
            saveClock();
        }
    }
	
	private void saveClock() {
		final ClockDB db = new ClockDB(this);
		// A non-magic light holds fewer than 4 clocks before this branch runs, so at most 4 are
		// stored per MAC; a fifth attempt only shows the toast below.
		if (db.getClockCount(mClockEntity.getMac()) < 4) {
			// The free slot number is set on the entity before insert, so the stored row, the
			// clock data and the later enable command all carry the same number.
			int num = db.getAvailableNum(mClockEntity.getMac());
			Log.e(TAG, "闹钟编号 " + num);
			mClockEntity.setNumber(num);
			db.insertClock(mClockEntity);
			// ClockFragment's handler gets message 1001 after the insert; getHandler must return a
			// non-null handler here or this line throws.
			ClockFragment.getHandler().sendEmptyMessage(1001);
			byte[] msg = DataHelper.getClockData(this, mClockEntity);

			mLeProxy.sendMsg(mClockEntity.getMac(), msg, LeProxy.uuid_char3);
			
			if (mClockEntity.isTurnOn()) {
				// The enable command goes out 1000 ms after the clock data, and only when the
				// clock is on. It runs on the Timer thread after finish() and reads mClockEntity
				// then. The timer ends its thread once the command is sent.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						byte[] msg = DataHelper.updateClockState(ClockAddActivity.this,mClockEntity.getMac(), mClockEntity.getNumber(), 0x01);

						mLeProxy.sendMsg(mClockEntity.getMac(), msg, LeProxy.uuid_char3);
						timer.cancel();
					}
				}, 1000);
			} else {
				Log.w(TAG, "闹钟未启用");
			}

			// The screen closes at once; the scheduled task still fires afterwards because it
			// holds its own references.
			finish();
		} else {
			Utoast.show(this, getString(R.string.clock_light_toomore_text));
		}
		// The database is closed on both branches, after any insert.
		db.close();
	}
	
    private void saveMagicLightClock() {
        String mac = mClockEntity.getMac();
        ClockDB db = new ClockDB(this);
        // A magic light holds at most one clock per MAC; no number is assigned, so the entity's
        // current number is what gets stored.
        if (db.getClockCount(mac) < 1) {
            db.insertClock(mClockEntity);
            ClockFragment.getHandler().sendEmptyMessage(1001);
            // Data.mkClock builds the magic-light packet from the entity; it goes out on
            // uuid_char1, not uuid_char3.
            byte[] msg = Data.mkClock(mClockEntity);
            Log.e(TAG, "### " + DataUtil.byteArrayToHex(msg));
            mLeProxy.sendMsg(mac, msg, LeProxy.uuid_char1);
            finish();
        } else {
            Utoast.show(this, R.string.clock_light_toomore_text2);
        }
        db.close();
    }

	private void showSetTimeDialog(final boolean isStartTime, String time) {
		// The text must contain ':' with integers on both sides, or this throws; for example
		// "07:30" gives hour 7 and min 30.
		String hourStr = time.split(":")[0];
		String minStr = time.split(":")[1];
		
		int hour = Integer.parseInt(hourStr);
		int min = Integer.parseInt(minStr);
		// The callback writes the chosen time into the entity first and then redraws the label
		// from it, so the label always matches the stored value.
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePickerDialog dialog,
							int hour, int minute) {
						if (isStartTime) {
							mClockEntity.setStart_hour(hour);
							mClockEntity.setStart_minute(minute);
							mTvStartTime.setText(mClockEntity.getStartTime());
						} else {
							mClockEntity.setStop_hour(hour);
							mClockEntity.setStop_minute(minute);
                            mTvStopTime.setText(mClockEntity.getStopTime());
						}
					}
				}, hour, min).show();
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.clock_add_checkbox_clock_switch:
			// The switches are stored as 1 for ticked and 0 for unticked.
			mClockEntity.setClock_switch(isChecked?1:0);
			break;
		case R.id.clock_add_checkbox_stoptime_switch:
			mClockEntity.setStop_switch(isChecked?1:0);
			break;
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result carrying SCENE_RESULT and data is taken, whatever the request code.
		if (resultCode == Constants.SCENE_RESULT && data != null) {
		    String scene_name;
		    int scene_id;
		    // The light type is checked against the MAC current at return time, which decides how
		    // the extras are read.
		    if (LightDB.isMagicLight(this, mClockEntity.getMac())) {
		        // For magic lights the result is a mode index defaulting to 0; the label shows
		        // index + 1 (index 2 gives mode 3) and the id is looked up in Data.mode_array at
		        // that index.
		        int pos = data.getIntExtra(com.telvitor.ble_light.magic.ui.SceneSelectActivity.EXTRA_MODE_INDEX, 0);
                scene_name = getString(R.string.scene_magic_mode, pos + 1);
                scene_id = Data.mode_array.get(pos);
		    } else {
		        // For other lights, the name and id come straight from the extras.
		        scene_name = data.getExtras().getString(Constants.SCENE_NAME_KEY);
		        scene_id = data.getExtras().getInt(Constants.SCENEID_KEY);
		    }
			
			mClockEntity.setScene_name(scene_name);
			mClockEntity.setScene_id_primary(scene_id);
			tv_scene.setText(scene_name);
		}
	}
	
	
	/**
	 * Lists the lights currently connected through LeProxy; choosing one sets the clock's MAC and
	 * light label and may clear an incompatible scene.
	 */
	private class ClockSelectLightDialog extends Dialog {
		private Context context;
		private ListView lv_light;
		private List<LightEntity> data;
		private TextView txt_noDevice;
		
		ClockSelectLightDialog(Context context) {
			super(context);
			this.context = context;
			
			// The list is filled once when the dialog is built, in the order getConnectedDevices
			// returns, from each MAC's LightDB row.
			LightDB db = new LightDB(context);
			data = new ArrayList<LightEntity>();
			for (String mac : mLeProxy.getConnectedDevices()) {
				data.add(db.selectLight(mac));
			}
			
			db.close();
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.dialog_clock_light_select);
			initView();
		}

		private void initView() {
			((TextView)findViewById(R.id.title)).setText(R.string.clock_light_select_text);
			lv_light = (ListView) findViewById(R.id.light_list);
			txt_noDevice = (TextView) findViewById(R.id.txt_no_device);
			
			LightAdapter adapter = new LightAdapter();
			lv_light.setAdapter(adapter);
			lv_light.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				    // The MAC and name are stored before the dialog is cancelled. A scene picked for a
				    // light of the other type (magic or not) is dropped.
				    String mac = data.get(position).getMac();
				    String oldMac = mClockEntity.getMac();
					mClockEntity.setMac(mac);
					mTvLight.setText(data.get(position).getName());
					
					ClockSelectLightDialog.this.cancel();
					// Example: going from a non-magic light to a magic one clears the scene;
					// picking a magic light first, while oldMac is still null, clears nothing.
					if (mac != null) {
					    if (LightDB.isMagicLight(getContext(), mac)) {
                            if (oldMac != null && !LightDB.isMagicLight(getContext(), oldMac)) {
                                // Setting the id to -1 and the name to null makes save ask for a
                                // scene again.
                                mClockEntity.setScene_id_primary(-1);
                                mClockEntity.setScene_name(null);
                                tv_scene.setText(R.string.clock_light_unselected_text);
                            }
					    } else {
	                        if (LightDB.isMagicLight(getContext(), oldMac)) {
	                            mClockEntity.setScene_id_primary(-1);
	                            mClockEntity.setScene_name(null);
	                            tv_scene.setText(R.string.clock_light_unselected_text);
	                        }
					    }
					}
				}
				
			});
		}
		
		public class LightAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				return data.size();
			}

			@Override
			public Object getItem(int position) {
			    return data.get(position);
			}

			@Override
			public long getItemId(int position) {
			    return position;
			}

			@SuppressWarnings("deprecation")
            @Override
			public View getView(int position, View convertView, ViewGroup parent) {
			    // Drawing any row hides the no-device text; with an empty list getView never runs,
			    // so the text stays visible.
			    txt_noDevice.setVisibility(View.GONE);
			    TextView tv;
			    // Rows are plain TextViews, built once and then reused from convertView.
			    if (convertView == null) {
			        tv = new TextView(context);
			        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
			        tv.setTextColor(getResources().getColor(R.color.dialog_msg_color));
			        // Converts 12 dp to pixels for the padding on all four sides.
			        int p = DimensUtil.dp2Px(context, 12);
			        tv.setPadding(p,p,p,p);
			        convertView = tv;
			    } else {
			        tv = (TextView) convertView;
			    }
				tv.setText(data.get(position).getName());
				return convertView;
			}
		}
	}
}
