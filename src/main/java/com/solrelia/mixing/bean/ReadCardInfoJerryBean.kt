/*
 * Holds one card-read record that Gson maps from snake_case JSON keys into string fields, and
 * implements CardInfo with checks over those fields. Every field is kept as a String, so the
 * checks compare text, not numbers. User ID and address ID must match exactly. A record counts as
 * electricity when card_type begins with "01", so "0102" qualifies but "1001" does not.
 */
package com.solrelia.mixing.bean

import app.card.api.CardInfo
import com.google.gson.annotations.SerializedName

/**
 * 获取卡内信息 Bean
 */
data class ReadCardInfoJerryBean(
    // addr_id 地址 ID
    @SerializedName("addr_id")
    val addrId: String,
    // user_id 用户号
    @SerializedName("user_id")
    val userId: String,
    // card_type 卡片类型
    @SerializedName("card_type")
    val cardType: String,
    // meter_type 表型
    @SerializedName("meter_type")
    val meterType: String,
    // left_power 剩余电量/剩余金额
    @SerializedName("left_power")
    val leftPower: String,
    @SerializedName("factpayamount")
    val factPayAmount: String,
    // total_payamount 总购电量/总购电额
    @SerializedName("total_payamount")
    val totalPayAmount: String,
    @SerializedName("clean_times")
    val cleanTimes: String,
    @SerializedName("over_times")
    val overTimes: String,
    @SerializedName("accut_amount")
    val accutAmount: String,
    @SerializedName("over_amount")
    val overAmount: String,
    @SerializedName("alarm1")
    val alarm: String,
    @SerializedName("maxallowload")
    val maxAllowLoad: String,
    @SerializedName("over_time")
    val overTime: String,
    // trade_time 购电时间
    @SerializedName("trade_time")
    val tradeTime: String,
    @SerializedName("oper_id")
    val operId: String,
    @SerializedName("pay_times")
    val payTimes: String
) : CardInfo {

    companion object {
        /**
         * A fixed address ID kept as text. isAddrId compares with ==, so a candidate must equal
         * this four-character string exactly, and forms such as "01000" or " 1000" do not match.
         */
        const val ADDR_ID = "1000"
    }

    /**
     * 地址 ID 是否相等
     */
    fun isAddrId(addrId: String): Boolean = this.addrId == addrId

    /**
     * 用户号是否相等
     */
    override fun isUserId(userId: String): Boolean = this.userId == userId

    /**
     * 是否是电量数据
     */
    override fun isElectricity(): Boolean = this.cardType.startsWith("01")

    /**
     * 金额比较：factPayAmount 是否等于 leftPower 与 totalPayAmount 拼接后的字符串
     */
    override fun isAmount() = (this.factPayAmount == this.leftPower + this.totalPayAmount)
}
