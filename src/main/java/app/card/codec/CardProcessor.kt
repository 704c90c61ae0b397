/*
 * Checks card data read from a device and reports the outcome through a ResultCallback, keeping
 * the latest results in cardInfo and lastCardJson. processResponse picks a path by
 * data.uploadDecrypt: when set, queryCardData posts the raw content to CardApi.readCardEnc and
 * handleCardResponse parses the returned cardInfo for the JQ_W or HX_W factories. Otherwise
 * processCardByType parses the response locally for JQ_E or SYJR_E and checks the user id and
 * isElectricity(). FeatureFlags.skipCardCheck bypasses these checks, and one shared object is
 * reached through instance.
 */
package app.card.codec

import android.content.Context
import android.text.TextUtils

import app.card2.FeatureFlags

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.solrelia.common.debug
import com.solrelia.common.response
import com.solrelia.mixing.R
import com.solrelia.mixing.bean.CardResponseBean
import com.solrelia.mixing.bean.CardType
import com.solrelia.mixing.bean.ReadCardInfoFlagBean
import com.solrelia.mixing.bean.ReadCardInfoFlagWater
import com.solrelia.mixing.bean.ReadCardInfoHuaXuWater
import com.solrelia.mixing.bean.ReadCardInfoJerryBean
import com.solrelia.mixing.bean.ReadDataBean
import com.solrelia.mixing.interfaces.ResultCallback

/**
 * 卡处理器
 */
class CardProcessor {

    /**
     * 解密后的卡信息
     */
    var cardInfo: String = ""
        /**
         * Set only on the server path: first to the server's cardInfo string, then to the
         * re-serialized JSON with cardData added when the factory check passes.
         */
        private set

    /**
     * 存储最后一次解析结果
     */
    var lastCardJson: String = ""
        /**
         * The local path stores the parsed bean re-serialized with Gson; the server path stores
         * the raw server string, even when the later check fails.
         */
        private set

    /**
     * 处理卡片响应
     */
    fun processResponse(
        context: Context,
        response: String,
        data: ReadDataBean,
        itemCode: String,
        houseNo: String,
        cusNo: String,
        token: String,
        userId: String,
        catoNo: String,
        callback: ResultCallback
    ) {
        // 判断卡信息是否需要解密
        if (data.uploadDecrypt) {
            // The server path ignores response and userId and sends data.data for reading instead.
            queryCardData(data, itemCode, houseNo, cusNo, token, catoNo, callback)
        } else {
            // The local path uses only the factory, the response JSON and userId; itemCode,
            // houseNo, cusNo, token and catoNo are not needed.
            processCardByType(
                context,
                data.getFactory(),
                response,
                userId,
                callback
            )
        }
    }

    /**
     * JQ-E、SYJR-E 不需要解密流程
     */
    private fun processCardByType(
        context: Context,
        type: CardType,
        response: String,
        userId: String,
        callback: ResultCallback
    ) {
        // A plain Gson escapes HTML characters when re-serializing, unlike the builder in
        // handleCardResponse.
        val gson = Gson()
        // Factories other than JQ_E and SYJR_E fail as an unknown factory.
        when (type) {

            // lastCardJson is stored before the skip flag is read, so it is kept even when checks
            // are bypassed.
            CardType.JQ_E -> {
                val cardInfo = gson.fromJson(response, ReadCardInfoFlagBean::class.java)
                debug(this@CardProcessor, cardInfo.toString())
                lastCardJson = gson.toJson(cardInfo)
                if (FeatureFlags.skipCardCheck) {
                    callback.onSucceed()
                    return
                }

                // An empty userId skips the id comparison, so only isElectricity() can still fail;
                // a non-empty id that isUserId rejects fails with user_id_different.
                if (!TextUtils.isEmpty(userId) && !cardInfo.isUserId(userId)) {
                    callback.onFailed(context.getString(R.string.user_id_different))
                    return
                }

                if (cardInfo.isElectricity()) {
                    callback.onFailed(context.getString(R.string.have_electricity))
                    return
                }

                callback.onSucceed()
                cardInfo.isAmount()
            }

            // Same sequence as JQ_E, parsed into ReadCardInfoJerryBean, with the card id logged
            // beside the expected one before comparing.
            CardType.SYJR_E -> {
                val cardInfo = gson.fromJson(response, ReadCardInfoJerryBean::class.java)
                debug(
                    this@CardProcessor,
                    cardInfo.toString()
                )
                lastCardJson = gson.toJson(cardInfo)

                if (FeatureFlags.skipCardCheck) {
                    callback.onSucceed()
                    return
                }

                debug(
                    this@CardProcessor,
                    "${cardInfo.userId}:::${userId}"
                )
                if (!TextUtils.isEmpty(userId) && !cardInfo.isUserId(userId))
                {
                    callback.onFailed(context.getString(R.string.user_id_different))
                    return
                }

                if (cardInfo.isElectricity()) {
                    callback.onFailed(context.getString(R.string.have_electricity))
                    return
                }

                callback.onSucceed()
                cardInfo.isAmount()
            }

            // NONE reports the same card_factory_empty message as every other factory.
            CardType.NONE ->{
                callback.onFailed(context.getString(R.string.card_factory_empty))
            }
            else -> {
                callback.onFailed(context.getString(R.string.card_factory_empty))
            }
        }
    }


    /**
     * 上传卡数据到服务端解密
     */
    private fun queryCardData(
        data: ReadDataBean,
        itemCode: String,
        houseNo: String,
        cusNo: String,
        token: String,
        catoNo: String,
        callback: ResultCallback
    ) {
        val request = CardServiceProvider.createCardApi().readCardEnc(
            channel = "6",
            houseNo = houseNo,
            itemCode = itemCode,
            transCode = "2002",
            facCode = data.facCode,
            cardContent = data.data,
            cardId = data.userId,
            cusNo = cusNo,
            token = token,
            catoNo = catoNo
        )

        // A retCode of 1 counts as success; any other code, e.g. 0, passes the server's retMsg to
        // onFailed. An exception goes to the third handler.
        response({ request }, {
            if (1 == it.retCode) {
                handleCardResponse(data, it, callback)
            } else {
                callback.onFailed(it.retMsg)
            }
        }, {
            debug(this@CardProcessor, "异常: ${it.message}")
            callback.onFailed("解密异常: ${it.message}")
        })
    }

    /**
     * 处理卡片响应
     */
    private fun handleCardResponse(
        data: ReadDataBean,
        response: CardResponseBean,
        callback: ResultCallback
    ) {
        // disableHtmlEscaping keeps characters such as < or = literal in the re-serialized card
        // fields.
        val gson = GsonBuilder().disableHtmlEscaping().create()
        // If the factory check below fails, cardInfo keeps this raw string rather than the
        // augmented JSON.
        cardInfo = response.cardInfo
        lastCardJson = response.cardInfo
        debug(this@CardProcessor, response.cardInfo)
        // Each branch yields the JSON to keep, or null after it has already called onFailed.
        val cardInfo = when (data.getFactory()) {
            CardType.JQ_W -> {
                val cardInfo = gson.fromJson(response.cardInfo, ReadCardInfoFlagWater::class.java)
                // JQ_W rejects cardType "1" with the card-has-water message unless skipCardCheck
                // is set; otherwise data.data is copied into cardData and the bean is serialized
                // back.
                if (cardInfo.cardType == "1" && !FeatureFlags.skipCardCheck) {
                    callback.onFailed("卡有水，请插表")
                    null
                } else {
                    cardInfo.apply {
                        cardData = data.data
                    }.let { gson.toJson(it) }
                }
            }

            CardType.HX_W -> {
                val cardInfo =
                    gson.fromJson(response.cardInfo, ReadCardInfoHuaXuWater::class.java)
                // HX_W uses cardType "0" for the same rejection, so the code differs by factory.
                if (cardInfo.cardType == "0" && !FeatureFlags.skipCardCheck) {
                    callback.onFailed("卡有水，请插表")
                    null
                } else {
                    cardInfo.apply {
                        cardData = data.data
                    }.let { gson.toJson(it) }
                }
            }

            else -> {
                // Any other factory fails here, including JQ_E and SYJR_E, which only the local
                // path handles.
                callback.onFailed("卡厂家未知")
                null
            }
        }
        // Only a non-null result replaces cardInfo and triggers onSucceed.
        cardInfo?.let {
            this@CardProcessor.cardInfo = it
            callback.onSucceed()
        }
        debug(this@CardProcessor, this@CardProcessor.cardInfo)
    }

    companion object {
        /**
         * LazyThreadSafetyMode.NONE builds the object on first access of instance without locking.
         */
        private val instanceLazy: Lazy<CardProcessor> = lazy(mode = LazyThreadSafetyMode.NONE) {
            CardProcessor()
        }
        val instance by instanceLazy
    }
}
