/*
 * Wraps a Bluetooth LE service bound through a binder and shares it through one lazily created
 * instance. Connect, disconnect, send and notification calls all go through that service, looking
 * up characteristics under the one service UUID. A callback registered in setBleService turns
 * connection and data events into local broadcasts that carry the device MAC and, for data, the
 * characteristic bytes. setBleService must run first: until then most methods return false, null
 * or an empty list, and broadcasts and database lookups use the service as their Context. After a
 * successful initialize, a one-shot timer connects to the MACs stored in ConnectDB two seconds
 * later.
 */
package com.telvitor.ble_light.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.api.DataUtil;
import com.ble.ble.BleCallBack;
import com.ble.ble.BleService;
import com.ble.ble.util.GattUtil;
import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.db.ConnectDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.magic.ble.Data;
import com.telvitor.ble_light.tasks.ConnectedTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Ble工具类
 */
public class LeProxy {
    private static final String TAG = "LeProxy";
    /**
     * Created on the first getInstance call and then returned to every caller.
     */
    private static LeProxy mInstance;
    /**
     * Set only by setBleService and null before that, which is why most public methods check it
     * first.
     */
    private BleService mBleService;
    /**
     * Non-null only while a delayed auto-connect is pending, and cleared once it runs or is
     * cancelled.
     */
    private Timer mAutoDelayTimer;
    /**
     * Passed to setMaxConnectedNumber as the limit on simultaneous connections.
     */
    public static final int MAX_NUM = 8;

    /**
     * Action strings for local broadcasts. Every broadcast carries EXTRA_DEVICE_MAC, and
     * ACTION_GATT_DATA_AVAILABLE also carries EXTRA_DATA.
     */
    public static final String ACTION_GATT_SERVICES_DISCOVERED = ".utils.LeProxy.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_CONNECTED = ".utils.LeProxy.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = ".utils.LeProxy.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_DATA_AVAILABLE = ".utils.LeProxy.ACTION_GATT_DATA_AVAILABLE";
    public static final String EXTRA_DEVICE_MAC = ".utils.LeProxy.EXTRA_DEVICE_MAC";
    public static final String EXTRA_DATA = ".utils.LeProxy.EXTRA_DATA";

    /**
     * Every characteristic lookup in this class uses this service UUID. uuid_char1 and uuid_char3
     * are written to, and uuid_char2 is the notification characteristic.
     */
    public static final UUID uuid_service = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb");
    public static final UUID uuid_char1 = UUID.fromString("00001001-0000-1000-8000-00805f9b34fb");
    private static final UUID uuid_char2 = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb");
    public static final UUID uuid_char3 = UUID.fromString("00001003-0000-1000-8000-00805f9b34fb");

    /**
     * Registered with the service in setBleService, so these methods run for every connected
     * device, each identified by its address.
     */
    private BleCallBack mBleCallBack = new BleCallBack() {
        @Override
        public void onConnected(String address) {
            broadcastUpdate(ACTION_GATT_CONNECTED, address);
        }
        @Override
        public void onDisconnected(String address) {
            Log.e(TAG, "onDisconnected() - " + address);
            broadcastUpdate(ACTION_GATT_DISCONNECTED, address);
        }
        @Override
        public void onServicesDiscovered(String address) {
            // 提高连接优先级后延迟启动连接任务
            int delay = 0;
            // requestConnectionPriority exists only from API 21. On those versions the task starts
            // 100 ms later, and on older versions it starts at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                delay = 100;
                mBleService.requestConnectionPriority(address,
                        BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }

            ConnectedTask task = ConnectedTask.create(mBleService, address);
            // A new Timer is made for each discovery, and no reference to it is kept here. The
            // task first runs after delay ms and then repeats every task.period ms, so only the
            // task itself can end the repetition.
            new Timer().schedule(task, delay, task.period);
        }

        @Override
        public void onCharacteristicChanged(String address, BluetoothGattCharacteristic ch) {
            // substring(4, 8) of the UUID string gives the 16-bit short id, e.g.
            // "00001003-0000-..." gives "1003".
            Log.i(TAG, "onCharacteristicChanged() - " + address + ", 0x"
                    + ch.getUuid().toString().substring(4, 8) +" <- " +
                    DataUtil.byteArrayToHex(ch.getValue()));
            broadcastUpdate(ACTION_GATT_DATA_AVAILABLE, address, ch);
        }
        @Override
        public void onCharacteristicRead(String address, BluetoothGattCharacteristic ch, int status) {
            // Only successful reads are broadcast, and failed reads are only logged.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_DATA_AVAILABLE, address, ch);
            } else {
                Log.e(TAG, "onCharacteristicRead() - " + address + ", status=" + status);
            }
        }
        @Override
        public void onCharacteristicWrite(String address, BluetoothGattCharacteristic ch, int status) {
            // Writes are only logged here, successful or not, and nothing is broadcast.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onCharacteristicWrite() - " + address + ", 0x"
                        + ch.getUuid().toString().substring(4, 8) +" -> " +
                        DataUtil.byteArrayToHex(ch.getValue()));
            } else {
                Log.e(TAG, "onCharacteristicWrite() - " + address + ", status=" + status);
            }
        }
        @Override
        public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {
            // Logs every descriptor write at error level whatever its status, with the
            // characteristic and descriptor short ids and the written bytes.
            Log.e(TAG, "onDescriptorWrite() - " + address + ", status=" + status
                    + ", uuid=0x" + descriptor.getCharacteristic().getUuid().toString().substring(4, 8)
                    + "/0x" + descriptor.getUuid().toString().substring(4, 8)
                    + " [" + DataUtil.byteArrayToHex(descriptor.getValue()) + "]");
        }
    };

    /**
     * Private so that instances come only from getInstance.
     */
    private LeProxy() { }

    /**
     * 获取LeProxy单例对象
     * @return LeProxy单例对象
     */
    public static LeProxy getInstance() {
        if (mInstance == null) {
            mInstance = new LeProxy();
        }
        return mInstance;
    }

    /**
     * 返回默认蓝牙服务
     * @return 默认BleService
     */
    public BleService getBleService() {
        return mBleService;
    }

    /**
     * 设置默认服务及必要的参数
     * @param binder IBinder
     */
    public void setBleService(IBinder binder) {
        // The binder must be a BleService.LocalBinder, or the cast throws ClassCastException.
        BleService.LocalBinder localBinder = (BleService.LocalBinder) binder;
        mBleService = localBinder.getService(mBleCallBack);
        //连接超时设置
        mBleService.setConnectTimeout(5 * 1000);
        //限制最大连接数
        mBleService.setMaxConnectedNumber(MAX_NUM);
        //设置发送数据是否自动解码
        mBleService.setDecode(false);
        //初始化
        if (mBleService.initialize() == 0) {
            startAutoDelayTimer();
        }
    }

    /**
     * 启动后延迟开启自动连接
     *
     */
    public void startAutoDelayTimer() {
        // The null check means only one delayed connect can be pending, so repeat calls before it
        // fires are ignored.
        if (mAutoDelayTimer == null) {
            mAutoDelayTimer = new Timer();
            // After 2000 ms this connects to every MAC stored in ConnectDB, then cancels and
            // clears the timer from inside its own task so that a later call can schedule again.
            mAutoDelayTimer.schedule(new TimerTask() {
                public void run() {
                    if (mBleService != null) {
                        mBleService.connect(queryAutoList());
                        Log.i(TAG, "开启自动连接定时任务");
                    }
                    cancelAutoDelayTimer();
                }
            }, 2000);
        }
    }

    /**
     * 取消延迟自动连接定时器
     */
    public void cancelAutoDelayTimer() {
        if (mAutoDelayTimer != null) {
            mAutoDelayTimer.cancel();
            mAutoDelayTimer = null;
        }
    }

    /**
     * Only clears the auto-connect flag for each stored MAC, leaving current links in place.
     */
    public void cancelAutoConnect() {
        if (mBleService != null) {
            for (String mac : queryAutoList()) {
                mBleService.setAutoConnect(mac, false);
            }
        }
    }

    /**
     * 查出数据库中的自动连接列表
     * @return 自动连接列表
     */
    private List<String> queryAutoList() {
        // Uses the service as the Context, so mBleService must already be set. The database is
        // closed before the list is returned.
        ConnectDB db = new ConnectDB(mBleService);
        List<String> list = db.selectAllMac();
        db.close();
        return list;
    }

    /**
     * 连接设备
     * @param mac String 设备mac
     * @return boolean 连接结果
     */
    public boolean connect(String mac) {
        // Returns false without calling anything when no service is bound.
        return mBleService != null && mBleService.connect(mac, false);
    }

    /**
     * 设置是否自动连接 true=start false=stop
     * @param mac String 设备mac
     * @param bEnabled boolean 开关
     */
    public void setAutoConnect(String mac, boolean bEnabled) {
        if (mBleService != null) {
            mBleService.setAutoConnect(mac, bEnabled);
        }
    }

    /**
     * 强制断开设备
     * @param mac String 设备mac
     */
    public void disconnect(String mac) {
        if (mBleService != null) {
            // Auto-connect is cleared for the MAC before the link is dropped.
            mBleService.setAutoConnect(mac, false);
            mBleService.disconnect(mac);
        }
    }

    /**
     * 获取BluetoothGatt
     * @param mac String 设备mac
     * @return BluetoothGatt
     */
    public BluetoothGatt getBluetoothGatt(String mac) {
        if (mBleService != null) {
            return mBleService.getBluetoothGatt(mac);
        }
        return null;
    }

    /**
     * 发送信息到指定特征
     * @param mac 设备mac
     * @param msg 发送信息
     * @param uuid 特征uuid
     * @return 写入是否被接受，出错时返回false
     */
    public boolean sendMsg(String mac, byte[] msg, UUID uuid){
        // Any exception from the lookup or the send is printed and turned into false.
        try {
            BluetoothGatt gatt = getBluetoothGatt(mac);
            BluetoothGattCharacteristic ch = GattUtil.getGattCharacteristic(gatt,
                    uuid_service, uuid); // Data
            return sendMsg(gatt, ch, msg);
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 发送信息
     * @param gatt BluetoothGatt
     * @param ch BluetoothGattCharacteristic
     * @param msg byte[]
     * @return 写入是否被接受
     */
    public boolean sendMsg(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] msg) {
        // The send result is logged and returned: callers store it as the light's state.
        if (mBleService != null) {
            boolean result = mBleService.send(gatt, ch, msg, false);
            Log.e(TAG, "sendMsg() - " + result);
            return result;
        }
        return false;
    }

    /**
     * 发送命令到队列
     * @param mac 设备mac
     * @param msg byte[]
     * @param uuid UUID
     * @return boolean
     */
    public boolean queueSend(String mac, byte[] msg, UUID uuid){
        // Unlike sendMsg, this has no try/catch, so an exception from the lookup reaches the
        // caller.
        BluetoothGatt gatt = getBluetoothGatt(mac);
        BluetoothGattCharacteristic ch = GattUtil.getGattCharacteristic(gatt,
                uuid_service, uuid); // Data
        return queueSend(gatt, ch, msg);
    }

    /**
     * 队列的方式发送信息
     * @param gatt BluetoothGatt
     * @param ch BluetoothGattCharacteristic
     * @param msg byte[]
     * @return 是否已排入队列
     */
    private boolean queueSend(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] msg) {
        if (mBleService != null) {
            // Same contract as sendMsg: the result is logged and returned.
            boolean result = mBleService.queueSend(gatt, ch, msg, false);
            Log.e(TAG, "queueSend() - " + result);
            return result;
        }
        return false;
    }

    /**
     * 发送信息到所有已连接的设备
     * @param msg byte[]
     * @param uuid UUID 特征uuid
     */
    public void sendToAll(byte[] msg, UUID uuid) {
        if (mBleService != null) {
            // Each connected device gets its own sendMsg. Per-device results are dropped, and
            // since sendMsg catches exceptions, one failure does not stop the loop.
            List<BluetoothDevice> list = mBleService.getConnectedDevices();
            for (BluetoothDevice d : list) {
                sendMsg(d.getAddress(), msg, uuid);
            }
        }
    }

    /**
     * 判断设备是否已经连接
     * @param mac String 设备mac
     * @return 设备是否已经连接。true=已经连接。
     */
    public boolean isConnected(String mac) {
        return mBleService != null &&
                mBleService.getConnectionState(mac) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * 获取已连接的设备列表
     * @return 返回已连接的设备列表
     */
    public List<String> getConnectedDevices(){
        // Builds a new list of addresses, which is empty when no service is bound.
        if (mBleService != null) {
            List<String> list = new ArrayList<>();
            for (BluetoothDevice d : mBleService.getConnectedDevices()) {
                list.add(d.getAddress());
            }
            return list;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 启用收到通知
     * @param strMac 指定地址
     * @return true=系统调用开启通知方法成功，开启结果未知
     */
    public boolean enableNotification(String strMac) {
        if (mBleService != null) {
            // Subscribes to uuid_char2 on the device's GATT.
            BluetoothGatt gatt = mBleService.getBluetoothGatt(strMac);
            BluetoothGattCharacteristic ch = GattUtil.getGattCharacteristic(gatt,
                    uuid_service, uuid_char2); // Notification
            return mBleService.setCharacteristicNotification(gatt, ch, true);
        }
        return false;
    }

    /**
     * 断开数据库中所有灯的连接
     * @param context 查数据库用
     */
    public void disconnectAll(Context context) {
        // Loads every stored light and closes the database before the loop.
        LightDB db = new LightDB(context);
        List<LightEntity> macList = db.selectAllLight();
        db.close();
        for (LightEntity le : macList) {
            disconnect(le.getMac());

            //用广播发送当前连接状态
            final Intent intent = new Intent(ACTION_GATT_DISCONNECTED);
            intent.putExtra(EXTRA_DEVICE_MAC, le.getMac());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Runs a fixed handshake, one step per timer run: step 0 enables notifications, steps 1 and 2
     * do nothing, step 3 sends the verification data, step 4 sends the password, and step 5 asks
     * to read the password. At step 6 it cancels itself and broadcasts
     * ACTION_GATT_SERVICES_DISCOVERED. With a period of P ms, that broadcast comes six periods
     * after the first run.
     */
    private class ServicesDiscoveredTask extends TimerTask{

        /**
         * Starts at 0 and is incremented after every run, including the run that cancels.
         */
        int step;

        String address;

        ServicesDiscoveredTask(String address) {
            this.address = address;
        }

        @Override
        public void run() {
            switch (step) {
                case 0:
                    enableNotification(address);
                    break;
                // These two empty steps leave two periods between enabling notifications and the
                // first queued write.
                case 1:
                case 2:
                    break;
                case 3:
                    //发送校验数据
                    queueSend(address, BleData.DATA_VERIFICATION, uuid_char3);
                    break;
                case 4:
                    //发送密码
                    LightDB db = new LightDB(mBleService);
                    LightEntity entity = db.selectLight(address);
                    String strPwd = entity.getPassword();
                    db.close();
                    // A light with no stored password falls back to DEFAULT_PW, converted to a
                    // String.
                    if (strPwd == null) {
                        strPwd = String.valueOf(BleData.DEFAULT_PW);
                    }

                    // Lights of TYPE_MIGIC get a frame from Data.mkPwdVer written to uuid_char1.
                    // Other lights get DataHelper.getPasswordData written to uuid_char3, where
                    // Integer.parseInt throws NumberFormatException on a non-numeric password.
                    if (entity.type == LightEntity.TYPE_MIGIC) {
                        Log.e(TAG, "发送炫彩灯密码");
                        byte[] pwdVer = Data.mkPwdVer(strPwd);
                        queueSend(address, pwdVer, uuid_char1);
                    } else {
                        Log.e(TAG, "发送密码");
                        byte[] msg = DataHelper.getPasswordData(Integer.parseInt(strPwd), true);
                        queueSend(address, msg, uuid_char3);
                    }
                    break;
                case 5:
                    //发送读取密码
                    queueSend(address, BleData.DATA_READ_PW, uuid_char3);
                    break;
                // Reached first at step 6. cancel() stops further runs, and the broadcast still
                // goes out in this same run.
                default:
                    cancel();
                    //用广播发送当前连接状态
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, address);
                    break;
            }
            step ++;
        }
    }

    /**
     * The service serves as the Context for LocalBroadcastManager, so this needs mBleService to be
     * set.
     */
    private void broadcastUpdate(final String action, String address) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_MAC, address);
        LocalBroadcastManager.getInstance(mBleService).sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, String address,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // The bytes are the characteristic's value at the moment of the broadcast.
        final byte[] data = characteristic.getValue();
        intent.putExtra(EXTRA_DEVICE_MAC, address);
        intent.putExtra(EXTRA_DATA, data);
        LocalBroadcastManager.getInstance(mBleService).sendBroadcast(intent);
    }

}
