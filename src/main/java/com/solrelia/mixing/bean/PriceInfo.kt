package com.solrelia.mixing.bean

import com.google.gson.GsonBuilder

/**
 * 套餐信息
 * @param price 套餐单价
 * @param meterNumber 表编号
 */
data class PriceInfo(
    val price: String,
    val meterNumber: String
) {
    /**
     * Gson JSON with HTML escaping off, so characters like < or = stay literal.
     */
    override fun toString(): String {
        return GsonBuilder()
            .disableHtmlEscaping()
            .create().toJson(this)
    }
}
