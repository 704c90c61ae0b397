package com.solrelia.encrypt

abstract class EncryptNative {
    /**
     * JvmStatic binds the native function as a static method of EncryptNative.
     */
    companion object {
        /**
         * 加密
         *
         * @param source 要加密的值
         * @param mode 加密方式
         * @return 返回加密后的值
         */
        @Suppress("KotlinJniMissingFunction")
        @kotlin.jvm.JvmStatic
        external fun md5FromC(source: ByteArray, mode: Int): String?
    }
}
