/*
 * Turns data read from a card into the content to write back, asking the server where needed, and
 * reports the result through ResultCallback. writeCardInfo either goes straight to writeByCardType
 * with data.data, or goes first through handleReadData, which collects per-factory fields and
 * calls sendCardRequest; the listener passed there hands the server content on to writeByCardType.
 * writeByCardType wraps the content in JSON with the factory code for JQ_W, HX_W and JQ_E, and
 * fails for NONE. For SYJR_E it goes to handleJerryRead, which builds a JSON write bean from the
 * read JSON and sends a further request. sendCardContent is a separate single request that posts
 * stored card content and returns the server content; one Gson instance without HTML escaping
 * serves every step.
 */
package app.card.codec

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.solrelia.common.debug
import com.solrelia.common.response
import com.solrelia.mixing.R
import com.solrelia.mixing.bean.CardResponseBean
import com.solrelia.mixing.bean.CardType
import com.solrelia.mixing.bean.ReadCardInfoFlagBean
import com.solrelia.mixing.bean.ReadCardInfoJerryBean
import com.solrelia.mixing.bean.ReadDataBean
import com.solrelia.mixing.bean.WriteCardInfoFlagBean
import com.solrelia.mixing.bean.WriteCardInfoJerryBean
import com.solrelia.mixing.interfaces.ResultCallback
import kotlinx.coroutines.Deferred

class CardWriter {

    companion object {
        /**
         * 懒加载
         */
        private val lazyInstance: Lazy<CardWriter> = lazy(LazyThreadSafetyMode.NONE) { CardWriter() }

        /**
         * 获取单例
         * @return CardWriter
         */
        fun getInstance(): CardWriter {
            return lazyInstance.value
        }
    }

    /**
     * Gson对象
     */
    private var gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    /**
     * 卡写入接口
     */
    private interface CardWriteListener {
        // sendCardRequest calls this only after a retCode 1 reply with non-empty content. response
        // and data carry the original read JSON and bean through, so the next step can still use
        // them.
        fun onCardResult(
            context: Context,
            response: String,
            data: ReadDataBean,
            content: String,
            payAmount: String,
            callback: ResultCallback
        )
    }

    /**
     * When uploadEncrypt is set, the server is asked first and its content becomes the write
     * content. Otherwise data.data is used as is. Either way, SYJR_E cards end in handleJerryRead,
     * which makes its own server request.
     */
    fun writeCardInfo(
        context: Context,
        response: String,
        data: ReadDataBean,
        houseNo: String,
        itemCode: String,
        cardType: String,
        cusNo: String,
        token: String,
        payAmount: String,
        payMoney: String,
        orderNo: String,
        catoNo: String,
        callback: ResultCallback
    ) {
        // 判断本地加密
        if (data.uploadEncrypt) {
            handleReadData(
                context,
                response,
                data,
                houseNo,
                itemCode,
                cardType,
                cusNo,
                token,
                payAmount,
                payMoney,
                orderNo,
                catoNo,
                callback
            )
        } else {
            // Without the server round trip, the read data itself becomes the write content. For
            // SYJR_E this content is not used, because writeByCardType passes only jsonStr on.
            writeByCardType(
                context,
                response,
                data,
                data.data,
                houseNo,
                itemCode,
                cardType,
                cusNo,
                token,
                payAmount,
                payMoney,
                orderNo,
                catoNo,
                callback
            )
        }
    }

    /**
     * 处理读取的数据, 本地加密
     * @param context 上下文
     * @param jsonStr 返回的原始数据
     * @param readData 读卡数据
     * @param cusNo 卡客户id
     * @param token token值
     * @param payMoney 充值金额
     * @param writeCallback 回调
     */
    private fun handleReadData(
        context: Context,
        jsonStr: String,
        readData: ReadDataBean,
        houseNo: String,
        itemCode: String,
        cardType: String,
        cusNo: String,
        token: String,
        payAmount: String,
        payMoney: String,
        orderNo: String,
        catoNo: String,
        writeCallback: ResultCallback
    ) {
        // This stays readData.data for JQ_E and for NONE, which has no branch below and where
        // userId also stays empty.
        var rndStr: String = readData.data // 默认($随机数$)
        // These stay empty unless a factory branch below fills them. payTimes is never assigned on
        // this path and is sent empty; only handleJerryRead forwards a read value for it.
        var userId = ""
        var totalPayAmount = ""
        var payTimes = ""
        var maxAllowLoad = ""
        // 不同卡的读卡数据会不一样, 用不同的类解析
        // 如果要添加一种厂商, 需要先读取卡信息, 然后在这里增加一个
        // 1.定义卡信息bean
        // 2.解析并赋值
        // 3.在枚举类里面添加厂商类型
        when (readData.getFactory()) {
            // For SYJR_E, the first request sends the whole read JSON as content, and userId comes
            // from the read bean rather than from the JSON.
            CardType.SYJR_E -> {
                // 存储用户id, 并将接收到的json字符串赋值给随机数
                userId = readData.userId
                rndStr = jsonStr
            }
            CardType.JQ_W, CardType.HX_W -> {
                // 存储用户id, 并将接收到的json字符串赋值给随机数
                userId = readData.userId
                rndStr = jsonStr
            }
            CardType.JQ_E -> {
                // 从返回的json串解析出类, 得到用户id, 表累计金额, 最大负荷
                val readBean = gson.fromJson(jsonStr, ReadCardInfoFlagBean::class.java)
                debug(readBean.toString())
                userId = readBean.userId
                totalPayAmount = readBean.totalPayAmount
                maxAllowLoad = readBean.maxAllowLoad
            }
            else -> {}
        }
        // 请求服务器
        sendCardRequest(
            context,
            jsonStr,
            readData,
            rndStr,
            houseNo,
            itemCode,
            cardType,
            userId,
            cusNo,
            token,
            payAmount,
            payMoney,
            orderNo,
            totalPayAmount,
            payTimes,
            maxAllowLoad,
            catoNo,
            writeCallback,
            object : CardWriteListener {
                // The listener captures houseNo, itemCode, cardType, cusNo, token, payMoney,
                // orderNo and catoNo from this call, because its own signature carries only
                // context, response, data, content, payAmount and callback.
                override fun onCardResult(
                    context: Context,
                    response: String,
                    data: ReadDataBean,
                    content: String,
                    payAmount: String,
                    callback: ResultCallback
                ) {
                    // sendCardRequest already rejects empty content before calling the listener,
                    // so this check repeats that guard.
                    if (!TextUtils.isEmpty(content)) {
                        // 写入前处理
                        writeByCardType(
                            context,
                            response,
                            data,
                            content,
                            houseNo,
                            itemCode,
                            cardType,
                            cusNo,
                            token,
                            payAmount,
                            payMoney,
                            orderNo,
                            catoNo,
                            callback
                        )
                    } else {
                        callback.onFailed(context.getString(R.string.write_card_empty))
                    }
                }
            })
    }

    /**
     * 捷瑞的卡, 先解析读卡数据, 再组装写卡数据请求服务器
     * @param context 上下文
     * @param jsonStr 返回的原始数据
     * @param readData 读卡数据
     * @param cusNo 卡客户id
     * @param token token值
     * @param payMoney 充值金额
     * @param writeCallback 回调
     */
    private fun handleJerryRead(
        context: Context,
        jsonStr: String,
        readData: ReadDataBean,
        houseNo: String,
        itemCode: String,
        cardType: String,
        cusNo: String,
        token: String,
        payAmount: String,
        payMoney: String,
        orderNo: String,
        catoNo: String,
        writeCallback: ResultCallback
    ) {
        // Declared nullable because Gson returns null for empty input. An empty jsonStr therefore
        // ends in read_card_empty below instead of a crash.
        val readBean: ReadCardInfoJerryBean? = gson.fromJson(jsonStr, ReadCardInfoJerryBean::class.java)
        debug(readBean.toString())
        if (readBean != null) {
            // Every field comes from the read card except the factory code, this order's payAmount
            // and the fixed strings. Arguments are positional, so their order must match the
            // bean's constructor.
            val bean = WriteCardInfoJerryBean(
                readData.facCode,
                "02",
                readBean.userId,
                readBean.meterType,
                readBean.accutAmount,
                readBean.overAmount,
                readBean.alarm,
                readBean.maxAllowLoad,
                readBean.overTime,
                readBean.tradeTime,
                readBean.operId,
                payAmount,
                readBean.payTimes,
                "1000",
                readBean.addrId
            )
            val value = gson.toJson(bean)
            // The serialized bean is sent as the write content, along with the read userId and
            // payTimes. totalPayAmount and maxAllowLoad are sent empty.
            sendCardRequest(
                context,
                jsonStr,
                readData,
                value,
                houseNo,
                itemCode,
                cardType,
                readBean.userId,
                cusNo,
                token,
                payAmount,
                payMoney,
                orderNo,
                "",
                readBean.payTimes,
                "",
                catoNo,
                writeCallback,
                object : CardWriteListener {
                    override fun onCardResult(
                        context: Context,
                        response: String,
                        data: ReadDataBean,
                        content: String,
                        payAmount: String,
                        callback: ResultCallback
                    ) {
                        if (!TextUtils.isEmpty(content)) {
                            // The server content is returned unwrapped, unlike the JQ_W, HX_W
                            // and JQ_E results in writeByCardType.
                            callback.onSucceed(content)
                        } else {
                            callback.onFailed(context.getString(R.string.write_card_empty))
                        }
                    }
                })
        } else {
            writeCallback.onFailed(context.getString(R.string.read_card_empty))
        }
    }

    /**
     * 处理卡写入前最后要返回的内容
     * @param context 上下文
     * @param jsonStr 返回的原始数据
     * @param readData 读卡数据
     * @param content 服务器返回的数据
     * @param cusNo 卡客户id
     * @param token token值
     * @param payMoney 充值金额
     * @param writeCallback 回调
     */
    private fun writeByCardType(
        context: Context,
        jsonStr: String,
        readData: ReadDataBean,
        content: String,
        houseNo: String,
        itemCode: String,
        cardType: String,
        cusNo: String,
        token: String,
        payAmount: String,
        payMoney: String,
        orderNo: String,
        catoNo: String,
        writeCallback: ResultCallback
    ) {
        // The factory from readData decides whether content is wrapped, ignored in favour of a new
        // request, or rejected.
        when (readData.getFactory()) {
            CardType.SYJR_E -> {
                // content is not passed on. SYJR_E rebuilds its write data from jsonStr and
                // requests the server again.
                handleJerryRead(
                    context,
                    jsonStr,
                    readData,
                    houseNo, itemCode, cardType, cusNo, token, payAmount, payMoney, orderNo, catoNo, writeCallback
                )
            }
            CardType.JQ_W, CardType.HX_W -> {
                // The caller gets the factory code and the server content together in one JSON
                // string, not the raw content.
                val bean = WriteCardInfoFlagBean(readData.facCode)
                bean.setCardInfo(content)
                val value = gson.toJson(bean)
                debug(value)
                if (!TextUtils.isEmpty(value)) {
                    writeCallback.onSucceed(value)
                } else {
                    writeCallback.onFailed(context.getString(R.string.write_card_empty))
                }
            }
            // Same wrapping as JQ_W and HX_W, without logging the value.
            CardType.JQ_E -> {
                val bean = WriteCardInfoFlagBean(readData.facCode)
                bean.setCardInfo(content)
                val value = gson.toJson(bean)
                if (!TextUtils.isEmpty(value)) {
                    writeCallback.onSucceed(value)
                } else {
                    writeCallback.onFailed(context.getString(R.string.write_card_empty))
                }
            }
            // For NONE through handleReadData, the server request has already been made by the
            // time this failure is reported.
            CardType.NONE -> {
                writeCallback.onFailed(context.getString(R.string.card_factory_empty))
            }
        }
    }

    /**
     * 发送请求
     * @param context 上下文
     * @param jsonStr 返回的原始数据
     * @param readData 读卡数据
     * @param content 写卡数据
     * @param userId 用户id
     * @param cusNo 卡客户id
     * @param token token值
     * @param payMoney 充值金额
     * @param totalPayAmount 当前表累计充值金额
     * @param payTimes 当前充值次数
     * @param maxAllowLoad 当前设置最大负荷
     * @param writeCallback 回调
     * @param listener 卡片写入监听
     */
    private fun sendCardRequest(
        context: Context,
        jsonStr: String,
        readData: ReadDataBean,
        content: String,
        houseNo: String,
        itemCode: String,
        cardType: String,
        userId: String,
        cusNo: String,
        token: String,
        payAmount: String,
        payMoney: String,
        orderNo: String,
        totalPayAmount: String,
        payTimes: String,
        maxAllowLoad: String,
        catoNo: String,
        writeCallback: ResultCallback,
        listener: CardWriteListener
    ) {
        // Arguments are positional, so houseNo through catoNo must stay in the order
        // payWriteCardDec declares its parameters.
        val deferred: Deferred<CardResponseBean> = CardServiceProvider.createCardApi()
            .payWriteCardDec(
                "6",
                houseNo,
                itemCode,
                cardType,
                "2002",
                userId,
                readData.facCode,
                content,
                payAmount,
                cusNo,
                token,
                orderNo,
                payMoney,
                totalPayAmount,
                payTimes,
                maxAllowLoad,
                catoNo
            )
        // The first lambda supplies the deferred call. The second receives the parsed reply and
        // the third receives the error.
        response({
            deferred
        }, {
            debug(it)
            // Success needs both retCode 1 and non-empty content. Any other case goes to
            // writeCallback, so the listener only ever sees usable content.
            if (1 == it.retCode) {
                if (!TextUtils.isEmpty(it.content)) {
                    listener.onCardResult(context, jsonStr, readData, it.content, payAmount, writeCallback)
                } else {
                    writeCallback.onFailed(context.getString(R.string.write_card_empty))
                }
            } else {
                writeCallback.onFailed(it.retMsg)
            }
        }, {
            debug("异常: ${it.message}")
            // A null message prints as "null" through the string template, so the callback still
            // gets a non-empty text.
            writeCallback.onFailed("异常: ${it.message}")
        })
    }

    /**
     * 发送卡信息内容
     * @param userId 用户id
     * @param cardContent 卡内存储的内容
     * @param cusNo 卡客户id
     * @param token token值
     * @param callback 回调
     */
    fun sendCardContent(
        houseNo: String,
        itemCode: String,
        userId: String,
        cardContent: String,
        cusNo: String,
        token: String,
        orderSeqNo: String,
        catoNo: String,
        callback: ResultCallback
    ) {
        // Unlike sendCardRequest, this sends empty strings for card type, factory code, amounts
        // and counters. The reply goes straight to the callback, with no listener step.
        val deferred: Deferred<CardResponseBean> = CardServiceProvider.createCardApi()
            .payWriteCardDec(
                "6",
                houseNo,
                itemCode,
                "",
                "2002",
                userId,
                "",
                cardContent,
                "",
                cusNo,
                token,
                orderSeqNo,
                "",
                "",
                "",
                "",
                catoNo
            )
        response({
            deferred
        }, {
            debug(it.toString())
            if (1 == it.retCode) {
                // Only retCode decides success here. it.content is passed on even when it is
                // empty.
                callback.onSucceed(it.content)
            } else {
                callback.onFailed(it.retMsg)
            }
        }, {
            debug("异常: ${it.message}")
            callback.onFailed("异常: ${it.message}")
        })
    }
}
