package com.solrelia.mixing.bean

import com.google.gson.annotations.SerializedName

import app.card.api.CardInfo

/**
 * @description 读取卡信息封装信息
 */
data class ReadCardInfoFlagBean(
    // 用户编号
    @SerializedName("user_id")
    val userId: String,
    // 计量方式
    @SerializedName("meter_type")
    val meterType: String,
    // 补量所需要缴纳总金额
    @SerializedName("factpayamount")
    val factPayAmount: String,
    // 最大补量电量
    @SerializedName("maxallowload")
    val maxAllowLoad: String,
    // 报警值
    @SerializedName("alarm1")
    val alarm1: String,
    // 报警值2
    @SerializedName("alarm2")
    val alarm2: String,
    // 剩余电量
    @SerializedName("left_power")
    val leftPower: String,
    // 累计购金额
    @SerializedName("totalpayamount")
    val totalPayAmount: String,
    // 累计用电量
    @SerializedName("totaluseamount")
    val totalUseAmount: String,
    // 卡类型
    @SerializedName("card_type")
    val cardType: String
) : CardInfo {
    /**
     * 判断累计购金额是否等于累计用电量与剩余电量之和
     * @return 是否相等
     */
    override fun isAmount(): Boolean {
        // Compared as numbers: totalUseAmount "10" and leftPower "5" match totalPayAmount "15".
        // A value that is not a number makes them unequal.
        return try {
            totalPayAmount.toBigDecimal().compareTo(totalUseAmount.toBigDecimal() + leftPower.toBigDecimal()) == 0
        } catch (e: NumberFormatException) {
            false
        }
    }

    /**
     * 是否是电卡
     */
    override fun isElectricity(): Boolean {
        // Only the prefix is checked, so "0102" also counts; an empty cardType returns false.
        return cardType.startsWith("01")
    }

    /**
     * 判断用户ID
     */
    override fun isUserId(userId: String): Boolean {
        // Exact, case-sensitive match with no trimming.
        return this.userId == userId
    }
}
