/*
 * Holds the fields for one card write as a Gson-mapped data class. Each constructor value is a
 * String serialized under the JSON key in its SerializedName, so renaming a Kotlin property leaves
 * the JSON unchanged, but editing a key changes it. Every field is required and read-only, and the
 * companion supplies default strings for the pulse count and the emit flag.
 */
package com.solrelia.mixing.bean

import com.google.gson.annotations.SerializedName

/**
 * @desc 写卡信息对象(杰瑞)
 *
 */
data class WriteCardInfoJerryBean(
        // 工厂号
        @SerializedName("fac_code") val facCode: String,
        @SerializedName("emitflag") val emitFlag: String,
        // 用户号
        @SerializedName("user_id") val userId: String,
        // 阶梯号
        @SerializedName("meter_type") val meterType: String,
        // 用户金额
        @SerializedName("acct_amount") val acctAmount: String,
        // 透支金额
        @SerializedName("over_amount") val overAmount: String,
        // 报警金额
        @SerializedName("alarm") val alarm: String,
        // 最大允许负载
        @SerializedName("maxallowload") val maxAllowLoad: String,
        // 透支时间
        @SerializedName("over_time") val overTime: String,
        // 购电时间
        @SerializedName("trade_time") val tradeTime: String,
        // 操作员 ID
        @SerializedName("oper_id") val operId: String,
        // 实际购电金额
        @SerializedName("factpayamount") val factPayAmount: String,
        // 购电次数
        @SerializedName("paytimes")  val payTimes: String,
        // 脉冲数
        @SerializedName("ammeterconstant")  val ammeterConstant: String,
        // 增量标识
        @SerializedName("add_id") val addId: String
) {
    /**
     * These constants are not applied automatically: the constructor has no default values, so
     * callers must pass them into ammeterConstant and emitFlag themselves.
     */
    companion object {
        // 默认脉冲数
        const val AMMETER_CONSTANT = "1000"
        // 默认状态
        const val EMIT_FLAG = "02"
    }
}
