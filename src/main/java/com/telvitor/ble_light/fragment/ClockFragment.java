/*
 * Shows the stored alarm clocks in a list loaded from ClockDB when the view is created, and lets
 * the user open a clock for editing, add a new one, or switch the adapter into an edit mode. Other
 * screens trigger refreshes through the static ClockHandler: message 1001 appends the newest
 * stored clock, and 1002 reloads the whole list. A local broadcast receiver is registered in
 * onCreateView and removed in onDestroy. It reloads the adapter's clocks when a device is deleted
 * and renames entries when a device name changes. The edit toggle is enabled only while the list
 * has rows.
 */
package com.telvitor.ble_light.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.adapter.ClockAdapter;
import com.telvitor.ble_light.adapter.LightGridViewAdapter;
import com.telvitor.ble_light.db.ClockDB;
import com.telvitor.ble_light.entity.ClockEntity;
import com.telvitor.ble_light.ui.ClockAddActivity;
import com.telvitor.ble_light.ui.ClockEditActivity;
import com.telvitor.ble_light.ui.LightControlActivity;
import com.telvitor.ble_light.utils.LeProxy;

import java.util.List;

public class ClockFragment extends Fragment implements View.OnClickListener {

    private final String TAG = "ClockFragment";

    private ListView lv_clock;
    private ToggleButton tbtn_edit;
    private List<ClockEntity> list;
    private ClockAdapter adapter;
    /**
     * Static so other classes can reach it through getHandler without a fragment reference. It is
     * replaced each time onCreateView runs, so messages go to the most recently created view.
     */
    public static ClockHandler handler;

    private LocalBroadcastManager mLocalBroadcastManager;

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    private IntentFilter makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LightGridViewAdapter.ACTION_DELETE_DEVICE);
        intentFilter.addAction(LightControlActivity.ACTION_NAME_CHANGED);
        return intentFilter;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LightGridViewAdapter.ACTION_DELETE_DEVICE)) {
                adapter.updateClock();
            } else if (intent.getAction().equals(LightControlActivity.ACTION_NAME_CHANGED)) {
                // The changed device is identified by its MAC address extra, which is paired with
                // the new name extra before both are handed to the adapter.
                String address = intent.getStringExtra(LeProxy.EXTRA_DEVICE_MAC);
                String name = intent.getStringExtra(LightControlActivity.EXTRA_NAME);
                adapter.updateName(address, name);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //监听收到删除设备的广播时，去更新Clock的listView内容
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        context = getActivity();
        mLocalBroadcastManager.registerReceiver(receiver, makeFilter());

        handler = new ClockHandler();

        View view = inflater.inflate(R.layout.fragment_clock, null);
        view.findViewById(R.id.btn_drawer_menu).setOnClickListener(this);
        view.findViewById(R.id.clock_btn_add).setOnClickListener(this);
        lv_clock = (ListView) view.findViewById(R.id.clock_listview);

        // 数据库查询所有闹钟数据
        ClockDB clockDB = new ClockDB(context);
        list = clockDB.selectAllClock();
        // The database is closed right after the query, since the list already holds the results.
        clockDB.close();
        // 把查询结果填充到ListView
        adapter = new ClockAdapter(context, list, false);
        // When the adapter reports it has become empty, the toggle is unchecked and disabled
        // because nothing is left to edit. Unchecking fires the change listener below, which
        // clears the adapter's edit flag.
        adapter.setOnEmptyListener(new ClockAdapter.OnEmptyListener() {
            @Override
            public void empty() {
                tbtn_edit.setChecked(false);
                tbtn_edit.setEnabled(false);
            }
        });
        lv_clock.setAdapter(adapter);
        lv_clock.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped clock is sent as a Parcelable under the key "ClockEntity", so the
                // edit screen must read it with that same key.
                ClockEntity clock = adapter.getClock(position);
                Intent intent = new Intent(context, ClockEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("ClockEntity", clock);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // 按钮按下，改变编辑状态
        tbtn_edit = (ToggleButton) view.findViewById(R.id.clock_btn_edit);
        // Each change sets the adapter's edit flag and redraws the rows so they pick up the new
        // state.
        tbtn_edit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    adapter.setIsEditing(true);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.setIsEditing(false);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // With zero stored clocks there is nothing to edit, so the toggle starts disabled.
        if (adapter.getCount() > 0) {
            tbtn_edit.setEnabled(true);
        } else {
            tbtn_edit.setEnabled(false);
        }
        return view;
    }

    public static ClockHandler getHandler() {
        return handler;
    }

    /**
     * Reloads every clock from the database and hands the fresh list to the adapter. It is
     * triggered by message 1002.
     */
    public void updateClock() {
        ClockDB db = new ClockDB(context);
        List<ClockEntity> data = db.selectAllClock();
        adapter.setData(data);
        db.close();
    }

    /**
     * Appends only the most recently stored clock rather than reloading the list, so the newest
     * database row must be the clock just added. The toggle is enabled because the list now has at
     * least one row.
     */
    public void insertClock() {
        ClockDB db = new ClockDB(context);
        ClockEntity clock = db.selectLastClock();
        adapter.addClock(clock);
        tbtn_edit.setEnabled(true);
        db.close();
    }

    /**
     * Bound to the Looper of the thread that created it in onCreateView. Message codes other than
     * 1001 and 1002 are ignored.
     */
    public class ClockHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    insertClock();
                    break;
                case 1002:
                    updateClock();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_drawer_menu:
                ((MainActivity) context).openDrawer();
                break;
            case R.id.clock_btn_add:
                // Edit mode is left before the add screen opens, so the list is not in edit state
                // on return.
                cancelEditing();
                Intent intent = new Intent(context, ClockAddActivity.class);
                startActivity(intent);
                break;
        }
    }

    public void cancelEditing() {
        // The change listener fires only if the toggle was checked, and it then clears the
        // adapter's edit flag.
        tbtn_edit.setChecked(false);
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
        mLocalBroadcastManager.unregisterReceiver(receiver);
    }
}
