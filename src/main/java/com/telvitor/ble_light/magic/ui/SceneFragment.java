/*
 * Shows a grid of the 47 built-in light modes and a speed slider, and sends the chosen mode or
 * speed to every light whose MAC is in mCheckedLights. Each light that accepts a send is marked as
 * on in LightDB. The checked list is loaded from lights flagged to apply scenes and is edited
 * through a dialog with one checkbox per light. While the slider is dragged, sends are limited to
 * one per 100 ms, and the final value is sent again after release. A broadcast receiver watches
 * incoming light data and, through the handler, offers a dialog that can send an alarm-off command
 * to all lights.
 */
package com.telvitor.ble_light.magic.ui;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.api.DataUtil;
import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.magic.ble.Data;
import com.telvitor.ble_light.utils.LeProxy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SceneFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "幻彩场景";
    private GridView mGridView;
    private ModeAdapter adapter;
    private Context context;
    private LeProxy mLeProxy;

    //发送的时间间隔ms
    private static final int SEND_INTERVAL = 100;
    //是否可以发送
    private boolean mSendAble = true;
    //当前seeeBar的进度值
    private int mSeekBarProgress = 99;

    //拖动结束后延时发送速度数据
    private Runnable mSendRunnable;

    //选中的灯的mac
    private final List<String> mCheckedLights = new ArrayList<>();

    //灯的速度调节
    private SeekBar mSeekBarSpeed;

    /**
     * While the user drags, onProgressChanged sends at most one speed frame per SEND_INTERVAL.
     * Releasing posts one more send of the final value after SEND_INTERVAL, and touching again
     * cancels that pending send.
     */
    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //用户放开SeekBar停止拖动时会执行此
            final int value = seekBar.getProgress();
            // Remembered so that onResume can restore the slider to the last released value.
            mSeekBarProgress = value;
            //将发送数据的代码包装起来，作为seekBar的一次拖动结束之后处理的操作
            mSendRunnable = new Runnable() {
                @Override
                public void run() {
                    //不可以再发送
                    mSendAble = false;
                    //此Timer的作用是只允许在每 100ms 之后才发送一次数据流给设备
                    Timer timer = new Timer();
                    //SEND_INTERVAL时间后把发送的状态设置为true，
                    //作用是SEND_INTERVAL时间内只能发送一次数据包
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mSendAble = true;
                            // Cancelling from inside its own task ends this Timer's thread after
                            // its single run.
                            timer.cancel();
                        }
                    }, SEND_INTERVAL);
                    // Sent even if a throttled send has just gone out, so the release position
                    // reaches the lights unless a new touch cancels it first.
                    sendSpeedData(value);
                }
            };

            handler.postDelayed(mSendRunnable, SEND_INTERVAL);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //用户触碰SeekBar的时候会执行
            mSeekBarProgress = seekBar.getProgress();
            // Drops a release send that is still waiting, so starting a new drag within
            // SEND_INTERVAL of the last release replaces it.
            handler.removeCallbacks(mSendRunnable);
        }

        // Calls to setProgress from code arrive with fromUser false, so restoring the slider in
        // onCreateView or onResume sends nothing.
        @Override
        public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
            //不断触发此方法
            mSeekBarProgress = progress;
            //判断是用户引起的回调则执行，如果是人为设置的回调则不执行
            if (fromUser && mSendAble) {
                //不可以再发送
                mSendAble = false;
                //此Timer的作用是只允许在每 100ms 之后才发送一次数据流给设备
                Timer timer = new Timer();
                //SEND_INTERVAL时间后把发送的状态设置为true，
                //作用是SEND_INTERVAL时间内只能发送一次数据包
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mSendAble = true;
                        timer.cancel();
                    }
                }, SEND_INTERVAL);
                // Sends the progress of the event that opened the window; later events in the same
                // window only update mSeekBarProgress.
                sendSpeedData(progress);
            }
        }
    };

    /**
     * Stays false from the moment the alarm dialog is shown until one of its buttons is pressed,
     * so repeated alarm replies raise at most one dialog at a time.
     */
    private boolean isBuilder = true; // 多个提示不显示
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Message 12 comes from sceneReceiver when a light reports alarm state 0x01, and
            // message 7 comes from the dialog's positive button.
            if (msg.what == 12 && isBuilder) {
                isBuilder = false;
                isStopAlarmDialog();
            }

            if (msg.what == 7) {
                // 停止闹钟
                mLeProxy.sendToAll(BleData.DATA_ALARM_OFF, LeProxy.uuid_char1);
            }
        }
    };

    private final BroadcastReceiver sceneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LeProxy.ACTION_GATT_DATA_AVAILABLE)) {
                // The checks below read bytes 1 and 2, so payloads are expected to hold at least
                // three bytes.
                byte[] data = intent.getByteArrayExtra(LeProxy.EXTRA_DATA);

                // 开启闹钟返回提示
                if (data[1] == BleData.CMD3_ALARM_STATE && data[2] == (byte) 0x01) {
                    handler.sendEmptyMessage(12);
                }
            }
        }
    };

    private void sendSpeedData(int progress) {
        final LightDB db = new LightDB(context);

        //进度值越大速度值应该减小越多
        for (String macItem : mCheckedLights) {
            // Integer division maps progress 0..99 onto speed 9..0: 0 gives 9, 45 gives 9-4=5, and
            // 99 gives 0.
            if (mLeProxy.sendMsg(macItem, Data.mkSpeed(9 - progress / 10), LeProxy.uuid_char1)) {
                // Only lights whose send returned true are recorded as on; the database opened for
                // this call is closed after the loop.
                db.updateturnOn(macItem, 1);
            }
        }
        db.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        mLeProxy = LeProxy.getInstance();
        // Needs context to be set first, otherwise the list stays empty and a warning is logged.
        refreshCheckedLights();
    }

    /**
     * Adds the MAC of each light flagged to apply scenes and skips ones already present; it never
     * removes an entry, so lights unflagged elsewhere stay in the list.
     */
    public void refreshCheckedLights() {
        if (context != null) {
            LightDB db = new LightDB(context);
            List<LightEntity> lightList = db.selectAllLight();
            db.close();
            for (LightEntity item : lightList) {
                if (item.isApplyScene() && !mCheckedLights.contains(item.mac)) {
                    mCheckedLights.add(item.mac);
                }
            }
        } else {
            Log.w(TAG, "refreshCheckedLights() - context is null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_scene, null);
        mGridView = (GridView) view.findViewById(R.id.scene_gridview);

        //初始化speed控制
        view.findViewById(R.id.speed_llayout).setVisibility(View.VISIBLE);

        //速度调节
        mSeekBarSpeed = (SeekBar) view.findViewById(R.id.speed_seekBar);
        // With a maximum of 99, the speed formula gives ten steps of ten progress units each.
        mSeekBarSpeed.setMax(99);
        //设置监听器
        mSeekBarSpeed.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSeekBarSpeed.setProgress(mSeekBarProgress);

        view.findViewById(R.id.btn_drawer_menu).setOnClickListener(this);
        view.findViewById(R.id.scene_btn_light).setOnClickListener(this);
        // Registered here and removed in onDestroy; the filter admits only
        // ACTION_GATT_DATA_AVAILABLE.
        LocalBroadcastManager.getInstance(context).registerReceiver(sceneReceiver, makeLocalFilter());
        init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
        // setProgress ignores a value equal to the current one, so stepping through 50 forces the
        // bar to apply 0 again; both calls have fromUser false and send nothing.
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
        // Showing the fragment again builds a new adapter, which clears the highlighted mode.
        if (!hidden) init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(sceneReceiver);
    }

    /**
     * Replaces the grid adapter and its click handler; the new adapter starts with no mode
     * selected.
     */
    private void init() {
        adapter = new ModeAdapter();
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.select(position);
                // The grid position is used as the mode index, so the first tile sends mode 0
                // through Data.mkMode.
                byte[] toSend = Data.mkMode(position);
                Log.e(TAG, "### " + DataUtil.byteArrayToHex(toSend));

                //发送成功的灯记为开启状态
                final LightDB db = new LightDB(context);
                // Same rule as in sendSpeedData: only lights that accepted the frame are marked as
                // on.
                for (String macItem : mCheckedLights) {
                    if (mLeProxy.sendMsg(macItem, toSend, LeProxy.uuid_char1)) {
                        db.updateturnOn(macItem, 1);
                    }
                }
                db.close();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The cast requires the host activity to be MainActivity.
        if (id == R.id.btn_drawer_menu) {
            ((MainActivity) context).openDrawer();
        } else if (id == R.id.scene_btn_light) {
            new SceneLightSelectDialog(context).show();
        }
    }

    private IntentFilter makeLocalFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LeProxy.ACTION_GATT_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Builds a prompt that cannot be cancelled, so only its two buttons close it. Both buttons set
     * isBuilder back to true, and the positive one also posts message 7, which sends the alarm-off
     * command to all lights.
     */
    protected void isStopAlarmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView title = new TextView(getActivity());
        title.setText("提示");
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        builder.setCustomTitle(title);
        builder.setMessage(getString(R.string.alarm_tips));
        builder.setNegativeButton(getString(R.string.alarm_n), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                isBuilder = true;
                keepDialog(dialog, false);
            }
        });

        builder.setPositiveButton(getString(R.string.alarm_y), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                isBuilder = true;
                handler.sendEmptyMessage(7);
                keepDialog(dialog, false);
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 通过反射设置对话框的 mShowing 后关闭对话框
     */
    private void keepDialog(DialogInterface dialog, boolean keep) {
        Field field = null;

        try {
            // Looks up mShowing as declared on the superclass of the dialog's runtime class and
            // sets it to !keep before dismissing; with keep false it is set to true, so dismiss
            // goes ahead.
            field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");

            field.setAccessible(true);
            // 将mShowing变量设为 !keep
            field.set(dialog, !keep);
            dialog.dismiss();
        } catch (Exception e) {
            // If the field is missing or cannot be set, dismiss is skipped and only the stack
            // trace is printed.
            e.printStackTrace();
        }
    }

    private static class ViewHolder {
        ImageView iv_scene;
        TextView tv_scene;
        RelativeLayout bg;
    }

    private class ModeAdapter extends BaseAdapter {
        /**
         * One drawable ID per mode, looked up by name from the mipmaps magic_mode_0 to
         * magic_mode_46; getIdentifier returns 0 for a name it cannot find.
         */
        final int[] imageIdArr = new int[Data.MODE_COUNT];
        /**
         * A value of -1 means no tile is highlighted.
         */
        int selectedPos = -1;

        ModeAdapter() {
            String packageName = getActivity().getPackageName();
            for (int i = 0; i < imageIdArr.length; i++) {
                imageIdArr[i] = getResources().getIdentifier("magic_mode_" + i, "mipmap", packageName);
            }
        }

        void select(int pos) {
            selectedPos = pos;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return imageIdArr.length;
        }

        @Override
        public Integer getItem(int position) {
            return imageIdArr[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_gridview_scene2, null);
                holder = new ViewHolder();
                holder.iv_scene = (ImageView) convertView.findViewById(R.id.item_scene_iv_icon);
                holder.tv_scene = (TextView) convertView.findViewById(R.id.item_scene_tv_name);
                holder.bg = (RelativeLayout) convertView.findViewById(R.id.item_scene_bg);
                holder.bg.setBackgroundResource(R.drawable.item_scene_bg_normal);
                convertView.findViewById(R.id.item_scene_btn_delete).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Icon and background are set on every bind because recycled views still carry the
            // previous tile's icon and highlight.
            holder.iv_scene.setBackgroundResource(R.drawable.transparency);
            holder.iv_scene.setImageResource(imageIdArr[position]);

            // Labels are one-based, so position 0 is shown as mode 1.
            String name = getString(R.string.scene_magic_mode, position+1);
            holder.tv_scene.setText(name);
            if (selectedPos == position) {
                holder.bg.setBackgroundResource(R.drawable.item_scene_bg_selected);
            } else {
                holder.bg.setBackgroundResource(R.drawable.item_scene_bg_normal);
            }
            return convertView;
        }
    }

    private class SceneLightSelectDialog extends Dialog implements View.OnClickListener {

        private ListView lv_light;
        private TextView btn_sure;

        /**
         * Loaded once when the dialog is built, so the list shows the flags as they were stored at
         * that moment.
         */
        private List<LightEntity> lights;

        SceneLightSelectDialog(Context context) {
            super(context);
            LightDB db = new LightDB(context);
            lights = db.selectAllLight();
            db.close();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_scene_select_light);
            initView();
        }

        private void initView() {
            ((TextView) findViewById(R.id.title)).setText(R.string.setting_dialog_title);
            btn_sure = (TextView) findViewById(R.id.scene_select_light_btn_sure);
            lv_light = (ListView) findViewById(R.id.scene_select_light_lv_light);
            btn_sure.setOnClickListener(this);
            LightAdapter lightAdapter = new LightAdapter();
            lv_light.setAdapter(lightAdapter);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.scene_select_light_btn_sure) {
                // Only closes the dialog, since each checkbox change has already been saved when
                // it happened.
                cancel();
            }
        }

        private class LightAdapter extends BaseAdapter {

            class ViewHolder {
                CheckBox check_box;
            }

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
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context)
                            .inflate(R.layout.item_expand_child, parent, false);
                    holder.check_box = (CheckBox) convertView.findViewById(R.id.item_expand_child_checkBox1);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final LightEntity light = lights.get(position);
                holder.check_box.setText(light.getName());
                // The old listener is removed first, because setChecked on a recycled row would
                // otherwise fire it and write this row's state against the previous light.
                holder.check_box.setOnCheckedChangeListener(null);

                holder.check_box.setChecked(light.isApplyScene());
                holder.check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        LightDB db = new LightDB(context);
                        // Checking saves the flag, updates the entity and adds the MAC once.
                        // Unchecking when the list holds one MAC checks the box again, which runs
                        // this listener again with isChecked true and rewrites the flag as true
                        // without adding a duplicate.
                        if (isChecked) {
                            db.updateApplyScene(light.getMac(), true);
                            light.setApplyScene(true);
                            if (!mCheckedLights.contains(light.mac)) mCheckedLights.add(light.mac);
                        } else if (mCheckedLights.size() == 1) {
                            // 至少保留一个选中的灯
                            buttonView.setChecked(true);
                        } else {
                            db.updateApplyScene(light.getMac(), false);
                            light.setApplyScene(false);
                            mCheckedLights.remove(light.mac);
                        }
                        db.close();
                        // Rebinds all rows so that each checkbox matches its entity's flag.
                        LightAdapter.this.notifyDataSetChanged();
                    }
                });
                return convertView;
            }
        }
    }
}
