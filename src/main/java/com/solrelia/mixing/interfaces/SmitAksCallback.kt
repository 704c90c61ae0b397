package com.solrelia.mixing.interfaces

import android.bluetooth.BluetoothDevice

import com.solrelia.mixing.bean.ProcessState

/**
 * 代表处理中的结果
 * **/
interface SmitAksCallback {
    /**
     * 成功
     *
     * @param task 任务
     */
    fun onSuccess(task: ProcessState)

    /**
     * 失败
     *
     * @param task 任务
     */
    fun onFailed(task: ProcessState, msg: String)


    /**
     * 发现设备
     * @param device
     */
    fun onFoundDevice(device: BluetoothDevice)

    /**
     * 设备连接
     *
     * @param device
     */
    fun onDeviceConnected(device: BluetoothDevice)

    /**
     * 设备中断连接
     */
    fun onDisDeviceConnected(device: BluetoothDevice)

    /**
     * 扫描完成
     *
     * @param devices
     */
    fun onScanFinished(devices: List<BluetoothDevice>)
}
