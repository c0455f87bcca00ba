/*
 * Stand-in for com.ble.ble.util.GattUtil of the BLE module maker's SDK (served by no registry),
 * written from the app's calls in utils/LeProxy.
 */
package com.ble.ble.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class GattUtil {

    /**
     * The characteristic charUuid of the service serviceUuid, or null when the gatt, the service
     * or the characteristic is missing.
     */
    public static BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID charUuid) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(charUuid);
    }
}
