package com.solrelia.mixing.bean

import com.google.gson.annotations.SerializedName

/**
 * @description 水卡读取卡信息对象
 */
data class ReadCardInfoFlagWater(
    // 报警值
    @SerializedName("Alarm1")
    val alarm1: String,
    // 报警值2
    @SerializedName("Alarm2")
    val alarm2: String,
    // 卡类型代码
    @SerializedName("Card_Type")
    val cardType: String,
    // 厂,户代码
    @SerializedName("Fac_No")
    val facCode: String,
    // 补量所需要缴纳的金额
    @SerializedName("FactPayAmount")
    val factPayAmount: String,
    // 剩余水量
    @SerializedName("Left_Water")
    val leftWater: String,
    // 返回代码
    @SerializedName("Return_Code")
    val returnCode: String,
    // 返回描述
    @SerializedName("Return_Msg")
    val returnMsg: String,
    // 用户编号
    @SerializedName("User_Id")
    val userId: String,
    // 原始数据
    @SerializedName("Card_Data")
    var cardData: String
)
