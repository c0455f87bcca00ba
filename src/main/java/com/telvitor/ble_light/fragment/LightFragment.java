/*
 * Shows the saved lights and light groups in two grids, and keeps them in step with BLE events and
 * screen changes that arrive as local broadcasts. After a light connects, the receiver asks it for
 * its password and handlePw compares the reply with the one stored in LightDB. A match marks the
 * light connected, sends it clock data and checks the all-on toggle. Scan results come back
 * through onActivityResult, where they are saved and connected. A long press flips a delete mode
 * shared by both grids, and the isFromUser flag lets handleConnect check the toggle without
 * sending turn-on commands.
 */
package com.telvitor.ble_light.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.adapter.LightGridViewAdapter;
import com.telvitor.ble_light.adapter.LightGroupGridViewAdapter;
import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.db.ConnectDB;
import com.telvitor.ble_light.db.GroupDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.GroupEntity;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.magic.ble.Data;
import com.telvitor.ble_light.magic.ui.GroupControlActivity;
import com.telvitor.ble_light.magic.ui.LightControlActivity;
import com.telvitor.ble_light.ui.GroupActivity;
import com.telvitor.ble_light.ui.ScanActivity;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.LeProxy;
import com.telvitor.ble_light.utils.Utoast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设备列表
 */
public class LightFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "LightFragment";

    /**
     * Extra key under which onActivityResult reads the list of chosen LightEntity objects from the
     * scan screen's result.
     */
    public static final String SELECTED_DEVICES = "selected_devices";
    /**
     * Request code that onActivityResult matches to tell scan results apart.
     */
    public static final int REQUEST_SCAN = 1;

    /**
     * Host activity, set in onCreate and again in onCreateView; used for the databases, toasts and
     * the casts to MainActivity.
     */
    private Context context;
    private LocalBroadcastManager mLocalBroadcastManager;
    private Button btn_scan;
    private Button btn_edit;
    private GridView gridView;
    private GridView gridView_group;

    private ToggleButton tBtn_turn_all;

    private LightGridViewAdapter lightAdapter;
    private LightGroupGridViewAdapter lightGroupAdapter;

    private LeProxy mLeProxy;
    /**
     * Changed only by changeDeleteMode; back() reads it to leave delete mode before another screen
     * opens.
     */
    private boolean isDeleteMode;
    /**
     * One receiver handles every action in makeFilter. le is looked up by the intent's mac extra,
     * so it is null when the mac is missing or not in the light grid, as with group name or icon
     * changes.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String mac = intent.getStringExtra(LeProxy.EXTRA_DEVICE_MAC);
            final LightEntity le = lightAdapter.getLightEntity(mac);
            if (intent.getAction().equals(LeProxy.ACTION_GATT_CONNECTED)) {
                // Wait 4 s after connecting. If the light is in the grid and still not marked
                // connected by then, ask it for its password on char3. The reply arrives as
                // ACTION_GATT_DATA_AVAILABLE and goes through handlePw.
                Timer timer = new Timer();// 4秒后检测是否连上
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs once on the timer's own thread; le was captured when the connect
                        // broadcast arrived, and cancelling the timer after this run ends that
                        // thread.
                        if (le != null && !le.isConnected()) mLeProxy.sendMsg(mac, BleData.DATA_READ_PW, LeProxy.uuid_char3);
                        timer.cancel();
                    }
                }, 4000);
            } else if (intent.getAction().equals(LeProxy.ACTION_GATT_DISCONNECTED)) {
                if (le != null) {
                    // Marks the light as not connected so the grid redraws it that way.
                    le.setConnected(0);//设置变量
                    lightAdapter.notifyDataSetChanged();
                } else {
                    Log.e(TAG, "ACTION_GATT_DISCONNECTED - le is null. " + mac);
                }
            } else if (intent.getAction().equals(LeProxy.ACTION_GATT_SERVICES_DISCOVERED)) {

            } else if (intent.getAction().equals(LeProxy.ACTION_GATT_DATA_AVAILABLE)) {
                // Exceptions from parsing a packet, such as reading past its end, are caught and
                // printed, so one bad packet does not stop the receiver.
                try {

                    byte[] data = intent.getByteArrayExtra(LeProxy.EXTRA_DATA);
                    if (le.type == LightEntity.TYPE_MIGIC) {
                        // For magic lights, a 7-byte packet that starts with the two RX_PWD bytes
                        // is a password reply.
                        if (data.length == 7 && Arrays.equals(Data.RX_PWD, Arrays.copyOfRange(data, 0, 2))) {
                            handlePw(mac, data);
                        }
                        // A packet of 3 or more bytes that starts with RX_STATE carries state, and
                        // byte 2 is saved as the on state. An 8-byte packet also carries RGB in
                        // bytes 4-6 and brightness in byte 7. The 0xff & mask turns each signed
                        // byte into 0-255, so byte -1 becomes 255.
                        if (data.length >= 3 && Arrays.equals(Data.RX_STATE, Arrays.copyOfRange(data, 0, 2))) {
                            LightDB lightDB = new LightDB(getActivity());
                            lightDB.updateturnOn(mac, data[2]);
                            if (data.length == 8) {
                                lightDB.updateBright(mac, data[7]);
                                lightDB.updateColor(mac, Color.rgb((0xff & data[4]), (0xff & data[5]), (0xff & data[6])));
                            }
                            lightDB.close();
                        }

                    } else {
                        // For other lights, byte 1 equal to 2 marks a password reply; handlePw
                        // then decodes bytes 3-6.
                        if (data[1] == 2) {//密码
                            handlePw(mac, data);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals(GroupActivity.ACTION_GROUP_CHANGED)) {
                // Reloads every group from GroupDB. A null or empty result leaves the grid's
                // current group data in place.
                GroupDB groupDB = new GroupDB(context);
                List<GroupEntity> list = groupDB.selectAllGroupsByEntity();
                groupDB.close();
                if (list != null && list.size() > 0) {
                    lightGroupAdapter.setData(list);
                }
            } else if (intent.getAction().equals(LightControlActivity.ACTION_NAME_CHANGED)) {
                String name = intent.getStringExtra(LightControlActivity.EXTRA_NAME);
                if (le != null) {
                    le.setName(name);
                    lightAdapter.notifyDataSetChanged();
                } else {
                    // No light matched the mac, so the change is applied to a group found by
                    // EXTRA_GROUP_ID, which is -1 when the extra is absent.
                    int groupId = intent.getIntExtra(LightControlActivity.EXTRA_GROUP_ID, -1);
                    GroupEntity entity = lightGroupAdapter.getGroupEntity(groupId);
                    if (entity != null) {
                        entity.setName(name);
                        lightGroupAdapter.notifyDataSetChanged();
                    }
                }
            } else if (intent.getAction().equals(LightControlActivity.ACTION_ICON_CHANGED)) {
                String iconPath = intent.getStringExtra(LightControlActivity.EXTRA_ICON);
                if (le != null) {
                    le.setIcon(iconPath);
                    lightAdapter.notifyDataSetChanged();
                } else {
                    int groupId = intent.getIntExtra(LightControlActivity.EXTRA_GROUP_ID, -1);
                    GroupEntity entity = lightGroupAdapter.getGroupEntity(groupId);
                    if (entity != null) {
                        entity.setIcon(iconPath);
                        lightGroupAdapter.notifyDataSetChanged();
                    }
                }
            } else if (intent.getAction().equals(LightControlActivity.ACTION_CORRECT_PW)) {
                // Marks the light connected directly, without the password exchange in handlePw.
                handleConnect(mac);
            }
        }
    };

    /**
     * Lists each action the receiver branches on. It is registered in onCreateView and
     * unregistered in onDestroy.
     */
    private IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LeProxy.ACTION_GATT_CONNECTED);
        filter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        filter.addAction(LeProxy.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(LeProxy.ACTION_GATT_DATA_AVAILABLE);
        filter.addAction(LightControlActivity.ACTION_NAME_CHANGED);
        filter.addAction(LightControlActivity.ACTION_ICON_CHANGED);
        filter.addAction(LightControlActivity.ACTION_CORRECT_PW);
        filter.addAction(GroupActivity.ACTION_GROUP_CHANGED);
        return filter;
    }

    /**
     * Marks the light connected and turns the all-on toggle on. If the toggle was off, isFromUser
     * is cleared first, so the listener fired by setChecked only resets the flag and sends no
     * turn-on commands. If it was already on, setChecked(true) changes nothing and fires no
     * listener. An unknown mac only shows a toast.
     */
    private void handleConnect(String mac) {
        LightEntity le = lightAdapter.getLightEntity(mac);//写入连接标识
        if (le != null) {
            le.setConnected(1);
            lightAdapter.notifyDataSetChanged();
            if (!tBtn_turn_all.isChecked()) {
                isFromUser = false;
            }
            tBtn_turn_all.setChecked(true);
        } else {
            Utoast.show(context, "连线处理" + "\nLe is null");
        }

    }

    /**
     * Ignores replies for a light already marked connected, so repeated replies are dropped.
     * Otherwise it decodes the device's password, compares it with the stored one parsed as an
     * int, and on a match connects the light and sends it clock data. On a mismatch the mac is
     * removed from ConnectDB.
     */
    private void handlePw(String mac, byte[] data) {
        LightEntity le = lightAdapter.getLightEntity(mac);
        if (le != null && le.isConnected()) {
            return;
        }

        //从本地取密码来与设备密码比较
        LightDB lightDB = new LightDB(context);
        // The type of the stored entity, not of le, picks the decoder: Data.parsePwd for magic
        // lights, otherwise DataHelper.decodePw on bytes 3-6.
        LightEntity entity = lightDB.selectLight(mac);

        int pwd;
        if (entity.type == LightEntity.TYPE_MIGIC) {
            pwd = Data.parsePwd(data);
        } else {
            pwd = DataHelper.decodePw(Arrays.copyOfRange(data, 3, 7));
        }
        if (pwd == Integer.parseInt(entity.getPassword())) {
            handleConnect(mac);//连线处理

            if (entity.type == LightEntity.TYPE_MIGIC) {
                // Magic lights get their RTC data on char1. Other lights get it on char3, and a
                // one-shot timer then sends the stored clock state on char3 500 ms later.
                mLeProxy.sendMsg(mac, Data.mkRtcData(), LeProxy.uuid_char1);
            } else {
                mLeProxy.sendMsg(mac, DataHelper.getRtcData(), LeProxy.uuid_char3);

                // The clock state is read now, before lightDB is closed below, and the timer task
                // captures it.
                int clockState = lightDB.getClockState(mac);
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        byte[] sendData = {(byte) 0xB8, 0x05, 0x01, (byte) clockState};
                        mLeProxy.sendMsg(mac, sendData, LeProxy.uuid_char3);
                        timer.cancel();
                    }
                }, 500);
            }

        } else {
            // On a wrong password the light stays unmarked and its mac is dropped from ConnectDB.
            ConnectDB connDB = new ConnectDB(context);
            connDB.deleteMac(mac);
            connDB.close();
        }
        // Closed on every path past the early return.
        lightDB.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        mLeProxy = LeProxy.getInstance();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 注册广播（连线、断线监听）
        context = getActivity();
        // Registered before initView creates the adapters the receiver uses; broadcasts are
        // delivered later on the main thread, after this method has returned.
        mLocalBroadcastManager.registerReceiver(gattReceiver, makeFilter());

        // With a null parent, the layout root's XML layout params are not resolved against a
        // container.
        View view = inflater.inflate(R.layout.fragment_light, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        view.findViewById(R.id.btn_drawer_menu).setOnClickListener(this);

        btn_scan = (Button) view.findViewById(R.id.light_btn_scan);
        btn_edit = (Button) view.findViewById(R.id.light_btn_edit);
        tBtn_turn_all = (ToggleButton) view.findViewById(R.id.light_tog_turn_all);
        gridView = (GridView) view.findViewById(R.id.light_gridview);
        gridView_group = (GridView) view.findViewById(R.id.light_group_gridview);

        tBtn_turn_all.setOnCheckedChangeListener(mOnCheckedChangeListener);
        btn_scan.setOnClickListener(this);
        btn_edit.setOnClickListener(this);

        lightAdapter = new LightGridViewAdapter(context);
        // Delete mode is left when both grids are empty: when the light grid empties while the
        // group grid is empty, or the group grid empties while there are 0 lights.
        lightAdapter.setOnEmptyListener(new LightGridViewAdapter.OnEmptyListener() {
            @Override
            public void empty() {
                if (lightGroupAdapter.getCount() == 0) {
                    changeDeleteMode();
                }
            }
        });
        gridView.setAdapter(lightAdapter);
        // changeDeleteMode swaps this click listener out while delete mode is on; the long-click
        // listener stays.
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);

        lightGroupAdapter = new LightGroupGridViewAdapter(context);
        lightGroupAdapter.setOnEmptyListener(new LightGroupGridViewAdapter.OnEmptyListener() {
            @Override
            public void empty() {
                if (lightAdapter.getCount() == 0) {
                    changeDeleteMode();
                }
            }
        });
        gridView_group.setAdapter(lightGroupAdapter);
        gridView_group.setOnItemClickListener(mOnItemClickListener);
        gridView_group.setOnItemLongClickListener(itemLongClickListener);
    }

    @Override
    public void onClick(View v) {
        // Edit and scan both call back() first, so delete mode is left before another screen
        // opens.
        switch (v.getId()) {
            case R.id.btn_drawer_menu:
                ((MainActivity) context).openDrawer();
                break;
            case R.id.light_btn_edit:
                back();
                startActivity(new Intent(context, GroupActivity.class));
                break;
            case R.id.light_btn_scan:
                back();

                Intent intent = new Intent(context, ScanActivity.class);
                startActivityForResult(intent, REQUEST_SCAN);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK) {
            ArrayList<LightEntity> list = data.getParcelableArrayListExtra(SELECTED_DEVICES);
            LightDB lightDB = new LightDB(context);
            for (LightEntity e : list) {
                // Every added light gets the ble_name string as its name, in the grid and in the
                // database.
                String defaultName = getResources().getString(R.string.ble_name);
                e.setName(defaultName);
                lightAdapter.addLight(e);

                String name = e.getName();
                // True when that name, trimmed, equals the first entry of BleData.BLE_NAMES; a
                // null name gives false.
                boolean isDefaultName = (name != null ? name.trim().equals(BleData.BLE_NAMES.get(0)) : false);

                //写入数据库
                lightDB.insertLight(e.mac, defaultName, isDefaultName, e.type, e.sideLight);
                // Connecting hands over to the receiver's GATT_CONNECTED branch, which asks the
                // light for its password 4 s later.
                mLeProxy.connect(e.mac);
            }
            lightDB.close();

            lightAdapter.notifyDataSetChanged();

            ((MainActivity) getActivity()).refreshDrawerItems();
            // Each added light is connected above; the page's receiver then asks it for its
            // password and marks it connected when the password matches.
        }
    }

    /**
     * The all-on toggle acts only on macs that LeProxy reports as connected. When it is checked
     * with isFromUser true, each light's on state and both side flags are saved as 1, and a
     * turn-on command goes out on char1. When it is checked with isFromUser false, which
     * handleConnect sets, the flag is only reset. Unchecking saves 0 and sends turn-off to every
     * connected light.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            LightDB lightDB = new LightDB(getActivity());
            List<String> list = mLeProxy.getConnectedDevices();
            if (isChecked) {//开启所有灯
                if (isFromUser) {
                    for (String mac : list) {//更新数据库
                        lightDB.updateturnOn(mac, 1);
                        lightDB.updateSideIsOpen1(mac, 1);
                        lightDB.updateSideIsOpen2(mac, 1);
                        // The light type stored in LightDB for each mac picks the magic or the
                        // standard command.
                        if (lightDB.selectLight(mac).type == LightEntity.TYPE_MIGIC) {
                            mLeProxy.sendMsg(mac, Data.TURN_ON, LeProxy.uuid_char1);
                        } else {
                            mLeProxy.sendMsg(mac, BleData.DATA_TURN_ALL_ON, LeProxy.uuid_char1);
                        }
                    }
                } else {
                    isFromUser = true;//只负责更新开开按钮不负责发指令
                }
            } else {
                for (String mac : list) {//更新数据库
                    lightDB.updateturnOn(mac, 0);
                    lightDB.updateSideIsOpen1(mac, 0);
                    lightDB.updateSideIsOpen2(mac, 0);
                    if (lightDB.selectLight(mac).type == LightEntity.TYPE_MIGIC) {
                        mLeProxy.sendMsg(mac, Data.TURN_OFF, LeProxy.uuid_char1);
                    } else {
                        mLeProxy.sendMsg(mac, BleData.DATA_TURN_ALL_OFF, LeProxy.uuid_char1);
                    }
                }
            }
            lightDB.close();
        }
    };

    /**
     * Magic lights open the magic LightControlActivity and other lights the one in the ui package.
     * Both get FLAG_LIGHT and the entity under its class name as key.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LightEntity le = (LightEntity) lightAdapter.getItem(position);
            Intent intent = new Intent();
            if (le.type == LightEntity.TYPE_MIGIC) {
                intent.setClass(getActivity(), LightControlActivity.class);
            } else {
                intent.setClass(getActivity(), com.telvitor.ble_light.ui.LightControlActivity.class);
            }
            intent.putExtra(LightControlActivity.FLAG_KEY, LightControlActivity.FLAG_LIGHT);
            intent.putExtra(LightEntity.class.getName(), le);
            startActivity(intent);
        }
    };

    /**
     * True by default, so a toggle the user changes sends commands; cleared only by handleConnect
     * for one programmatic check.
     */
    private boolean isFromUser = true;

    /**
     * Loads the group's member macs by group name. A group with at least one magic member opens
     * GroupControlActivity, and any other group opens the ui LightControlActivity, both with
     * FLAG_GROUP. A group with no members only shows a toast.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //进入灯组控制界面
            GroupEntity entity = (GroupEntity) lightGroupAdapter.getItem(position);
            GroupDB groupDB = new GroupDB(context);
            List<String> macList = groupDB.selectLightMacInGroup(entity.getName());
            groupDB.close();
            if (macList != null && macList.size() > 0) {
                entity.setChildren(macList);

                Intent intent;
                if (containsMagicLight(macList)) {
                    intent = new Intent(context, GroupControlActivity.class);
                } else {
                    intent = new Intent(context, com.telvitor.ble_light.ui.LightControlActivity.class);
                }
                intent.putExtra(GroupControlActivity.FLAG_KEY, GroupControlActivity.FLAG_GROUP);
                intent.putExtra(GroupEntity.class.getName(), entity);
                startActivity(intent);
            } else {
                Toast.makeText(context, R.string.light_group_empty, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * 魔光蓝牙灯组成员
     *
     * @return true-魔光蓝牙灯
     */
    private boolean containsMagicLight(List<String> macList) {
        // Collects the distinct getRecognize values of the members, then reports whether
        // TYPE_MIGIC is among them, so one magic member is enough for true.
        List<Integer> recognizeList = new ArrayList<>();
        LightDB lightDB = new LightDB(getActivity());
        for (String mac : macList) {
            int recognize = lightDB.getRecognize(mac);
            if (!recognizeList.contains(recognize)) {
                recognizeList.add(recognize);
            }
        }
        lightDB.close();
        return recognizeList.contains(LightEntity.TYPE_MIGIC);
    }

    /**
     * A long press on either grid toggles delete mode for both. Returning true consumes the event,
     * so no click follows.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            changeDeleteMode();
            return true;
        }
    };

    /**
     * Flips the fragment's flag and each adapter's own mode together, so they stay in step as long
     * as all three start the same. Each grid's click listener is removed or restored according to
     * its adapter's mode.
     */
    private void changeDeleteMode() {
        isDeleteMode ^= true;

        lightAdapter.changeDeleteMode();
        lightAdapter.notifyDataSetChanged();
        if (lightAdapter.isDeleteMode()) {
            gridView.setOnItemClickListener(null);
        } else {
            gridView.setOnItemClickListener(itemClickListener);
        }

        lightGroupAdapter.changeDeleteMode();
        lightGroupAdapter.notifyDataSetChanged();
        if (lightGroupAdapter.isDeleteMode()) {
            gridView_group.setOnItemClickListener(null);
        } else {
            gridView_group.setOnItemClickListener(mOnItemClickListener);
        }
    }

    /**
     * Leaves delete mode if it is on; otherwise does nothing.
     */
    public void back() {
        if (isDeleteMode) {
            changeDeleteMode();
        }
    }

    public boolean isDeleteMode() {
        return isDeleteMode;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView, so the receiver stays active while only the
        // view is destroyed.
        mLocalBroadcastManager.unregisterReceiver(gattReceiver);
    }
}
