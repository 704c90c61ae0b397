/*
 * Holds the write-card fields under the JSON names given by SerializedName and maps them onto
 * ReadWriteParams for a card write, with card-number checking on.
 */
package com.solrelia.mixing.bean

import com.eslink.smitlibrary.entity.ReadWriteParams
import com.google.gson.annotations.SerializedName

/**
 * 燃气写卡连接请求参数
 */
data class GasWriteParam(
    // 开户金额
    @SerializedName("orderAmount")
    val orderAmount: String,
    // 开户次数
    @SerializedName("orderCnt")
    val orderCnt: String,
    // 套餐总金额
    @SerializedName("orderTotal")
    val orderTotal: String,
    // 卡号
    @SerializedName("cardId")
    val cardNo: String,
    // 套餐单价
    @SerializedName("orderPrice")
    val price: String,
    // 表编号
    @SerializedName("meterNo")
    val meterNo: String
) : GasParam() {
    override fun toReadWriteParams(): ReadWriteParams {
        val params = ReadWriteParams()
        // 算法类型
        params.dllType = "HaoYuanBMandTXCard"
        params.orderAmount = orderAmount
        params.orderCnt = orderCnt
        params.orderTotal = orderTotal
        params.cardNo = cardNo
        // 是否校验卡号
        params.isCheckCardNoFlag = true
        // Unit price and meter number go into one JSON string through PriceInfo.toString, which
        // Gson writes without HTML escaping.
        params.priceInfo = PriceInfo(price, meterNo).toString()
        return params
    }
}
