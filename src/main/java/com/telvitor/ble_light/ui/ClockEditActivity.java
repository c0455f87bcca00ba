/*
 * Edits a clock passed in the launching Intent as a Parcelable under "ClockEntity", then updates
 * its ClockDB row and resends it to the light over BLE. Every control writes into the one entity
 * field, which onCreate reads before initView and init run. The light cannot be changed here; its
 * MAC decides which scene screen opens, how the scene label reads and which save path runs. After
 * a successful update, ClockFragment's handler gets message 1002 and the screen closes.
 */
package com.telvitor.ble_light.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.telvitor.ble_light.utils.LeProxy;
import com.telvitor.ble_light.utils.Utoast;
import com.telvitor.ble_light.view.TimePickerDialog;

import java.util.Timer;
import java.util.TimerTask;

public class ClockEditActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private final String TAG = "ClockEditActivity";
	
	private TextView mTvStartTime;
	private TextView mTvStopTime;
	private TextView tv_light;
	private TextView tv_scene;
	private RelativeLayout lay_scene;

	private CheckBox box_clock;
	private CheckBox box_stop_time;
	
	private ClockEntity entity;
	private ClockPeriodAdapter mPeriodAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A missing extra makes entity null, and the log line below then throws.
		entity = getIntent().getParcelableExtra("ClockEntity");
		Log.e(TAG, "onCreate() - 闹钟编号" + entity.getNumber());
		setContentView(R.layout.activity_edit_clock);

		initView();
		init();
	}


	private void initView() {
		mTvStartTime = (TextView) findViewById(R.id.clock_edit_btn_start_time);
		mTvStopTime = (TextView) findViewById(R.id.clock_edit_btn_stop_time);
		tv_light = (TextView) findViewById(R.id.clock_edit_tv_light);
		tv_scene = (TextView) findViewById(R.id.clock_edit_tv_scene);
		lay_scene = (RelativeLayout) findViewById(R.id.clock_edit_lay_scene);
		
		box_clock = (CheckBox) findViewById(R.id.clock_edit_checkbox_clock_switch);
		box_stop_time = (CheckBox) findViewById(R.id.clock_edit_checkbox_stoptime_switch);

		// This tick is overridden in init from the stored clock.
		box_clock.setChecked(true);

		findViewById(R.id.clock_edit_btn_back).setOnClickListener(this);
		findViewById(R.id.clock_edit_btn_save).setOnClickListener(this);

		mTvStartTime.setOnClickListener(this);
		mTvStopTime.setOnClickListener(this);
		lay_scene.setOnClickListener(this);
		box_clock.setOnCheckedChangeListener(this);
		box_stop_time.setOnCheckedChangeListener(this);
		
        int period = entity.getPeriod();
        mPeriodAdapter = new ClockPeriodAdapter(this);
        // The adapter starts from the stored period, so the ticked days match the saved clock.
        mPeriodAdapter.setPeriod(period);
        GridView gridPeriod = (GridView) findViewById(R.id.clock_period_grid);
        gridPeriod.setAdapter(mPeriodAdapter);
	}

	private void init() {
		mTvStartTime.setText(entity.getStartTime());
		mTvStopTime.setText(entity.getStopTime());
		tv_light.setText(entity.getLight_name());
		// The stored name is shown first, then replaced. Magic lights show scene_id_primary + 1 (2
		// gives mode 3), and other lights map scene ids 1 to 11 to fixed names; any other id keeps
		// the stored name.
		tv_scene.setText(entity.getScene_name());
		if (LightDB.isMagicLight(this, entity.getMac())) {
            tv_scene.setText(getString(R.string.scene_magic_mode, entity.getScene_id_primary() + 1));
        } else {
            switch (entity.getScene_id()) {
            case 1: tv_scene.setText(getString(R.string.scene_text_colorful));break;
            case 2: tv_scene.setText(getString(R.string.scene_text_sea));break;
            case 3: tv_scene.setText(getString(R.string.scene_text_sunup));break;
            case 4: tv_scene.setText(getString(R.string.scene_text_tea));break;
            case 5: tv_scene.setText(getString(R.string.scene_text_orange));break;
            case 6: tv_scene.setText(getString(R.string.scene_text_yoga));break;
            case 7: tv_scene.setText(getString(R.string.scene_text_paty));break;
            case 8: tv_scene.setText(getString(R.string.scene_text_rain));break;
            case 9: tv_scene.setText(getString(R.string.scene_text_sunset));break;
            case 10: tv_scene.setText(getString(R.string.scene_text_read));break;
            case 11: tv_scene.setText(getString(R.string.scene_text_candle));break;
            }
        }
		// These run after the listeners are attached, so a change in state reaches
		// onCheckedChanged and writes the same 1 or 0 back into the entity.
		box_clock.setChecked(entity.isTurnOn());
		box_stop_time.setChecked(entity.isStopTimeEnabled());
	}


	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clock_edit_btn_save:// 保存
			saveClock();
			break;
		case R.id.clock_edit_btn_back:
			finish();
			break;
		case R.id.clock_edit_btn_start_time:// 设置开始时间
			showSetTimeDialog(true, mTvStartTime.getText().toString());
			break;
		case R.id.clock_edit_btn_stop_time:// 停止时间
			showSetTimeDialog(false, mTvStopTime.getText().toString());
			break;
		case R.id.clock_edit_lay_scene:// 选择场景
		    LightDB db = new LightDB(this);
            // The light's type decides the scene screen; the row is read and the database closed
            // before the screen starts.
            LightEntity light = db.selectLight(entity.getMac());
            db.close();
            Intent intent = new Intent();
            if (light.type == LightEntity.TYPE_MIGIC) {
                intent.setClass(this, com.telvitor.ble_light.magic.ui.SceneSelectActivity.class);
            } else {
                intent.setClass(this, SceneSelectActivity.class);
            }
            intent.putExtra("recognizeLight", light.type);
			startActivityForResult(intent, 101);
			break;
		}
	}

	/**
	 * No scene, light or count checks are made here. The ticked days go into the clock before the
	 * overlap check. The clock keeps its number, so the state command addresses the same number
	 * that is stored. A magic light gets its clock as the add screen sends it, with no state command.
	 */
	private void saveClock() {
		if (!entity.isTimeValid()) {
			Utoast.show(ClockEditActivity.this, getString(R.string.alarm_time_tips));			
			return;
		}
		
        entity.setPeriod(mPeriodAdapter.getPeriod());
		if (!DataHelper.isClockAvailable(this, entity)) {
			Utoast.show(this, getString(R.string.clock_overlap));
			return;
		}
		final ClockDB db = new ClockDB(this);
		// The branches below treat 0 from updateClock as success and any other value as failure.
		int result = db.updateClock(entity);
		// For magic lights the whole clock is rebuilt with Data.mkClock and sent on uuid_char1.
		if (result == 0 && LightDB.isMagicLight(this, entity.getMac())) {
			LeProxy.getInstance().sendMsg(entity.getMac(), Data.mkClock(entity), LeProxy.uuid_char1);
			ClockFragment.getHandler().sendEmptyMessage(1002);
			finish();
		} else if (result == 0) {
			byte[] msg = DataHelper.getClockData(this, entity);
			LeProxy.getInstance().sendMsg(entity.getMac(), msg, LeProxy.uuid_char3);
			
			int state = entity.isTurnOn() ? 1 : 0;
			// The state packet is built now, with 1 for on and 0 for off, and sent 500 ms later on
			// the Timer thread, which ends once it is sent. Unlike the add screen, it is sent for both
			// states.
			final byte[] updateClockState = DataHelper.updateClockState(this,
					entity.getMac(), entity.getNumber(), state);
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					LeProxy.getInstance().sendMsg(entity.getMac(), updateClockState, LeProxy.uuid_char3);
					timer.cancel();
				}
			}, 500);

			// The screen closes before the timer fires; the task reads entity's MAC when it runs.
			ClockFragment.getHandler().sendEmptyMessage(1002);
			finish();
		} else {
			Utoast.show(this, getString(R.string.clock_update_failed_text));
		}
		// Only reached after both checks pass; the earlier returns open no database.
		db.close();
	}


	private void showSetTimeDialog(final boolean isStartTime, String time) {
		// The label must be hour:minute text with integers on both sides; "18:45" opens the picker
		// at 18 and 45.
		String hourStr = time.split(":")[0];
		String minStr = time.split(":")[1];
		
		int hour = Integer.parseInt(hourStr);
		int min = Integer.parseInt(minStr);
		// The callback stores the time in the entity and redraws the label from it.
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePickerDialog dialog,
							int hour, int minute) {
						if (isStartTime) {
							entity.setStart_hour(hour);
							entity.setStart_minute(minute);
							mTvStartTime.setText(entity.getStartTime());
						} else {
							entity.setStop_hour(hour);
							entity.setStop_minute(minute);
                            mTvStopTime.setText(entity.getStopTime());
						}
					}
				}, hour, min).show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.clock_edit_checkbox_clock_switch:
			// The switches are stored as 1 for ticked and 0 for unticked.
			entity.setClock_switch(isChecked?1:0);
			break;
		case R.id.clock_edit_checkbox_stoptime_switch:
			entity.setStop_switch(isChecked?1:0);
			break;
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked; only SCENE_RESULT with non-null data is handled.
		if (resultCode != Constants.SCENE_RESULT || data == null) {
			return;
		}
		
		if (LightDB.isMagicLight(this, entity.getMac())) {
			// The mode index defaults to 0. The label shows index + 1, and the stored id comes
			// from Data.mode_array at that index.
			int pos = data.getIntExtra(com.telvitor.ble_light.magic.ui.SceneSelectActivity.EXTRA_MODE_INDEX, 0);
			String scene_name = getString(R.string.scene_magic_mode, pos + 1);
			entity.setScene_name(scene_name);
			entity.setScene_id_primary(Data.mode_array.get(pos));
			tv_scene.setText(scene_name);
		} else {
			// For other lights, the name and id are copied straight from the result extras.
			String scene_name = data.getExtras().getString(Constants.SCENE_NAME_KEY);
			entity.setScene_name(scene_name);
			entity.setScene_id_primary(data.getExtras().getInt(Constants.SCENEID_KEY));
			tv_scene.setText(scene_name);
		}
	}
}
