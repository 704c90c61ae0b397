/*
 * Abstract holder for one Bluetooth LE session's state: adapter, manager, context, GATT handle,
 * scanned devices, discovered services and characteristics, and the characteristics for writing
 * and notifications. All of it is in public fields that helper classes read directly.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.List;

public abstract class BleBase {
    public BluetoothAdapter adapter;
    public Context context;
    public BluetoothDevice device;
    public List<BluetoothDevice> devices;

    public BluetoothGatt gatt;

    public BluetoothManager manager;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public List<BluetoothGattService> services;
    public List<BluetoothGattCharacteristic> characteristics;
    public BluetoothGattCharacteristic writeCharacteristic;

    public BleBase() {
        // The device list stays null until a list is assigned, so code that adds scan results
        // needs one set first.
        this.devices = null;
    }
}
