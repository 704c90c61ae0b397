package app.card.service.core

import org.json.JSONObject

/**
 * 卡数据解析
 */
object CardDecoder {
    /**
     * 从读卡结果 json 中取出卡内容 cardInfo, 写卡时原样交给服务端; 没有卡内容时抛出异常
     */
    fun decode(data: String): String {
        val cardInfo = JSONObject(data).getString("cardInfo")
        require(cardInfo.isNotBlank()) { "cardInfo is empty" }
        return cardInfo
    }
}
