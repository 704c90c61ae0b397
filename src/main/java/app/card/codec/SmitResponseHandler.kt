/*
 * Turns a JSON result string into listener calls: dispatch parses it once to read its tag, then
 * parses it again into the bean type for that tag and hands it to callback. Set callback before
 * dispatching, since results arriving while it is null are parsed and dropped.
 */
package app.card.codec

import app.card.api.CardEventListener
import com.google.gson.Gson
import com.solrelia.common.debug
import com.solrelia.mixing.bean.ConnectBean
import com.solrelia.mixing.bean.DeviceInfoBean
import com.solrelia.mixing.bean.ReadDataBean
import com.solrelia.mixing.bean.SmitResultBean
import com.solrelia.mixing.bean.WriteDataBean
import kotlin.LazyThreadSafetyMode

class SmitResponseHandler {
    companion object {
        /**
         * NONE mode takes no lock, so first access from two threads at once can create two
         * instances.
         */
        val instance: SmitResponseHandler by lazy(mode = LazyThreadSafetyMode.NONE) {
            SmitResponseHandler()
        }
    }

    /**
     * 监听器
     */
    var callback: CardEventListener? = null

    /**
     * 事件分发
     * @param resultJson 需要分发的事件结果json字符串
     */
    fun dispatch(resultJson: String) {
        val gson = Gson()
        // 将 json字符串 转换为对象
        val smitResultBean = gson.fromJson(resultJson, SmitResultBean::class.java)
        // Logs the re-serialized bean, so only fields SmitResultBean declares appear.
        debug("smitResultBean: ${gson.toJson(smitResultBean)}")
        // Unlisted tags are ignored; four tags reuse DeviceInfoBean, and ReadCardEx also passes
        // the raw JSON.
        when (smitResultBean.tag) {
            // 获取设备信息
            "GetDeviceInfo" -> callback?.onDeviceInfo(gson.fromJson(resultJson, DeviceInfoBean::class.java))
            // 外部认证
            "ExternalAuth" -> callback?.onExternalAuth(gson.fromJson(resultJson, DeviceInfoBean::class.java))
            // 获取随机数
            "GetRand" -> callback?.onRandom(gson.fromJson(resultJson, DeviceInfoBean::class.java))
            // 获取密钥
            "GetTSK" -> callback?.onTsk(gson.fromJson(resultJson, DeviceInfoBean::class.java))
            // 设备认证
            "DeviceAuth" -> callback?.onDeviceAuth(gson.fromJson(resultJson, DeviceInfoBean::class.java))
            // 连接
            "Connect" -> callback?.onConnected(gson.fromJson(resultJson, ConnectBean::class.java))
            // 读卡
            "ReadCardEx" -> callback?.onDataRead(gson.fromJson(resultJson, ReadDataBean::class.java), resultJson)
            // 写卡
            "WriteCardEx" -> callback?.onDataWritten(gson.fromJson(resultJson, WriteDataBean::class.java))
        }
    }
}
