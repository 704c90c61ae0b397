package com.solrelia.mixing.bean

/**
 * 燃气读卡数据返回
 */
data class GasRead(
    val cardInfo: String = "",  // 卡用户信息
    val cardNo: String = "",  // 卡号
    val flag: String = "",  // 卡表标志
    val insertFlag: String = "", // 插卡标志
    val meterRemainAmt: String = "", // 表内剩余金额
    val orderAmount: String = "", // 当前套餐总金额
    val orderAmountTotal: String = "", // 套餐合计金额
    val orderCnt: String = "" // 开户次数
) {
    /**
     * insertFlag 为 "1" 时返回 true
     */
    fun isInsert(): Boolean {
        // Only exactly "1" counts as inserted; empty, "0" or " 1" all return false.
        return if (insertFlag.isNotEmpty()) {
            insertFlag == "1"
        } else {
            false
        }
    }
}
