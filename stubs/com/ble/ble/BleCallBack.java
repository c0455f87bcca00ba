/*
 * Stand-in for com.ble.ble.BleCallBack of the BLE module maker's SDK (served by no registry),
 * written from the app's calls: the callbacks utils/LeProxy overrides, empty by default.
 * BleService calls them with the light's address, on whatever thread Bluetooth reports on.
 */
package com.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public abstract class BleCallBack {

    public void onConnected(String address) { }

    public void onDisconnected(String address) { }

    public void onServicesDiscovered(String address) { }

    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) { }

    public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, int status) { }

    public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) { }

    public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) { }
}
