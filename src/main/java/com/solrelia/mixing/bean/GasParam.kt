/*
 * Base type whose subclasses build the library's ReadWriteParams; the companion holds
 * dynamic-library names, one covering both card types and a deprecated single-card one.
 */
package com.solrelia.mixing.bean

import com.eslink.smitlibrary.entity.ReadWriteParams

abstract class GasParam {

    /**
     * [com.eslink.smitlibrary.entity.ReadWriteParams]
     */
    abstract fun toReadWriteParams(): ReadWriteParams

    companion object {
        /**
         * 博明卡、天信卡 动态库名称
         */
        const val DLL_NAME_BM_TX = "HaoYuanBMandTXCard"

        /**
         * 博明卡 动态库名称
         */
        @Deprecated("只支持博明卡")
        const val DLL_NAME_BM = "HaoYuanBoMingjeCard"
    }
}
