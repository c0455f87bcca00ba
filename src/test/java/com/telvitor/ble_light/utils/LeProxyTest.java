/*
 * Checks LeProxy against Robolectric's Bluetooth shadows. Each test binds LeProxy to a freshly
 * created BleService, connects a stored light through Lights, and watches the local broadcasts
 * LeProxy sends when services are found, data arrives or a light disconnects. The handshake is
 * read back from LeProxy's log lines, and data is fed in through the shadow's GATT callback.
 * Dropped connections are driven through the shadow's connection notices.
 */
package com.telvitor.ble_light.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.api.DataUtil;
import com.ble.ble.BleService;
import com.telvitor.ble_light.Lights;
import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.db.ConnectDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The light's side is Robolectric's Bluetooth shadows; each test uses its own light address. */
@RunWith(RobolectricTestRunner.class)
public class LeProxyTest {

    private Application app;
    /**
     * Every broadcast of the three registered actions, in arrival order.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.buildService(BleService.class).create().get();
        // LeProxy is given the service's binder before any light is connected.
        LeProxy.getInstance().setBleService(service.onBind(new Intent(app, BleService.class)));
        IntentFilter filter = new IntentFilter(LeProxy.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(LeProxy.ACTION_GATT_DATA_AVAILABLE);
        filter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** A stored light (type 3, password "000000") offering the light's service, connected. */
    private BluetoothGatt connectLight(String mac) {
        Lights.store(mac, 3, 0);
        return Lights.connect(mac);
    }

    /** The first broadcast of action for mac (earlier tests' timers may still broadcast for theirs). */
    private Intent received(String action, String mac) {
        for (Intent i : received) {
            // Matches both the action and the address extra, so broadcasts for other addresses are
            // passed over.
            if (action.equals(i.getAction()) && mac.equals(i.getStringExtra(LeProxy.EXTRA_DEVICE_MAC))) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void connectedLightGetsHandshakeFramesInOrder() throws InterruptedException {
        String mac = "C0:00:00:00:00:01";
        BluetoothGatt gatt = connectLight(mac);
        assertTrue(LeProxy.getInstance().isConnected(mac));

        // NormalLightTask takes one step every 500 ms on its own timer thread, and broadcasts when done
        for (int i = 0; i < 100 && received(LeProxy.ACTION_GATT_SERVICES_DISCOVERED, mac) == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(received(LeProxy.ACTION_GATT_SERVICES_DISCOVERED, mac));

        List<String> writes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LeProxy")) {
            if (item.msg.startsWith("onDescriptorWrite() - " + mac)
                    || item.msg.startsWith("onCharacteristicWrite() - " + mac)) {
                // Keeps the text after the first ", ", which follows the address, so only the
                // write itself is compared.
                writes.add(item.msg.substring(item.msg.indexOf(", ") + 2));
            }
        }
        List<String> expected = new ArrayList<>();
        // The expected order is notifications enabled on the descriptor, then the verification,
        // password and password-read frames.
        expected.add("status=0, uuid=0x1002/0x2902 ["
                + DataUtil.byteArrayToHex(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) + "]");
        expected.add("0x1003 -> " + DataUtil.byteArrayToHex(BleData.DATA_VERIFICATION));
        expected.add("0x1003 -> " + DataUtil.byteArrayToHex(DataHelper.getPasswordData(0, true)));
        expected.add("0x1003 -> " + DataUtil.byteArrayToHex(BleData.DATA_READ_PW));
        assertEquals(expected, writes);
        // The last bytes the shadow GATT received must be the password-read frame.
        assertArrayEquals(BleData.DATA_READ_PW, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void replyFromLightReachesAppAsDataBroadcast() {
        String mac = "C0:00:00:00:00:02";
        BluetoothGatt gatt = connectLight(mac);
        byte[] reply = {(byte) 0xB8, 0x02, 0x05, 0x04, 0x00, 0x00, 0x00, 0x00};
        // Calls LeProxy's callback directly, as if the light had notified on its characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt,
                gatt.getService(LeProxy.uuid_service).getCharacteristic(Lights.CHAR2), reply);
        // Broadcasts are delivered through the main looper, so it is idled before received is
        // read.
        ShadowLooper.idleMainLooper();

        Intent data = received(LeProxy.ACTION_GATT_DATA_AVAILABLE, mac);
        assertArrayEquals(reply, data.getByteArrayExtra(LeProxy.EXTRA_DATA));
        LeProxy.getInstance().disconnect(mac);
    }

    @Test
    public void storedLightIsConnectedAgainAfterDropButNotAfterDisconnect() {
        String mac = "C0:00:00:00:00:03";
        BluetoothGatt gatt = connectLight(mac);
        ConnectDB db = new ConnectDB(app);
        // The address is listed in ConnectDB before the drop.
        db.insertMac(mac);
        db.close();

        // Simulates a drop from the light's side. LeProxy broadcasts the disconnection and marks
        // the light disconnected, yet already holds a new GATT for the address.
        shadowOf(gatt).notifyDisconnection(mac);
        ShadowLooper.idleMainLooper();
        assertNotNull(received(LeProxy.ACTION_GATT_DISCONNECTED, mac));
        assertFalse(LeProxy.getInstance().isConnected(mac));
        BluetoothGatt again = LeProxy.getInstance().getBluetoothGatt(mac);
        assertNotSame(gatt, again);
        // The new GATT connecting brings the light back.
        shadowOf(again).notifyConnection(mac);
        assertTrue(LeProxy.getInstance().isConnected(mac));

        // An explicit disconnect leaves no GATT behind for the address.
        LeProxy.getInstance().disconnect(mac);
        assertFalse(LeProxy.getInstance().isConnected(mac));
        assertNull(LeProxy.getInstance().getBluetoothGatt(mac));
    }
}
