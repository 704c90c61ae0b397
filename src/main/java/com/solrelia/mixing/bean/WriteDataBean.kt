package com.solrelia.mixing.bean

import com.google.gson.annotations.SerializedName

/**
 * @desc 电表写卡数据
 *
 */
data class WriteDataBean (
        @SerializedName("do_tag") val tag: String,
        // 返回信息
        @SerializedName("status") val status: String,
        // 返回结果
        @SerializedName("msg") val msg: String
)
