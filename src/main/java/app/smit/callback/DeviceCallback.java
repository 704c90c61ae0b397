package app.smit.callback;

import android.bluetooth.BluetoothDevice;

/**
 * 设备回调接口
 */
public interface DeviceCallback {

    /**
     * 发现蓝牙设备回调
     *
     * @param deviceName 设备名称
     * @param device     蓝牙设备对象
     */
    void onDeviceFound(String deviceName, BluetoothDevice device);

    /**
     * 扫描结束回调
     */
    void onScanFinished();
}
