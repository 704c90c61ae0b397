package com.solrelia.mixing.utils

import com.solrelia.mixing.bean.PriceInfo

/**
 * JvmStatic lets Java callers use StringUtil.getPriceInfo without INSTANCE.
 */
object StringUtil {
    /**
     * 获取价格信息
     * @param price 价格
     * @param meterNo 表号
     */
    @JvmStatic
    fun getPriceInfo(price: String, meterNo: String): String {
        return PriceInfo(price, meterNo).toString()
    }
}
