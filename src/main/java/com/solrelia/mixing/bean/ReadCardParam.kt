package com.solrelia.mixing.bean

import com.google.gson.annotations.SerializedName

// 读卡参数
data class ReadCardParam(
    // 工业编码
    @SerializedName("industry_code")
    val industryCode: String = "",
    // 读类型
    @SerializedName("read_type")
    val readType: String = "",
    // 厂家编码
    @SerializedName("fac_code")
    val facCode: String = "",
)
