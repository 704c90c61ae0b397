/*
 * Carries a card-read response mapped by Gson, with an encryption flag and a factory code that the
 * bean decodes itself. The first character of encryptFlag switches uploadDecrypt and the second
 * switches uploadEncrypt, so the default "11" sets both, "10" sets only decrypt, and a lone "1"
 * also sets only decrypt.
 */
package com.solrelia.mixing.bean

import android.text.TextUtils
import com.google.gson.annotations.SerializedName

/**
 *  <pre> 读卡信息 Bean </pre>
 */
class ReadDataBean(
    // TAG 标签 echo
    @SerializedName("do_tag")
    val tag: String,
    // 状态 echo
    @SerializedName("status")
    val status: String,
    // 描述 echo
    @SerializedName("msg")
    val msg: String,
    // 数据
    @SerializedName("data")
    val data: String,
    // 加密标识，默认："11"
    @SerializedName("encryp_flag")
    val encryptFlag: String = "11",
    // 厂家编码
    @SerializedName("fac_code")
    val facCode: String,
    // 用户编号
    @SerializedName("user_id")
    val userId: String = "",
) {
    /**
     * 当前是否需要上传加密到服务器
     */
    val uploadEncrypt: Boolean
        get() = !TextUtils.isEmpty(encryptFlag) && encryptFlag.length > 1 && encryptFlag[1] == '1'

    /**
     * 当前是否需要上传解密到服务器
     */
    val uploadDecrypt: Boolean
        get() = !TextUtils.isEmpty(encryptFlag) && encryptFlag.isNotEmpty() && encryptFlag[0] == '1'

    /**
     * 从厂家编码中获取卡类型信息
     */
    internal fun getFactory(): CardType {
        // Only the first character is read, plus the third when the first is '1', so facCode needs
        // at least one character, or three after a leading '1', or indexing throws. For example
        // "101" gives JQ_W and "2xx" gives SYJR_E.
        return when (facCode[0]) {
            '1' -> {
                when (facCode[2]) {
                    '0' -> {
                        CardType.JQ_E
                    }
                    '1' -> {
                        CardType.JQ_W
                    }
                    else -> {
                        CardType.NONE
                    }
                }
            }
            '2' -> {
                CardType.SYJR_E
            }
            '3' -> {
                CardType.HX_W
            }
            else -> {
                CardType.NONE
            }
        }
    }
}
