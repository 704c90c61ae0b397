/*
 * Builds ReadWriteParams for a card read: only the algorithm type is set, and card-number checking
 * is switched off.
 */
package com.solrelia.mixing.bean

import com.eslink.smitlibrary.entity.ReadWriteParams

/**
 * 燃气读卡连接请求参数
 */
class GasReadParam : GasParam() {
    override fun toReadWriteParams(): ReadWriteParams {
        val params = ReadWriteParams()
        // 算法类型
        params.dllType = "HaoYuanBMandTXCard"
        // 是否校验卡号
        params.isCheckCardNoFlag = false
        return params
    }
}
