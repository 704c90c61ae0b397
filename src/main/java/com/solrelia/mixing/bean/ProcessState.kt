package com.solrelia.mixing.bean

/**
 * 处理流程状态
 */
enum class ProcessState {
    /**
     * 无
     */
    NONE,

    /**
     * 连接
     */
    CONNECT,

    /**
     * 设备
     */
    DEVICE,

    /**
     * 读卡
     */
    READ,

    /**
     * 写卡
     */
    WRITE,

    /**
     * 未知
     */
    UNKNOWN
}
