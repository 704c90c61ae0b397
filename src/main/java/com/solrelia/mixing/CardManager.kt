/*
 * Drives a Bluetooth card reader through device authentication, card reading and card writing, and
 * reports each stage to the SDK callback by ProcessState. Commands go out through the
 * CardReaderController. Raw results come back through readerListener.onResult, which hands them to
 * SmitResponseHandler, whose callback init sets to sdkCallback. readCard fills readData and
 * readResponse through onDataRead and readCardInfo, and writeCard refuses to run until both are
 * set. The entity must be assigned before reading or writing. stop nulls the reader, which turns
 * later reader calls on this instance into no-ops.
 */
package com.solrelia.mixing

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import app.card.api.CardEventListener
import app.card.codec.CardProcessor
import app.card.codec.CardServiceProvider
import app.card.codec.CardWriter
import app.card.codec.SmitResponseHandler
import app.encrypt.NativeEncryptor
import card.reader.CardReaderController
import com.solrelia.common.debug
import com.solrelia.common.response
import com.solrelia.mixing.base.BaseManager
import com.solrelia.mixing.bean.CardResponseBean
import com.solrelia.mixing.bean.CardType
import com.solrelia.mixing.bean.ConnectBean
import com.solrelia.mixing.bean.DeviceInfoBean
import com.solrelia.mixing.bean.Entity
import com.solrelia.mixing.bean.EntityError
import com.solrelia.mixing.bean.ProcessState
import com.solrelia.mixing.bean.ReadCardParam
import com.solrelia.mixing.bean.ReadDataBean
import com.solrelia.mixing.bean.WriteDataBean
import com.solrelia.mixing.interfaces.ResultCallback
import com.solrelia.mixing.interfaces.SmitAksCallback
import org.json.JSONException

/**
 * @function 卡类处理
 * @param context 上下文
 * @param callback SDK回调接口
 */
internal class CardManager(private val context: Context,
                           private val callback: SmitAksCallback) : BaseManager() {
    // 数据实体
    var entity: Entity? = null
    // 发现的设备
    private val devices = ArrayList<BluetoothDevice>()
    // 读取的数据
    private var readData: ReadDataBean? = null
    // 读取的响应
    private var readResponse: String? = null
    // 读取的卡片信息
    private var cardInfo: String? = null

    // SDK回调接口
    private val sdkCallback = object : CardEventListener {
        // Only a failed connection is reported here; a status of "00" means success, and that is
        // announced by readerListener.onDeviceConnected instead.
        override fun onConnected(connect: ConnectBean) {
            // 连接失败
            if ("00" != connect.status) {
                callback.onFailed(ProcessState.CONNECT, connect.msg)
            }
        }

        // Last step of the handshake chain onDeviceInfo → getRand → externalAuth → deviceAuth →
        // sendTskAuth. ProcessState.DEVICE succeeds only if the returned tsk is non-empty.
        override fun onTsk(deviceInfo: DeviceInfoBean) {
            if ("00" == deviceInfo.status) {
                if (TextUtils.isEmpty(deviceInfo.tsk)) {
                    val msg = String.format(
                        "%s,%s",
                        context.resources?.getString(R.string.get_tsk_fail),
                        context.resources?.getString(R.string.retry)
                    )
                    callback.onFailed(ProcessState.DEVICE, msg)
                } else {
                    callback.onSuccess(ProcessState.DEVICE)
                }
            } else {
                callback.onFailed(ProcessState.DEVICE, deviceInfo.msg)
            }
        }

        // On success this moves the handshake forward to deviceAuth, whose answer arrives in
        // onDeviceAuth.
        override fun onExternalAuth(deviceInfo: DeviceInfoBean) {
            if ("00" == deviceInfo.status) {
                reader?.deviceAuth()
            } else {
                val msg = String.format(
                    "%s,%s",
                    context.resources?.getString(R.string.external_auth_fail),
                    context.resources?.getString(R.string.retry)
                )
                callback.onFailed(ProcessState.DEVICE, msg)
            }
        }

        // First link of the handshake started by getDeviceInfo. An empty serial number counts as
        // failure even when the status is "00".
        override fun onDeviceInfo(deviceInfo: DeviceInfoBean) {
            if ("00" == deviceInfo.status) {
                if (deviceInfo.deviceSn.isEmpty()) {
                    val msg = String.format(
                        "%s,%s",
                        context.resources?.getString(R.string.device_info_fail),
                        context.getString(R.string.retry)
                    )
                    callback.onFailed(ProcessState.DEVICE, msg)
                } else {
                    reader?.getRand()
                }
            } else {
                callback.onFailed(ProcessState.DEVICE, deviceInfo.msg)
            }
        }

        // An empty random value stops the chain. Otherwise externalAuth runs and its answer comes
        // back in onExternalAuth.
        override fun onRandom(deviceInfo: DeviceInfoBean) {
            if ("00" == deviceInfo.status) {
                if (deviceInfo.random.isEmpty()) {
                    val msg = String.format(
                        "%s,%s",
                        context.resources?.getString(R.string.random_fail),
                        context.resources?.getString(R.string.retry)
                    )
                    callback.onFailed(ProcessState.DEVICE, msg)
                } else {
                    reader?.externalAuth()
                }
            } else {
                callback.onFailed(ProcessState.DEVICE, deviceInfo.msg)
            }
        }

        // On success this sends the tsk request, whose answer completes the chain in onTsk.
        override fun onDeviceAuth(deviceInfo: DeviceInfoBean) {
            if ("00" == deviceInfo.status) {
                reader?.sendTskAuth()
            } else {
                val msg = String.format(
                    "%s,%s",
                    context.resources?.getString(R.string.device_auth_fail),
                    context.resources?.getString(R.string.retry)
                )
                callback.onFailed(ProcessState.DEVICE, msg)
            }
        }

        // An empty status counts as success here, unlike the other handlers. For example, status
        // "" with non-empty data goes on to readCardInfo.
        override fun onDataRead(data: ReadDataBean, response: String) {
            if (data.status.isNotEmpty() && "00" != data.status) {
                callback.onFailed(ProcessState.READ, data.msg)
            } else {
                if (data.data.isEmpty()) {
                    val msg = String.format(
                        "%s,%s",
                        context.resources?.getString(R.string.read_info_empty),
                        context.resources?.getString(R.string.retry)
                    )
                    callback.onFailed(ProcessState.READ, msg)
                } else {
                    // Both values must be stored before readCardInfo, which dereferences them with
                    // !!, and writeCard later requires both.
                    readData = data
                    readResponse = response
                    readCardInfo()
                }
            }
        }

        // The entity is marked successful and persisted before WRITE success is reported, so the
        // saved copy already carries success = true.
        override fun onDataWritten(response: WriteDataBean) {
            if ("00" == response.status) {
                entity?.success = true
                entity?.let {
                    saveEntity(context, it)
                }
                callback.onSuccess(ProcessState.WRITE)
            } else {
                callback.onFailed(ProcessState.WRITE, response.msg)
            }
        }
    }

    // 读卡器监听器
    private val readerListener = object : CardReaderController.CardCallback {
        // Devices whose name is null or empty are not reported, as with scan results.
        override fun onDeviceDisconnect(device: BluetoothDevice?) {
            debug(this@CardManager, "onDeviceDisconnect")
            device?.let {
                // 判断名字不为空
                if (!it.name.isNullOrEmpty()) {
                    // 回调
                    callback.onDisDeviceConnected(it)
                }
            }
        }

        /**
         * 连接成功
         * @param device 蓝牙设备
         */
        override fun onDeviceConnected(device: BluetoothDevice?) {
            debug(this@CardManager, "onDeviceConnected: ${device?.name}")
            // 回调
            device?.let { callback.onDeviceConnected(it) }
        }

        /**
         * 扫描完成
         * @param bluetoothDevices 扫描到的设备
         */
        override fun onScanFinished(bluetoothDevices: MutableList<BluetoothDevice>?) {
            debug(this@CardManager, "onScanFinished: ${bluetoothDevices?.size}")
            // This reports the manager's own deduplicated, named-only list built in
            // onDeviceListUpdate, not the list the controller passes in.
            callback.onScanFinished(devices)
        }

        /**
         * 扫描到设备更新
         * @param devices 已扫描到的设备
         * @param device 当前发现的设备
         */
        override fun onDeviceListUpdate(devices: MutableList<BluetoothDevice>?, device: BluetoothDevice?) {
            // 发现设备
            device?.let {
                // 判断名字不为空且未加入列表
                if (!it.name.isNullOrEmpty() && !this@CardManager.devices.contains(it)) {
                    // 加入到设备列表
                    this@CardManager.devices.add(it)
                    // 回调
                    callback.onFoundDevice(it)
                }
            }
        }

        // Every non-empty reader response goes to SmitResponseHandler, which calls back into
        // sdkCallback.
        override fun onResult(s: String?) {
            debug(this@CardManager, "onResponse: $s")
            if (s.isNullOrEmpty()) {
                // The fallback text is used only for null. An empty string is passed on as "".
                callback.onFailed(ProcessState.UNKNOWN, s?:"读卡数据为空")
            } else {
                SmitResponseHandler.instance.dispatch(s)
            }
        }

        override fun onError(code: Int, s: String?) {
            debug(this@CardManager, "onError: $code, $s")
            callback.onFailed(ProcessState.UNKNOWN, s?:"未知异常")
        }
    }

    // 读卡器控制器
    private var reader: CardReaderController? = CardReaderController(context, readerListener)

    // 初始化
    init {
        // This makes sdkCallback the handler's single callback. Creating another manager would
        // replace it.
        SmitResponseHandler.instance.callback = sdkCallback
    }

    /**
     * 连接蓝牙设备
     * @param device 蓝牙设备
     */
    override fun connect(device: BluetoothDevice) {
        reader?.connect(device.address)
    }

    /**
     * 断开连接
     */
    override fun disConnect() {
        // Only resets the controller; reader stays non-null, unlike stop.
        reader?.reset()
    }

    /**
     * @return 获取蓝牙状态
     */
    override fun getBluetoothStatus(): Boolean {
        return reader?.isBluetoothEnabled() ?: false
    }

    /**
     * @return 获取卡号
     */
    override fun getCardNo(): String {
        // Empty until a successful onDataRead stores readData.
        return readData?.userId ?: ""
    }

    /**
     * 获取设备信息
     */
    fun getDeviceInfo() {
        reader?.getDeviceInfo()
    }

    /**
     * 读卡
     */
    override fun readCard() {
        // Both the null check and checkRead must pass before any network request is made.
        entity ?: let {
            callback.onFailed(ProcessState.READ, "entity 为空, 请赋值.")
            return
        }
        // 判断数据是否合法
        entity?.checkRead()?.let {
            // 不为空
            if (it != EntityError.NONE) {
                callback.onFailed(ProcessState.READ, entity?.getErrorMsg(context, it) ?: "")
                return
            }
        }

        // 时间
        val time = (System.currentTimeMillis() / 1000).toString()
        // The time is whole seconds since the epoch, e.g. 1700000123456 ms gives "1700000123".
        // With itemCode "A" and phoneNumber "B", the text becomes "A|6|B|1700000123|" followed by
        // the key literal, and it is then encrypted and sent with the same time.
        val signText = entity!!.itemCode + "|6|" + entity!!.phoneNumber + "|" + time + "|" + "YOUR_SIGN_KEY"
        // 加密字符串
        val authInfo = NativeEncryptor.encrypt(signText)
        debug(this@CardManager, authInfo)

        // 请求结果
        val responses = CardServiceProvider.createCardApi().grantAccess("6", entity!!.itemCode!!, entity!!.phoneNumber!!, authInfo, time, entity!!.token!!, entity!!.cusNo!!, "vG_1.2.6")

        // 发起请求时的实体
        val requestEntity = entity!!
        // 回调
        response({ responses }, { bean: CardResponseBean ->
            if (bean.retCode == 1) {
                val gson = Gson()

                // requestEntity was captured before the asynchronous call, so the item code
                // belongs to the entity that made the request even if entity changes or stop nulls
                // it meanwhile.
                val param = gson.toJson(ReadCardParam(requestEntity.itemCode!!))
                // Only a retCode of 1 starts the physical read. The result arrives later through
                // onResult and then onDataRead.
                reader?.readCard(param)
            } else {
                callback.onFailed(ProcessState.READ, bean.retMsg)
            }
        }, { callback.onFailed(ProcessState.READ, it.message?:"未知异常") })
    }

    /**
     * 扫描设备
     */
    override fun scan() {
        // Clearing the list lets devices found in an earlier scan be reported again. resetAuth is
        // the only call this method makes to the reader.
        devices.clear()
        reader?.resetAuth()
    }

    /**
     * 停止
     */
    override fun stop() {
        // Because reader is assigned only at construction, every later reader?. call on this
        // instance does nothing after stop.
        reader?.release()
        reader = null
        devices.clear()
        readData = null
        readResponse = null
        entity = null
    }

    /**
     * 写卡
     */
    override fun writeCard() {
        // Both fields are set only by onDataRead, so a write requires a successful read first.
        if (readResponse.isNullOrEmpty() || readData == null) {
            callback.onFailed(ProcessState.WRITE, "写卡失败, 请先读卡")
            return
        }
        // Each entity field listed below is force-unwrapped, so checkWrite is expected to reject
        // missing ones before this point.
        entity ?: let {
            callback.onFailed(ProcessState.WRITE, "entity 为空, 请赋值.")
            return
        }
        // 判断数据是否合法
        entity?.checkWrite()?.let {
            // 不为空
            if (it != EntityError.NONE) {
                callback.onFailed(ProcessState.WRITE, entity?.getErrorMsg(context, it) ?: "")
                return
            }
        }

        // 处理数据
        CardWriter.getInstance()
            .writeCardInfo(context, readResponse!!, readData!!, entity!!.houseNo!!, entity!!.itemCode!!, entity!!.cardType!!, entity!!.cusNo!!, entity!!.token!!, entity!!.payAmount!!, entity!!.payMoney!!, entity!!.orderNo!!, entity!!.catoNo!!, object : ResultCallback {
                /**
                 * 处理错误, 写卡失败
                 * @param msg 错误信息
                 */
                override fun onFailed(msg: String) {
                    callback.onFailed(ProcessState.WRITE, msg)
                }

                /**
                 * 处理成功, 开始写卡
                 * @param data 数据
                 */
                override fun onSucceed(data: String) {
                    // The prepared data goes to the reader, and the outcome comes back through
                    // onDataWritten. A JSONException from writeCard is reported as a WRITE
                    // failure, with the fallback text used when its message is empty.
                    debug(this, data)
                    try {
                        reader?.writeCard(data)
                    } catch (e: JSONException) {
                        val msg = if (!TextUtils.isEmpty(e.message)) e.message!! else "写卡失败"
                        callback.onFailed(ProcessState.WRITE, msg)
                    }
                }
            })
    }

    /**
     * 读取卡信息
     */
    private fun readCardInfo() {
        // If entity is null, nothing is called and no READ result is reported.
        entity?.let {
            val processor = CardProcessor.instance
            processor
                .processResponse(context, readResponse!!, readData!!, it.itemCode!!, it.houseNo!!, it.cusNo!!, it.token!!, it.userId!!, it.catoNo!!, object : ResultCallback {
                    /**
                     * 处理失败
                     * @param msg 错误信息
                     */
                    override fun onFailed(msg: String) {
                        callback.onFailed(ProcessState.READ, msg)
                    }

                    /**
                     * 处理成功
                     * @param msg 成功信息
                     */
                    override fun onSucceed(msg: String) {
                        // For the HX_W and JQ_W factories, readResponse is replaced with the
                        // processor's card info, so a later writeCard sends that value instead of
                        // the raw reader response.
                        when (readData!!.getFactory()) {
                            CardType.HX_W, CardType.JQ_W -> readResponse = processor.cardInfo
                            else -> {}
                        }
                        // Stored after processing succeeds, just before READ success is reported.
                        cardInfo = processor.lastCardJson
                        callback.onSuccess(ProcessState.READ)
                    }
                })
        }
    }
}
