package com.solrelia.mixing.bean

import com.google.gson.annotations.SerializedName

/**
 * @desc 写卡信息对象(标识)
 *
 */
data class WriteCardInfoFlagBean(
        // 工厂号
        @SerializedName("fac_code") val facCode: String,
        // 标识
        @SerializedName("emitflag") var emitflag: String = EMIT_FLAG_PAY
) {
    companion object {
        // 成功
        const val SUCCESS = "0000"

        // 充值
        const val EMIT_FLAG_PAY = "0"
        // 初始化
        const val EMIT_FLAG_INIT = "1"
        // 清卡
        const val EMIT_FLAG_CARD_INIT = "9"
    }
    // 数据
    @SerializedName("data") var data: String = ""
    // vtag，表示是否读到 vpin
    @SerializedName("vtag") var vtag: String = "0"
    @SerializedName("vpin") var vpin: String = ""
    // ctag，表示是否读到 cpin
    @SerializedName("ctag") var ctag: String = "0"
    @SerializedName("cpin") var cpin: String = "FFFFFF"

    /**
     * 读卡信息
     * 当对0000 02     #97　　　　　　　  #27:写ESAM成功，执行过程是 0000 媒　#97　　；
     *            当对0000 02     ＃3A 5350　#97:写ESAM成功，执行过程是 0000 媒 卡 #3A 5350　　#97；
     *            当对0000 02     ④3A 4350　#97:写ESAM成功，执行过程是 0000 媒　#3A 卡 4350 　#97；
     *            当对0000 02     ＃3A 5350　＃3A4350＃97:写ESAM成功，执行过程是 0000 媒　 #3A卡 5350 　#3A卡 4350 　#97；
     * @param data 数据
     */
    fun setCardInfo(data: String) {
        val list: List<String> = data.split(' ')
        val code = list[0]
        val alarm = list[1]
        if (SUCCESS == code) {
            this.data = list[2]
            val cardSn = list[3]
            val cardInfo = list[4].split('#')
            val pCard = cardInfo[0]
            if ("3" == pCard[0].toString()) {
                this.vtag = "1"
                this.vpin = cardInfo[1]
            }
            if (list.size > 5 && list[5].isNotEmpty()) {
                val cardInfo2 = list[5].split('#')
                if ("4" == cardInfo2[0][0].toString()) {
                    this.ctag = "1"
                    this.cpin = cardInfo2[1]
                }
            }
        }
    }
}
