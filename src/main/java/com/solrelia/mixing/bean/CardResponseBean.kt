/*
 * Carries a card read or write result parsed from JSON; content and cardInfo come from keys
 * writeContent and cardInfo.
 */
package com.solrelia.mixing.bean

import com.google.gson.annotations.SerializedName

/**
 * 读写元卡返回的结果
 *
 */
data class CardResponseBean(
    val retCode: Int,

    val retMsg: String,

    /**
     * <b>待写入的内容</b>
     */
    @SerializedName("writeContent")
    val content: String,

    /**
     * 卡片信息
     */
    @SerializedName("cardInfo")
    val cardInfo: String
) {
    /**
     * 是否成功
     * @return Boolean
     */
    fun isSuccess() = retCode == SUCCESS

    companion object {
        /**
         * Only this code makes isSuccess true; any other value fails.
         */
        const val SUCCESS = 1
        const val FAILED = 0
    }
}
