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
     * 设备认证回调
     */
    fun onDeviceAuth(info: DeviceInfoBean)

    /**
     * 读取数据回调
     */
    fun onDataRead(data: ReadDataBean, content: String)

    /**
     * 写入回调
     */
    fun onDataWritten(bean: WriteDataBean)

    /**
     * 获取密钥回调
     */
    fun onTsk(info: DeviceInfoBean)

    /**
     * 外部认证回调
     */
    fun onExternalAuth(info: DeviceInfoBean)

    /**
     * 设备信息回调
     */
    fun onDeviceInfo(info: DeviceInfoBean)

    /**
     * 获取随机数回调
     */
    fun onRandom(info: DeviceInfoBean)
}
