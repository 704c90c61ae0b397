/*
 * Application subclass that turns off shared debug logging once base startup completes.
 */
package com.solrelia.mixing

import com.solrelia.common.LOG_DEBUG
import smit.app.lib.SmitApplication

/**
 * @Desc 全局application
 */
open class CardApplication : SmitApplication() {
    override fun onCreate() {
        super.onCreate()
        // 取消日志调试模式
        LOG_DEBUG = false
    }
}
