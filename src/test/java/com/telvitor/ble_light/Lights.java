package com.telvitor.ble_light;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.ble.BleService;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.utils.LeProxy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test support: the phone (BLE present and on, BleService bound as Android binds it) and the lights,
 * played by Robolectric's Bluetooth shadows. The frames a light got are read back from LeProxy's own
 * write log.
 */
public final class Lights {
    public static final UUID CHAR2 = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Lights() {
    }

    /**
     * Registers the service's own binder for MainActivity's bindService, as Android would hand it.
     * As in a new process, the LocalBroadcastManager is this test's, not one an earlier test in this
     * JVM made with its own Application (receivers write with the Context it holds). It is made here,
     * so that a timer left running by an earlier test can't make it first. FileProvider's roots are
     * read afresh too, from this test's folders.
     */
    public static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", ReflectionHelpers.callConstructor(
                LocalBroadcastManager.class, ReflectionHelpers.ClassParameter.from(Context.class, app)));
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleService service = Robolectric.buildService(BleService.class).create().get();
        Intent intent = new Intent(app, BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BleService.class), service.onBind(intent));
    }

    /** The main screen, started as the splash starts it, with the service bound. */
    public static ActivityController<MainActivity> main() {
        phone();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** Opens the drawer's entry with this label. */
    public static void open(MainActivity main, int label) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            TextView item = drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.items_tv);
            if (item.getText().toString().equals(main.getString(label))) {
                shadowOf(drawer).performItemClick(i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Stores and connects the light, starts the app and opens the drawer's entry with this label. */
    public static MainActivity page(String mac, int type, int label) {
        store(mac, type, 0);
        MainActivity main = main().get();
        connect(mac);
        assertTrue(waitFor(() -> LeProxy.getInstance().isConnected(mac)));
        open(main, label);
        return main;
    }

    public static void store(String mac, int type, int sideLights) {
        LightDB db = new LightDB(RuntimeEnvironment.getApplication());
        db.insertLight(mac, "Ble_Light", true, type, sideLights);
        db.close();
    }

    /**
     * Connects a light through LeProxy: it offers the light's service (1001 and 1003 written, 1002
     * notifying) and comes up; the app's handshake then runs on its timers.
     */
    public static BluetoothGatt connect(String mac) {
        assertTrue(LeProxy.getInstance().connect(mac));
        return comeUp(mac);
    }

    /** The light the app is connecting to offers its service and comes up. */
    public static BluetoothGatt comeUp(String mac) {
        BluetoothGatt gatt = LeProxy.getInstance().getBluetoothGatt(mac);
        BluetoothGattService service = new BluetoothGattService(LeProxy.uuid_service,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        service.addCharacteristic(new BluetoothGattCharacteristic(LeProxy.uuid_char1, write,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(CHAR2,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(LeProxy.uuid_char3, write,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt sg = shadowOf(gatt);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(notify);
        sg.notifyConnection(mac);
        return gatt;
    }

    /** The light sends data on 1002, as a notification. */
    public static void reply(String mac, byte... data) {
        BluetoothGatt gatt = LeProxy.getInstance().getBluetoothGatt(mac);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt,
                gatt.getService(LeProxy.uuid_service).getCharacteristic(CHAR2), data);
        ShadowLooper.idleMainLooper();
    }

    /** Every frame written to mac in order, as "0x1003 -> B8 02 00" (hex as DataUtil prints it). */
    public static List<String> writes(String mac) {
        List<String> writes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LeProxy")) {
            if (item.msg.startsWith("onCharacteristicWrite() - " + mac + ", ")) {
                writes.add(item.msg.substring(item.msg.indexOf(", ") + 2));
            }
        }
        return writes;
    }

    /** Waits (10 s at most) for the app's timer threads, running the main looper meanwhile. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }
}
