package app.card.api

import com.solrelia.mixing.bean.ConnectBean
import com.solrelia.mixing.bean.DeviceInfoBean
import com.solrelia.mixing.bean.ReadDataBean
import com.solrelia.mixing.bean.WriteDataBean

/**
 * 事件接口
 */
interface CardEventListener {
    /**
     * 连接回调
     */
    fun onConnected(bean: ConnectBean)

    /**
     * 设备信息回调
     */
    fun onDeviceInfo(info: DeviceInfoBean)

    /**
     * 读取数据回调
     */
    fun onDataRead(data: ReadDataBean, content: String)

    /**
     * 写入回调
     */
    fun onDataWritten(bean: WriteDataBean)

    /**
     * 设备初始化回调
     */
    fun onDeviceInit(info: DeviceInfoBean)

    /**
     * 设备错误回调
     */
    fun onDeviceError(info: DeviceInfoBean)

    /**
     * 设备状态回调
     */
    fun onDeviceStatus(info: DeviceInfoBean)

    /**
     * 设备关闭回调
     */
    fun onDeviceClosed(info: DeviceInfoBean)
}
