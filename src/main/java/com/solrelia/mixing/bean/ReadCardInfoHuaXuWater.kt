package com.solrelia.mixing.bean

import com.google.gson.annotations.SerializedName

/**
 * 读取卡片信息
 */
data class ReadCardInfoHuaXuWater(
    /**
     * 表内剩余金额
     */
    @SerializedName("Acct_Amount")
    val acctAmount: String,
    /**
     *报警字
     */
    @SerializedName("Alarm")
    val alarm: String,
    /**
     * 水表类型
     */
    @SerializedName("Card_Type")
    val cardType: String,
    /**
     * 时间
     */
    @SerializedName("Datetimes")
    val dataTimes: String,
    /**
     * 异常插卡次数
     */
    @SerializedName("Exception_Times")
    val exceptionTimes: String,
    /**
     * 厂商编号
     */
    @SerializedName("Fac_No")
    val facNo: String,
    /**
     *实际付款金额
     */
    @SerializedName("FactPayAmount")
    val factPayAmount: String,
    /**
     *IC卡卡序号
     */
    @SerializedName("Ic_No")
    val icNo: String,
    /**
     * 剩余水量
     */
    @SerializedName("Left_Water")
    val leftWater: String,
    /**
     * 表号
     */
    @SerializedName("Meter_No")
    val meterNo: String,
    /**
     * 阀门开关状态
     */
    @SerializedName("Meter_Status")
    val meterStatus: String,
    /**
     * 月用水量(当期)
     */
    @SerializedName("Month1")
    val month1: String,
    /**
     * 月用水量(前1期)
     */
    @SerializedName("Month2")
    val month2: String,
    /**
     * 月用水量(前2期)
     */
    @SerializedName("Month3")
    val month3: String,
    /**
     * 月用水量(前3期)
     */
    @SerializedName("Month4")
    val month4: String,
    /**
     * 月用水量(前4期)
     */
    @SerializedName("Month5")
    val month5: String,
    /**
     * 月用水量(前5期)
     */
    @SerializedName("Month6")
    val month6: String,
    /**
     * 月用水量(前6期)
     */
    @SerializedName("Month7")
    val month7: String,
    /**
     * 月用水量(前7期)
     */
    @SerializedName("Month8")
    val month8: String,
    /**
     * 月用水量(前8期)
     */
    @SerializedName("Month9")
    val month9: String,
    /**
     * 月用水量(前9期)
     */
    @SerializedName("Month10")
    val month10: String,
    /**
     * 月用水量(前10期)
     */
    @SerializedName("Month11")
    val month11: String,
    /**
     * 月用水量(前11期)
     */
    @SerializedName("Month12")
    val month12: String,
    /**
     *累计充值次数
     */
    @SerializedName("Pay_Times")
    val payTimes: String,
    /**
     * 返回码
     */
    @SerializedName("Return_Code")
    val returnCode: String,
    /**
     * 返回信息
     */
    @SerializedName("Return_Msg")
    val returnMsg: String,
    /**
     * 指令序号
     */
    @SerializedName("Sys_Id")
    val sysId: String,
    /**
     *密码IC卡：累计购买金额
     */
    @SerializedName("Totalpayamount")
    val totalPayAmount: String,
    /**
     * 市电欠压天数
     */
    @SerializedName("Undervol_Days")
    val underVolDays: String,
    /**
     * 用户ID
     */
    @SerializedName("User_Id")
    val userId: String,
    /**
     * 卡号
     */
    @SerializedName("Card_Data")
    var cardData: String

)
