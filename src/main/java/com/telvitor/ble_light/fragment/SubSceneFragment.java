/*
 * Runs the scene screen: a grid of scenes whose taps send a command to every connected light
 * through LeProxy.sendToAll on uuid_char1. Built-in scenes (ids 1 to 11) send a fixed frame, while
 * custom scenes (ids 12 to 14) show a speed bar and are encoded by DataHelper with the bar's
 * value; later speed changes resend the selected scene. A dialog lets the user choose which stored
 * lights apply scenes, written to LightDB and mirrored in mCheckedLights. An alarm-state broadcast
 * goes through the handler to a prompt that can send the alarm-off command.
 */
package com.telvitor.ble_light.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.adapter.SceneGridViewAdapter;
import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.entity.SceneEntity;
import com.telvitor.ble_light.ui.CustomSceneListActivity;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.LeProxy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SubSceneFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SubSceneFragment";
    /**
     * Minimum gap in milliseconds between speed sends while dragging; mSendAble stays false during
     * it.
     */
    private static final int SEND_INTERVAL = 100;
    private boolean mSendAble = true; // 可发送标识
    private GridView mGridView;
    private LinearLayout mLLayoutSpeed;
    private SeekBar mSeekBarSpeed;

    private LeProxy mLeProxy;
    /**
     * Last known bar position, kept so onCreateView and onResume can restore the bar after the
     * view is rebuilt.
     */
    private int mSeekBarProgress;
    /**
     * MACs of lights whose apply-scene flag is set; both refreshCheckedLights and the dialog check
     * contains before adding, so entries stay unique.
     */
    private final List<String> mCheckedLights = new ArrayList<>();
    private Context context;
    private SceneGridViewAdapter adapter;

    /**
     * Does nothing until the adapter has a selected scene; otherwise the speed is stored on that
     * entity before encoding, so the sent frame and the entity agree.
     */
    private void sendSpeedData(int speedProgress) {
        SceneEntity sceneEntity = adapter.getSelectedScene();
        if (sceneEntity != null) {
            sceneEntity.setSpeedProgress(speedProgress);
            byte[] data = DataHelper.getCustomSceneData(sceneEntity);
            sendData(data);
        }
    }

    private void sendData(byte[] data) {
        LeProxy.getInstance().sendToAll(data, LeProxy.uuid_char1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        mLeProxy = LeProxy.getInstance();

        refreshCheckedLights();
    }

    /**
     * Reads every light from LightDB and appends the flagged MACs not yet listed; a light
     * unflagged in the database since an earlier call is not removed here.
     */
    private void refreshCheckedLights() {
        LightDB mLightDB = new LightDB(context);
        List<LightEntity> list = mLightDB.selectAllLight();
        mLightDB.close();
        for (final LightEntity light : list) {
            if (light.isApplyScene() && !mCheckedLights.contains(light.mac)) {
                mCheckedLights.add(light.mac);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView()");

        context = getActivity();

        View view = inflater.inflate(R.layout.fragment_scene, null);

        mGridView = (GridView) view.findViewById(R.id.scene_gridview);
        mLLayoutSpeed = (LinearLayout) view.findViewById(R.id.speed_llayout);
        mLLayoutSpeed.setVisibility(View.GONE);
        mSeekBarSpeed = (SeekBar) view.findViewById(R.id.speed_seekBar);
        mSeekBarSpeed.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSeekBarSpeed.setProgress(mSeekBarProgress);

        view.findViewById(R.id.btn_drawer_menu).setOnClickListener(this);
        view.findViewById(R.id.scene_btn_light).setOnClickListener(this);

        // Registered each time the view is created and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(sceneReceiver, makeLocalFilter());

        // init returns at once while mGridView is null, so it has to run after the grid view is
        // found.
        init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
        // Setting 0 on a bar already at 0 changes nothing, so the bar passes through 50 to
        // register a real change back to 0; both calls arrive with fromUser false, so nothing is
        // sent.
        if (mSeekBarProgress == 0) {
            mSeekBarSpeed.setProgress(50);
            mSeekBarSpeed.setProgress(0);
        } else {
            mSeekBarSpeed.setProgress(mSeekBarProgress);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i(TAG, "onHiddenChanged() - " + hidden);
        // Re-running init on show reloads the checked lights and rebuilds the grid from the
        // current database.
        if (!hidden) {
            init();
        }
    }

    /**
     * 设置速度的Listener
     */
    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends once on release, so the lights end on the final value even if throttling
            // skipped the last drag steps.
            mSeekBarProgress = seekBar.getProgress();
            sendSpeedData(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mSeekBarProgress = seekBar.getProgress();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            mSeekBarProgress = progress;
            // The first user move sends and clears mSendAble; a Timer thread sets it back after
            // SEND_INTERVAL, and moves in between only update mSeekBarProgress. E.g. moves at 0,
            // 40 and 120 ms send at 0 and 120 only.
            if (fromUser && mSendAble) {
                mSendAble = false;
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mSendAble = true;
                    }
                }, SEND_INTERVAL);
                sendSpeedData(progress);
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(sceneReceiver);
    }

    /**
     * Returns early until the view exists (onCreateView calls it then), since it fills the grid and
     * LightDB needs a context. Rebuilds the grid adapter sized by the highest stored recognize value.
     */
    void init() {
        if (mGridView == null) {
            return;
        }

        refreshCheckedLights();

        LightDB lightDB = new LightDB(getActivity());
        int maxRecognize = lightDB.selectMaxRecognize();
        lightDB.close();
        // The adapter is sized by the highest recognize value in LightDB; a new adapter is made on
        // each call, replacing the previous one and its state.
        adapter = new SceneGridViewAdapter(context, maxRecognize);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int p, long id) {
                // While editing, a tap leaves edit mode instead of sending a scene.
                if (adapter.isEditing()) {
                    adapter.toggleEditState();
                } else {
                    SceneEntity sceneEntity = null;
                    // Positions 0, 1, 2 and 8 read their entity from another position (0 from 2, 1
                    // from 8, 2 from 0, 8 from 1), every other position reads its own, and
                    // adapter.select still receives the tapped position.
                    switch (p) {
                        case 0:
                            sceneEntity = (SceneEntity) adapter.getItem(2);
                            break;
                        case 1:
                            sceneEntity = (SceneEntity) adapter.getItem(8);
                            break;
                        case 2:
                            sceneEntity = (SceneEntity) adapter.getItem(0);
                            break;
                        case 8:
                            sceneEntity = (SceneEntity) adapter.getItem(1);
                            break;
                        default:
                            sceneEntity = (SceneEntity) adapter.getItem(p);
                            break;
                    }
                    byte[] data = null;
                    // A position with no entity opens the custom scene list instead of sending
                    // anything.
                    if (sceneEntity == null) {
                        startActivity(new Intent(getActivity(), CustomSceneListActivity.class));
                    } else {
                        int sceneNo = sceneEntity.getScene_id();
                        if (sceneNo > 0 && sceneNo < 12) {//内置动态场景
                            mLLayoutSpeed.setVisibility(View.GONE);
                            // Seven-byte frame carrying the scene id in byte 2 with zeros after
                            // it; e.g. scene 5 gives b8 02 05 00 00 00 00.
                            data = new byte[]{(byte) 0xb8, (byte) 0x02, (byte) sceneNo, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
                        } else if (sceneNo >= 12 && sceneNo < 15) {//自定义场景
                            mLLayoutSpeed.setVisibility(View.VISIBLE);
                            // Custom scenes take the bar's current value before encoding, so a tap
                            // sends the scene at the speed shown.
                            sceneEntity.setSpeedProgress(mSeekBarSpeed.getProgress());
                            data = DataHelper.getCustomSceneData(sceneEntity);
                        }
                        Log.i(TAG, "sceneId=" + sceneNo + "，选中的灯泡个数：" + mCheckedLights.size());
                        sendData(data);
                        adapter.select(p);
                    }
                }
            }
        });
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int p, long id) {
                // Long press toggles edit mode only for positions above 13 that are not the last
                // cell; returning false elsewhere leaves the press unhandled.
                if (p > 13 && p != adapter.getCount() - 1) {
                    adapter.toggleEditState();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Needs init to have run first, since adapter is assigned there.
     */
    public boolean isEditing() {
        return adapter.isEditing();
    }

    /**
     * Checks adapter for null first, so it can be called before the grid exists.
     */
    public void cancelEditing() {
        if (adapter != null && adapter.isEditing()) {
            adapter.toggleEditState();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_drawer_menu:
                ((MainActivity) context).openDrawer();
                break;
            case R.id.scene_btn_light:
                new SceneLightSelectDialog(context).show();
                break;

        }
    }

    /**
     * 自定义场景选择灯泡的对话框
     */
    private class SceneLightSelectDialog extends Dialog implements View.OnClickListener {


        private TextView btn_sure;
        private ListView lv_light;
        private List<LightEntity> lights;

        /**
         * Lights are loaded once at construction, so the list shows the database as it was when
         * the button was tapped.
         */
        SceneLightSelectDialog(Context context) {
            super(context);

            LightDB lightDB = new LightDB(context);
            lights = lightDB.selectAllLight();
            lightDB.close();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_scene_select_light);
            initView();
        }

        private void initView() {
            TextView title=findViewById(R.id.title);
            title.setText(R.string.setting_dialog_title);

            btn_sure = (TextView) findViewById(R.id.scene_select_light_btn_sure);
            lv_light = (ListView) findViewById(R.id.scene_select_light_lv_light);

            btn_sure.setOnClickListener(this);

            LightAdapter lightAdapter = new LightAdapter();
            lv_light.setAdapter(lightAdapter);
        }

        class LightAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return lights.size();
            }

            @Override
            public Object getItem(int position) {
                return lights.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                ViewHolder holder = null;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(SubSceneFragment.this.context).inflate(R.layout.item_expand_child, parent, false);
                    holder.check_box = (CheckBox) convertView.findViewById(R.id.item_expand_child_checkBox1);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }


                final LightEntity light = lights.get(position);

                holder.check_box.setText(light.getName());
                // The old listener is removed before setChecked so that binding a recycled row
                // does not fire the previous row's listener and write to LightDB.
                holder.check_box.setOnCheckedChangeListener(null);
                holder.check_box.setChecked(light.isApplyScene());
                holder.check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        LightDB lightDB = new LightDB(SubSceneFragment.this.context);

                        if (b) {
                            lightDB.updateApplyScene(light.getMac(), true);
                            light.setApplyScene(true);

                            if (!mCheckedLights.contains(light.mac)) {
                                mCheckedLights.add(light.mac);
                            }

                        } else {
                            // Unchecking the sole remaining light is refused: setChecked(true)
                            // runs this listener again with true, which rewrites the flag as set
                            // and leaves mCheckedLights unchanged.
                            if (mCheckedLights.size() == 1){
                                compoundButton.setChecked(true);
                            } else {
                                lightDB.updateApplyScene(light.getMac(), false);
                                light.setApplyScene(false);

                                mCheckedLights.remove(light.mac);
                            }
                        }
                        lightDB.close();
                        // Rebinds the rows so each checkbox matches its updated entity.
                        notifyDataSetChanged();
                    }
                });
                return convertView;
            }

            class ViewHolder {
                CheckBox check_box;
            }
        }


        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.scene_select_light_btn_sure:
                    cancel();
                    break;
            }
        }
    }

    /**
     * 12：弹出关闭闹钟的提示框；7：发送关闭闹钟指令
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // isBuilder is cleared while the alarm prompt is up and set back by either button, so
            // repeated alarm reports show only one prompt at a time.
            if (msg.what == 12 && isBuilder) {
                isBuilder = false;
                isStopAlarmDialog();
            }

            if(msg.what==7){
                mLeProxy.sendToAll(BleData.DATA_ALARM_OFF, LeProxy.uuid_char1);
            }
        }
    };

    private IntentFilter makeLocalFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LeProxy.ACTION_GATT_DATA_AVAILABLE);
        return filter;
    }

    private final BroadcastReceiver sceneReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(LeProxy.ACTION_GATT_DATA_AVAILABLE)) {

                byte[] value = intent.getByteArrayExtra(LeProxy.EXTRA_DATA);

                // Only frames whose second byte is CMD3_ALARM_STATE and third byte is 1 raise the
                // prompt, posted as message 12 so the dialog is built on the handler's thread.
                if (value[1] == BleData.CMD3_ALARM_STATE &&value[2] == (byte) 0x01) {
                    handler.sendEmptyMessage(12);
                }
            }
        }
    };

    protected void isStopAlarmDialog() {

        // Not cancelable, so back and outside taps do nothing and the user must press one of the
        // two buttons, each of which re-arms isBuilder.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        TextView title = new TextView(getActivity());
        title.setText("提示");
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        dialog.setCustomTitle(title);

        dialog.setMessage(getString(R.string.alarm_tips));
        dialog.setNegativeButton(getString(R.string.alarm_n),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isBuilder = true;
                keepDailog(dialog, false);
            }
        });
        dialog.setPositiveButton(getString(R.string.alarm_y),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        isBuilder = true;
                        // The alarm-off write is posted as message 7 and runs when the handler
                        // processes it.
                        handler.sendEmptyMessage(7);
                        keepDailog(dialog, false);
                    }
                });
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Writes the private mShowing field declared on the dialog class's superclass, then dismisses.
     * Both callers pass false, so dismiss closes the dialog. If the field lookup throws, the trace
     * is printed and dismiss is not reached.
     */
    private void keepDailog(DialogInterface dialog, boolean toKeep) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            // 将mShowing设为!toKeep，toKeep为true时dismiss不会关闭对话框
            field.set(dialog, !toKeep);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True while no alarm prompt is showing.
     */
    private boolean isBuilder = true;
}
