/*
 * Hosts the app's main screen: a drawer whose item clicks switch among seven content fragments
 * kept in a fixed array, plus a broadcast receiver that turns screen, locale and Bluetooth state
 * changes into calls on the shared LeProxy singleton. onCreate builds the fragments, wires the
 * drawer, checks BLE support, then binds BleService and registers the receiver. The service binder
 * reaches LeProxy once it connects. changeFragment hides the current fragment and shows or adds
 * the target, first tidying the one being left and stopping music for some targets. The back and
 * volume-up keys go to the drawer or the visible fragment before falling back to the exit dialog
 * or default handling.
 */
package com.telvitor.ble_light;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.ble.BleService;
import com.telvitor.ble_light.dialog.InputDialog;
import com.telvitor.ble_light.dialog.JAlertDialog;
import com.telvitor.ble_light.fragment.ClockFragment;
import com.telvitor.ble_light.fragment.DrawerFragment;
import com.telvitor.ble_light.fragment.LightFragment;
import com.telvitor.ble_light.fragment.MusicFragment;
import com.telvitor.ble_light.fragment.SceneFragment;
import com.telvitor.ble_light.fragment.ServiceAgreementFragment;
import com.telvitor.ble_light.fragment.SettingFragment;
import com.telvitor.ble_light.fragment.UserGuideFragment;
import com.telvitor.ble_light.ui.BaseActivity;
import com.telvitor.ble_light.utils.IntentTools;
import com.telvitor.ble_light.utils.LeProxy;
import com.telvitor.ble_light.utils.NotificationUtil;
import com.telvitor.ble_light.utils.Utoast;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity {

    /**
     * Action of the local broadcast that changeFragment sends when the target index is 0, 1, 3 or
     * 4.
     */
    public static final String ACTION_STOP_MUSIC = "com.telvitor.ble_light.MainActivity.ACTION_STOP_MUSIC";

    private static final String TAG = "MainActivity";

    private DrawerFragment mDrawerFragment;

    /**
     * Index order matters: 0 light, 1 scene, 2 music, 3 clock, 4 settings, 5 user guide, 6 service
     * agreement. changeFragment, onKeyDown and the drawer mapping all cast by these positions.
     */
    private Fragment[] mFragments;

    /**
     * Index into mFragments of the fragment now shown; only changeFragment updates it, and only
     * when the index actually changes.
     */
    private int mCurrentIndex;

    // 服务已绑定且广播接收者已注册
    private boolean mServiceBound;

    /**
     * Only the connect callback does work: it hands the binder to LeProxy so later calls such as
     * getBleService reach the bound service. A disconnect leaves LeProxy's reference as it was.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LeProxy.getInstance().setBleService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Each action registered by makeFilter has a branch here, and every branch forwards the event
     * to LeProxy or to the app's active state.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                // On a locale change the main notification is rebuilt and posted again with the
                // same id through the service's startForeground, so the ongoing notification is
                // built from the current resources.
                Notification notification = NotificationUtil.getMainNotification(MainActivity.this);
                LeProxy.getInstance().getBleService().startForeground(NotificationUtil.NOTIFICATION_MAIN_ID, notification);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {// 开屏
                Log.d(TAG, "屏幕亮");
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {// 锁屏
                Log.w(TAG, "屏幕灭");
                // Screen off marks the app inactive, starts the base class timer and stops
                // LeProxy's automatic reconnection.
                BaseActivity.isActive = false;
                startTimer();
                LeProxy.getInstance().cancelAutoConnect();
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {// 解锁
                Log.d(TAG, "屏幕解锁");
                // Unlocking is not enough on its own: the app becomes active again, stops the
                // timer and restarts delayed auto-connect only when it is also in the foreground.
                if (isAppOnForeground()) {
                    BaseActivity.isActive = true;
                    stopTimer();
                    LeProxy.getInstance().startAutoDelayTimer();
                    Log.i(TAG, "屏幕解锁进到前台");
                }
            } else if (NotificationUtil.ACTION_APP.equals(intent.getAction())) {
                IntentTools.takeAppToFront(context);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra defaults to STATE_OFF, which takes the disconnect branch.
                // STATE_ON restarts delayed auto-connect, and intermediate states such as turning
                // on or turning off do nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_ON) {
                    LeProxy.getInstance().startAutoDelayTimer();
                }
                if (state == BluetoothAdapter.STATE_OFF) {
                    LeProxy.getInstance().disconnectAll(MainActivity.this);
                }
            }
        }
    };

    /**
     * Each action added here has a matching branch in mReceiver. The NotificationUtil action
     * arrives when the notification is tapped and brings the app to the front.
     */
    private IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);//语言变化
        filter.addAction(Intent.ACTION_SCREEN_ON);// 开屏
        filter.addAction(Intent.ACTION_SCREEN_OFF);// 锁屏
        filter.addAction(Intent.ACTION_USER_PRESENT);// 解锁
        filter.addAction(NotificationUtil.ACTION_APP);//Notification点击到前台
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//蓝牙自动重连
        return filter;
    }

    /**
     * Makes the system enable-Bluetooth prompt appear at most once per activity instance, even
     * though onResume runs again when the prompt closes.
     */
    private boolean mReqEnableBt = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // All seven fragments are created up front and kept for the activity's life. Only the
        // first is added here; changeFragment adds each of the others on its first visit.
        mFragments = new Fragment[]{
                new LightFragment(),
                new SceneFragment(),
                new MusicFragment(),
                new ClockFragment(),
                new SettingFragment(),
                new UserGuideFragment(),
                new ServiceAgreementFragment()
        };
        mCurrentIndex = 0;

        // Set up the drawer.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mDrawerFragment.setUp(drawerLayout, mDrawerItemClickListener);

        // The first fragment is added before the BLE checks, so it is attached even when the
        // activity finishes right after for lack of support.
        getSupportFragmentManager().beginTransaction().add(R.id.frame_content, mFragments[0]).commit();

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without BLE the activity finishes before binding or registering, so mServiceBound
            // stays false and onDestroy skips the unbind and unregister.
            Utoast.show(this, R.string.error_ble_not_supported);
            finish();
            return;
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Utoast.show(this, R.string.error_bluetooth_not_supported);
            finish();
            return;
        }

        // BIND_AUTO_CREATE creates BleService if needed. The flag below is set only after both
        // binding and registering, so onDestroy undoes exactly these two steps.
        bindService(new Intent(this, BleService.class), mServiceConnection, BIND_AUTO_CREATE);

        registerReceiver(mReceiver, makeFilter());
        mServiceBound = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When Bluetooth is off, the system enable request is started once. If the user declines,
        // the request is not repeated while this activity lives.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && mReqEnableBt) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);

            mReqEnableBt = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The auto-connect delay timer is cancelled on every destroy, even when the service was
        // never bound.
        LeProxy.getInstance().cancelAutoDelayTimer();
        if (mServiceBound) {
            unbindService(mServiceConnection);
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * 刷新DrawerFragment的menu
     */
    public void refreshDrawerItems() {
        mDrawerFragment.refreshItems();
    }

    /**
     * 交换fragment，显示左边menu下对应的索引fragment
     *
     * @param oldIndex 从哪个fragment的索引
     * @param newIndex 到哪个fragment的索引
     */
    public void changeFragment(int oldIndex, int newIndex) {

        // Before a fragment is left, its transient mode is cleared: the light fragment goes back,
        // which onKeyDown also uses to leave delete mode, and the scene and clock fragments cancel
        // editing.
        if (oldIndex == 0) {
            ((LightFragment) mFragments[0]).back();
        } else if (oldIndex == 1) {
            ((SceneFragment) mFragments[1]).cancelEditing();
        } else if (oldIndex == 3){
            ((ClockFragment) mFragments[3]).cancelEditing();
        }

        // Music is stopped when moving to light, scene, clock or settings, even if that fragment
        // is already shown. Switching to music, user guide or service agreement leaves it playing.
        if (newIndex == 0 || newIndex == 1 || newIndex == 3 || newIndex == 4) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STOP_MUSIC));
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Reselecting the current item commits nothing. A fragment not yet added is added while
        // the old one is hidden; one added before is shown again, so each fragment keeps its state
        // across switches.
        if (oldIndex != newIndex) {
            if (!mFragments[newIndex].isAdded()) {
                transaction.hide(mFragments[oldIndex]);
                transaction.add(R.id.frame_content, mFragments[newIndex]);
                transaction.commit();
            } else {
                transaction.hide(mFragments[oldIndex]).show(mFragments[newIndex]).commit();
            }
            mCurrentIndex = newIndex;
        }
    }

    /**
     * 首页菜单监听器
     */
    private final AdapterView.OnItemClickListener mDrawerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            int newIndex;
            // With music disabled, the drawer list is treated as lacking the music entry, so
            // positions from 2 upward are shifted by one to skip index 2. For example, position 2
            // maps to index 3, the clock fragment, while the drawer still checks the raw position
            // 2.
            if (!mDrawerFragment.isMusicEnabled() && position >= 2) {
                newIndex = position + 1;
            } else {
                newIndex = position;
            }
            changeFragment(mCurrentIndex, newIndex);

            mDrawerFragment.check(position);

            mDrawerFragment.closeDrawer();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is always consumed: it closes an open drawer, otherwise leaves light delete
        // mode or scene editing, and otherwise asks whether to exit.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mDrawerFragment.isDrawerOpen()) {
                    mDrawerFragment.closeDrawer();
                } else if (mCurrentIndex == 0 && ((LightFragment) mFragments[0]).isDeleteMode()) {
                    ((LightFragment) mFragments[0]).back();
                } else if (mCurrentIndex == 1 && ((SceneFragment) mFragments[1]).isEditing()) {
                    ((SceneFragment) mFragments[1]).cancelEditing();
                } else {
                    showExitDialog();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume up is consumed only to unmute the music fragment; in all other cases it
                // falls through to default volume handling.
                if (((MusicFragment) mFragments[2]).isMute()) {
                    ((MusicFragment) mFragments[2]).cancelMute();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 提示用户退出应用程序
     */
    private void showExitDialog() {
        JAlertDialog dialog = new JAlertDialog(this);
        dialog.setCancelable(true);
        dialog.setCustomTitle(R.string.main_dialog_title)
                .setOkBtnText(R.string.main_dialog_exit)
                .setMessage(R.string.main_dialog_exit_tip)
                .setListener(new InputDialog.Listener() {
                    @Override
                    public void ok(InputDialog dialog, String str) {
                        dialog.dismiss();
                        // Stops the base class timer, which the screen-off branch starts, before
                        // finishing the activity.
                        stopTimer();
                        finish();
                    }

                    @Override
                    public void cancel(InputDialog dialog) {
                    }
                }).show();
    }

    public void openDrawer() {
        mDrawerFragment.openDrawer();
    }
}
