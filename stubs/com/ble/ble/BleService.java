/*
 * Stand-in for com.ble.ble.BleService of the BLE module maker's SDK (served by no registry),
 * written from the app's calls (utils/LeProxy, MainActivity, ui/BaseActivity) on android.bluetooth.
 * It keeps one BluetoothGatt per light address and hands every Bluetooth callback on to the
 * BleCallBack that LocalBinder.getService registers, with the light's address.
 */
package com.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BleService extends Service {
    private static final String TAG = "BleService";
    /** Client characteristic configuration descriptor: switches notifications on the light on. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Gatt of every light connected or connecting, by address. */
    private final Map<String, BluetoothGatt> mGatts = Collections.synchronizedMap(new HashMap<String, BluetoothGatt>());
    private final Set<String> mConnected = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> mAutoConnect = Collections.synchronizedSet(new HashSet<String>());
    /** Queued writes per gatt; the head is the one in flight. Guarded by itself. */
    private final Map<BluetoothGatt, LinkedList<Write>> mQueues = new HashMap<>();
    private volatile BleCallBack mCallBack = new BleCallBack() { };
    private BluetoothAdapter mAdapter;
    private int mConnectTimeout = 10000;
    private int mMaxConnectedNumber = 8;

    private static class Write {
        final BluetoothGattCharacteristic ch;
        final byte[] data;

        Write(BluetoothGattCharacteristic ch, byte[] data) {
            this.ch = ch;
            this.data = data;
        }
    }

    public class LocalBinder extends Binder {
        /** Registers callBack as the receiver of every light's callbacks. */
        public BleService getService(BleCallBack callBack) {
            mCallBack = callBack;
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        synchronized (mGatts) {
            for (BluetoothGatt gatt : mGatts.values()) {
                gatt.close();
            }
            mGatts.clear();
        }
        mConnected.clear();
        super.onDestroy();
    }

    /** A connection not made within ms is given up and reported as a disconnection. */
    public void setConnectTimeout(int ms) {
        mConnectTimeout = ms;
    }

    /** At most n lights connected or connecting at once. */
    public void setMaxConnectedNumber(int n) {
        mMaxConnectedNumber = n;
    }

    /** The app turns decoding off: data always goes out as given. */
    public void setDecode(boolean decode) {
    }

    /** @return 0 when the device has a Bluetooth adapter, else -1 */
    public int initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
        return mAdapter == null ? -1 : 0;
    }

    /** Connects every address and keeps it connected (auto-connect on). */
    public void connect(List<String> macs) {
        for (String mac : macs) {
            setAutoConnect(mac, true);
            connect(mac, false);
        }
    }

    /**
     * Starts a connection; services are discovered once it is up.
     * @return true when started, or when the light is already connected or connecting
     */
    public synchronized boolean connect(final String mac, boolean autoConnect) {
        if (mAdapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return false;
        }
        if (mGatts.containsKey(mac)) {
            return true;
        }
        if (mGatts.size() >= mMaxConnectedNumber) {
            Log.w(TAG, "connect() - " + mac + ": already " + mGatts.size() + " lights");
            return false;
        }
        final BluetoothGatt gatt = mAdapter.getRemoteDevice(mac).connectGatt(this, autoConnect, mGattCallback);
        if (gatt == null) {
            return false;
        }
        mGatts.put(mac, gatt);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mGatts.get(mac) == gatt && !mConnected.contains(mac)) {
                    Log.w(TAG, "connect() - " + mac + ": timed out");
                    gatt.disconnect();
                    dropped(mac, gatt);
                }
            }
        }, mConnectTimeout);
        return true;
    }

    /** While on, a light that drops or times out is connected again. */
    public void setAutoConnect(String mac, boolean enabled) {
        if (enabled) {
            mAutoConnect.add(mac);
        } else {
            mAutoConnect.remove(mac);
        }
    }

    public void disconnect(String mac) {
        BluetoothGatt gatt = mGatts.get(mac);
        if (gatt != null) {
            gatt.disconnect();
            dropped(mac, gatt);
        }
    }

    public BluetoothGatt getBluetoothGatt(String mac) {
        return mGatts.get(mac);
    }

    /** Writes data to ch now; false when gatt or ch is null or the write is refused. */
    public boolean send(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] data, boolean encode) {
        if (gatt == null || ch == null || data == null) {
            return false;
        }
        ch.setValue(data);
        return gatt.writeCharacteristic(ch);
    }

    /**
     * Writes data to ch after the writes queued before it on this gatt: one at a time, the next
     * when the previous write's onCharacteristicWrite comes.
     * @return false when gatt or ch is null or the write is refused
     */
    public boolean queueSend(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] data, boolean encode) {
        if (gatt == null || ch == null || data == null) {
            return false;
        }
        synchronized (mQueues) {
            LinkedList<Write> queue = mQueues.get(gatt);
            if (queue == null) {
                queue = new LinkedList<>();
                mQueues.put(gatt, queue);
            }
            queue.add(new Write(ch, data));
            if (queue.size() > 1) {
                return true;
            }
        }
        return writeQueued(gatt);
    }

    /**
     * Writes the head of gatt's queue. A head that is refused is dropped and the next one tried.
     * No lock is held while writing: the write's callback may run inside writeCharacteristic.
     */
    private boolean writeQueued(BluetoothGatt gatt) {
        while (true) {
            Write head;
            synchronized (mQueues) {
                LinkedList<Write> queue = mQueues.get(gatt);
                head = queue == null ? null : queue.peek();
            }
            if (head == null) {
                return false;
            }
            if (send(gatt, head.ch, head.data, false)) {
                return true;
            }
            Log.e(TAG, "queueSend() - write refused");
            synchronized (mQueues) {
                LinkedList<Write> queue = mQueues.get(gatt);
                if (queue == null || queue.peek() != head) {
                    return false;
                }
                queue.poll();
            }
        }
    }

    /** Removes the queue's head if it is a write to ch; true when one was removed. */
    private boolean removeHead(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        synchronized (mQueues) {
            LinkedList<Write> queue = mQueues.get(gatt);
            if (queue == null || queue.isEmpty() || queue.peek().ch != ch) {
                return false;
            }
            queue.poll();
            return true;
        }
    }

    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> list = new ArrayList<>();
        synchronized (mGatts) {
            for (Map.Entry<String, BluetoothGatt> e : mGatts.entrySet()) {
                if (mConnected.contains(e.getKey())) {
                    list.add(e.getValue().getDevice());
                }
            }
        }
        return list;
    }

    public int getConnectionState(String mac) {
        if (mConnected.contains(mac)) {
            return BluetoothProfile.STATE_CONNECTED;
        }
        return mGatts.containsKey(mac) ? BluetoothProfile.STATE_CONNECTING : BluetoothProfile.STATE_DISCONNECTED;
    }

    /** Switches notifications of ch on or off, here and on the light (its 0x2902 descriptor). */
    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic ch, boolean enable) {
        if (gatt == null || ch == null || !gatt.setCharacteristicNotification(ch, enable)) {
            return false;
        }
        BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD);
        if (cccd == null) {
            return false;
        }
        cccd.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(cccd);
    }

    public boolean requestConnectionPriority(String mac, int priority) {
        BluetoothGatt gatt = mGatts.get(mac);
        return gatt != null && gatt.requestConnectionPriority(priority);
    }

    /**
     * Forgets the light's gatt (only once per gatt), reports the disconnection and, while
     * auto-connect is on, connects again.
     */
    private void dropped(String mac, BluetoothGatt gatt) {
        synchronized (mGatts) {
            if (mGatts.get(mac) != gatt) {
                return;
            }
            mGatts.remove(mac);
        }
        mConnected.remove(mac);
        synchronized (mQueues) {
            mQueues.remove(gatt);
        }
        gatt.close();
        mCallBack.onDisconnected(mac);
        if (mAutoConnect.contains(mac)) {
            connect(mac, false);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String mac = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected.add(mac);
                mCallBack.onConnected(mac);
                gatt.discoverServices();
            } else {
                Log.w(TAG, "onConnectionStateChange() - " + mac + ", status=" + status + ", state=" + newState);
                dropped(mac, gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String mac = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallBack.onServicesDiscovered(mac);
            } else {
                Log.e(TAG, "onServicesDiscovered() - " + mac + ", status=" + status);
            }
        }

        // API 33 and later
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            ch.setValue(value);
            mCallBack.onCharacteristicChanged(gatt.getDevice().getAddress(), ch);
        }

        // before API 33
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            mCallBack.onCharacteristicChanged(gatt.getDevice().getAddress(), ch);
        }

        // API 33 and later
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
            ch.setValue(value);
            mCallBack.onCharacteristicRead(gatt.getDevice().getAddress(), ch, status);
        }

        // before API 33
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            mCallBack.onCharacteristicRead(gatt.getDevice().getAddress(), ch, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            mCallBack.onCharacteristicWrite(gatt.getDevice().getAddress(), ch, status);
            // the queued write in flight is done: the next one goes out
            if (removeHead(gatt, ch)) {
                writeQueued(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mCallBack.onDescriptorWrite(gatt.getDevice().getAddress(), descriptor, status);
        }
    };
}
