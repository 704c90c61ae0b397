/*
 * Sends a card information request to the server through one shared instance and turns the reply
 * into a callback. requestCardInfo builds a deferred call from the card API, and response awaits
 * it. A reply with retCode 1 calls onSucceed. Any other retCode passes retMsg to onFailed. An
 * error passes its message to onFailed, or an empty string when that message is null.
 */
package app.card.codec

import com.solrelia.common.response
import com.solrelia.mixing.bean.CardResponseBean
import com.solrelia.mixing.interfaces.ResultCallback
import kotlinx.coroutines.Deferred

class CardInfoQuery {

    companion object {
        /**
         * 懒加载
         */
        private val lazyInstance: Lazy<CardInfoQuery> = lazy(LazyThreadSafetyMode.NONE) { CardInfoQuery() }

        /**
         * 获取单例
         * @return CardInfoQuery
         */
        fun getInstance(): CardInfoQuery {
            return lazyInstance.value
        }
    }

    /**
     * 请求卡信息
     * @param itemCode 项目编码
     * @param cardId 卡id
     * @param cusNo 卡客户id
     * @param token token值
     * @param orderSeqNo 交易流水号
     * @param flag 标志
     * @param infoCallback 回调
     */
    fun requestCardInfo(
        itemCode: String,
        cardId: String,
        cusNo: String,
        token: String,
        orderSeqNo: String,
        flag: String,
        infoCallback: ResultCallback? = null
    ) {
        val deferred: Deferred<CardResponseBean> = CardServiceProvider.createCardApi()
            .orderRWCardCallback(
                itemCode,
                "1",
                "2002",
                cardId,
                cusNo,
                token,
                orderSeqNo,
                flag
            )
        response({
            deferred
        }, {
            // Only retCode 1 counts as success. Because infoCallback defaults to null, a call
            // without a callback still sends the request but drops the outcome.
            if (it.retCode == 1) {
                infoCallback?.onSucceed()
            } else {
                infoCallback?.onFailed(it.retMsg)
            }
        }, {
            infoCallback?.onFailed(it.message ?: "")
        })
    }
}
