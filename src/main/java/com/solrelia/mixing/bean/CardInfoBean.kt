package com.solrelia.mixing.bean

import com.google.gson.annotations.SerializedName

/**
 * 卡片信息
 *
 */
data class CardInfoBean(
    @SerializedName("status")
    val status: String,
    @SerializedName("fac_code")
    val facCode: String
) {
    /**
     * 是否是工厂卡
     */
    val factory: Boolean
        get() = facCode == "102" || facCode == "103" || facCode == "104"
}
