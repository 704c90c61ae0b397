package com.solrelia.mixing.interfaces

/**
 * 结果回调
 */
interface ResultCallback {

    /**
     * 成功
     *
     * @param msg 消息
     */
    fun onSucceed(msg: String = "")

    /**
     * 失败
     *
     * @param msg 消息
     */
    fun onFailed(msg: String)
}
