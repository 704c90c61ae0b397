/*
 * Base response type that Gson fills from do_tag, status, msg and encryp_flag, with the shared tag
 * and status codes kept as constants.
 */
package com.solrelia.mixing.bean

import com.google.gson.annotations.SerializedName

/**
 * 基类返回
 */
open class SmitResultBean(
    // TAG 标签
    @SerializedName("do_tag")
    val tag: String,
    // 状态
    @SerializedName("status")
    val status: String,
    // 描述
    @SerializedName("msg")
    val msg: String,
    // 加密标识
    @SerializedName("encryp_flag")
    val encryptFlag: String,
) {
    /**
     * Tag values are exact strings to set or match against do_tag. Status codes are two-character
     * text, not numbers, so "0" does not equal "00".
     */
    companion object {
        const val TAG_CONNECT = "Connect"
        const val TAG_DEVICE_INFO = "GetDeviceInfo"
        const val TAG_RAND = "GetRand"
        const val TAG_TSK = "GetTSK"
        const val TAG_DEVICE_AUTH = "DeviceAuth"
        const val TAG_EXTERNAL_AUTH = "ExternalAuth"
        const val TAG_READ_DATA = "ReadCardEx"
        const val TAG_WRITE_DATA = "WriteCardEx"

        const val STATUS_SUCCESS = "00"
        const val STATUS_FAILED = "01"
    }
}
