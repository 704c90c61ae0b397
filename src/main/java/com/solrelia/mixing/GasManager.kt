/*
 * Drives a Bluetooth gas card reader through scan, connect, read and write, and reports every
 * outcome to a SmitAksCallback tagged with a ProcessState. A read starts in readCard: it validates
 * the entity and asks the remote card API for access, and on success startGasRead reads the card
 * and stores both the parsed GasRead and the decoded readData. writeCard then needs that readData
 * plus the same entity, fetches write content from CardWriter, and hands the parsed parameters to
 * writeGas. So setEntity must come before readCard, and a successful read must come before
 * writeCard. After stop the client is gone, so calls that go through smitClient do nothing.
 */
package com.solrelia.mixing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import app.encrypt.NativeEncryptor
import app.card.service.core.CardDecoder
import app.card.codec.CardServiceProvider
import app.card.codec.CardWriter
import app.soldario.CardReaderManager
import app.smit.callback.DataCallback
import app.smit.callback.DeviceCallback
import app.smit.callback.DisconnectCallback
import app.smit.callback.StatusCallback
import com.eslink.smitlibrary.entity.ReadWriteParams
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.solrelia.common.debug
import com.solrelia.common.response
import com.solrelia.mixing.base.BaseManager
import com.solrelia.mixing.bean.Entity
import com.solrelia.mixing.bean.EntityError
import com.solrelia.mixing.bean.GasRead
import com.solrelia.mixing.bean.GasReadParam
import com.solrelia.mixing.bean.GasWriteParam
import com.solrelia.mixing.bean.ProcessState
import com.solrelia.mixing.interfaces.ResultCallback
import com.solrelia.mixing.interfaces.SmitAksCallback

/**
 * Summary: 气管理类
 *
 */
class GasManager(
    private val context: Context,
    private var callback: SmitAksCallback,
    private val name: String,
) : BaseManager() {
    // 气体读取的结果
    private var gasRead: GasRead? = null

    // 数据
    private var entity: Entity? = null

    // 设备列表
    private val devices: ArrayList<BluetoothDevice> = ArrayList()

    // Gson 对象
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    // 读取出来的字符串
    var readData: String = ""
        /**
         * Only startGasRead assigns this, after a successful decode, and writeCard refuses to run
         * while it is empty.
         */
        private set
    /**
     * Nulled by stop and never recreated, so an instance cannot be used again after stop.
     */
    private var smitClient: CardReaderManager? = null

    init {
        // The client is obtained and linked as soon as the manager is constructed, before any scan
        // or connect.
        smitClient = CardReaderManager.getInstance(context, name)

        smitClient?.createLink()
    }

    /**
     * 连接 气表设备
     * @param device 气表设备
     */
    override fun connect(device: BluetoothDevice) {
        // The timeout is 20 * 1000 = 20000 ms; a null failure message is reported as "".
        smitClient?.connectDevice(20 * 1000L, device, object : StatusCallback {
            override fun onStatusChanged(success: Boolean, msg: String?) {
                if (success) {
                    callback.onDeviceConnected(device)
                } else {
                    callback.onFailed(ProcessState.CONNECT, msg ?: "")
                }
            }
        })
    }

    /**
     * 断开连接 气表设备
     */
    override fun disConnect() {
        smitClient?.disconnectDevice(20 * 1000L, object : DisconnectCallback {
            // The disconnect result is only logged and never reaches the callback.
            override fun onResultReceived(success: Boolean, msg: String?) {
                this@GasManager.debug("success: $success, msg: $msg")
            }
        })
    }

    /**
     * 获取蓝牙状态
     * @return boolean 蓝牙状态
     */
    override fun getBluetoothStatus(): Boolean {
        // 设备不支持蓝牙时为空
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        // A device without Bluetooth has no adapter and reports false.
        return bluetoothAdapter?.isEnabled ?: false
    }

    /**
     * 获取卡号
     * @return String 卡号
     */
    override fun getCardNo(): String {
        // Stays "" until a card read parses, and keeps the last parsed card after later failures,
        // because stop does not clear gasRead.
        return gasRead?.cardNo ?: ""
    }

    /**
     * 设置数据
     * @param entity 数据
     */
    fun setEntity(entity: Entity?) {
        this.entity = entity
    }

    /**
     * 下发购气工单
     * 开始读卡
     */
    override fun readCard() {
        // A local copy lets the null check smart-cast and keeps the value steady while the request
        // is built.
        val data = entity
        // 检查数据
        if (data == null) {
            callback.onFailed(ProcessState.READ, "entity 为空, 请赋值.")
            return
        }
        // 检查实体
        val checkRead = data.checkRead()
        // The !! calls below throw if itemCode, phoneNumber, token or cusNo is null, so this check
        // must pass first.
        if (checkRead != EntityError.NONE) {
            callback.onFailed(ProcessState.READ, data.getErrorMsg(context, checkRead))
            return
        }
        // 获取时间戳
        val time = (System.currentTimeMillis() / 1000).toString()
        // 签名
        val sign = NativeEncryptor.encrypt("${data.itemCode}|6|${data.phoneNumber}|$time|YOUR_SIGN_SECRET")
        // 下发工单
        val deferred = CardServiceProvider.createCardApi()
            .grantAccess(
                "6",
                data.itemCode!!,
                data.phoneNumber!!,
                sign,
                time,
                data.token!!,
                data.cusNo!!,
                "vG_1.2.6"
            )
        // A successful response moves straight on to the card read; a rejected one reports retMsg,
        // and an exception with no message reports a fixed fallback text.
        response({ deferred }, { bean ->
            // 请求成功，开启下一步
            if (bean.isSuccess()) {
                // 开启读取
                startGasRead()
            } else {
                callback.onFailed(ProcessState.READ, bean.retMsg)
            }
        }, { throwable ->
            callback.onFailed(ProcessState.READ, throwable.message ?: "未知异常")
        })
    }

    /**
     * 扫描设备
     */
    override fun scan() {
        // 清空列表
        devices.clear()

        // Scans for 10 * 1000 = 10000 ms; each device is reported when found, not only at the end.
        smitClient?.startScan(10 * 1000L, object : DeviceCallback {
            override fun onDeviceFound(info: String?, device: BluetoothDevice?) {
                device?.let {
                    // Devices with a null or empty name are dropped, so they appear neither in
                    // onFoundDevice nor in the finished list.
                    if (!it.name.isNullOrEmpty()) {
                        devices.add(it)
                        callback.onFoundDevice(it)
                    }
                }
            }

            // The live list is passed, and it is cleared by the next scan() or by stop().
            override fun onScanFinished() {
                this@GasManager.debug("onScanFinished: " + devices.size)
                callback.onScanFinished(devices)
            }
        })
    }

    /**
     * 释放资源
     */
    override fun stop() {
        // 释放客户端
        smitClient?.release()
        // Any read or write callback that arrives after this point cannot reach the reader again.
        smitClient = null

        // 清空列表
        devices.clear()

        // 置空
        entity = null
    }

    /**
     * 写卡
     */
    override fun writeCard() {
        // 检测数据是否有效
        if (readData.isEmpty()) {
            // Rejects a write until startGasRead has stored decoded card data.
            callback.onFailed(ProcessState.WRITE, context.getString(R.string.param_read_data_empty))
            return
        }

        val data = entity
        // 没有实体
        if (data == null) {
            callback.onFailed(ProcessState.WRITE, context.getString(R.string.param_entity_empty))
            return
        }
        // 检查实体
        data.let {
            // Gates the !! on houseNo, itemCode, userId, cusNo, token, orderNo and catoNo below,
            // each of which throws if null.
            val checkGasWrite = it.checkGasWrite()
            // 数据不正确，回调提示
            if (checkGasWrite != EntityError.NONE) {
                callback.onFailed(ProcessState.WRITE, it.getErrorMsg(context, checkGasWrite))
                return
            }

            val writeMsg = CardWriter.getInstance()
            writeMsg.sendCardContent(
                it.houseNo!!,
                it.itemCode!!,
                it.userId!!,
                readData,
                it.cusNo!!,
                it.token!!,
                it.orderNo!!,
                it.catoNo!!,
                object : ResultCallback {
                    // The JSON becomes a GasWriteParam and then ReadWriteParams. The ids come from
                    // the entity captured when writeCard ran, not from whatever setEntity holds
                    // later.
                    override fun onSucceed(json: String) {
                        // 提取对象
                        val writeParams = gson.fromJson(json, GasWriteParam::class.java)
                            .toReadWriteParams()
                        // 执行写卡
                        writeGas(
                            it.itemCode!!,
                            it.userId!!,
                            it.cusNo!!,
                            it.token!!,
                            it.orderNo!!,
                            writeParams
                        )
                    }

                    override fun onFailed(msg: String) {
                        callback.onFailed(ProcessState.WRITE, msg)
                    }
                })
        }
    }

    /**
     * 读卡
     */
    private fun startGasRead() {
        // 执行读卡
        smitClient?.readCard(GasReadParam().toReadWriteParams(), object : DataCallback {
            // Only a successful, non-empty result is parsed. If parsing yields null, the trailing
            // elvis reports a parse failure; an uninserted card reports the have_gas string.
            // Otherwise the data is decoded and onSuccess(READ) fires.
            override fun onDataResult(success: Boolean, msg: String?, data: String?) {
                debug("$msg：$data")
                // A failed or empty read is reported, with "" when the library gives no msg.
                if (!success || data.isNullOrEmpty()) {
                    callback.onFailed(ProcessState.READ, msg ?: "")
                    return
                }

                // 提取数据
                gasRead = gson.fromJson(data, GasRead::class.java)
                // 关联对象不为空
                gasRead?.let {
                    // 检查是否插卡
                    if (!it.isInsert()) {
                        callback.onFailed(ProcessState.READ, context.getString(R.string.have_gas))
                    } else {
                        // 解析读取数据
                        readData = try {
                            // A decode failure is a READ failure, and readData keeps its old value.
                            CardDecoder.decode(data)
                        } catch (e: Exception) {
                            // Returns from onDataResult, so onSuccess(READ) is skipped.
                            callback.onFailed(ProcessState.READ, context.getString(R.string.data_parse_failed))
                            return
                        }
                        // 回调成功
                        callback.onSuccess(ProcessState.READ)
                    }
                } ?: callback.onFailed(ProcessState.READ, context.getString(R.string.data_parse_failed))
            }

            // Only logged. Results are handled in onDataResult.
            override fun onStepResult(success: Boolean, msg: String?, step: String?) {
                // Step messages are logged for tracing only.
                debug("$success$msg：$step")
            }
        })
    }

    /**
     * 写入气量
     */
    fun writeGas(
        itemCode: String,
        userId: String,
        cusNo: String,
        token: String,
        orderSeqNo: String,
        writeParams: ReadWriteParams
    ) {
        // 执行写卡
        smitClient?.writeCard(writeParams, object : DataCallback {
            override fun onDataResult(success: Boolean, msg: String?, data: String?) {
                debug("$success$msg：$data")
                // A record is saved only on success, before the result is reported. It is a fresh
                // Entity holding just the ids and the flag, so fields such as houseNo are not
                // kept.
                if (success) {
                    // 保存记录
                    Entity().let {
                        it.itemCode = itemCode
                        it.userId = userId
                        it.cusNo = cusNo
                        it.token = token
                        it.orderNo = orderSeqNo
                        it.success = success
                        saveEntity(context, it)
                    }
                }
                // Runs on both outcomes; a null message becomes "".
                notifyWriteResult(success, msg ?: "")
            }

            // Only logged. The outcome is taken from onDataResult.
            override fun onStepResult(success: Boolean, msg: String?, step: String?) {
                debug("$success$msg：$step")
            }
        })
    }

    /**
     * 通知写卡结果
     * @param success 是否写卡成功
     * @param msg 消息
     */
    private fun notifyWriteResult(success: Boolean, msg: String) {
        // Maps the write outcome to onSuccess or onFailed with ProcessState.WRITE.
        if (success) {
            callback.onSuccess(ProcessState.WRITE)
        } else {
            callback.onFailed(ProcessState.WRITE, msg)
        }
    }
}
