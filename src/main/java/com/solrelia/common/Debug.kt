/*
 * Logs to Logcat only while LOG_DEBUG is true; response() awaits a request on the main dispatcher,
 * then calls either success or failure.
 */
package com.solrelia.common

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 是否输出调试日志
 */
var LOG_DEBUG = true

/**
 * 以 tag 的类名输出调试日志
 */
fun debug(tag: Any, msg: String?) {
    if (LOG_DEBUG) {
        // The tag object's simple class name becomes the log tag, so a String tag logs under
        // "String".
        Log.d(tag.javaClass.simpleName, msg.toString())
    }
}

/**
 * 以当前对象的类名输出调试日志
 */
fun Any.debug(msg: Any?) = debug(this, msg.toString())

/**
 * 等待请求结果, 在主线程回调成功或失败
 */
fun <T> response(request: () -> Deferred<T>, success: (T) -> Unit, failure: (Throwable) -> Unit) {
    CoroutineScope(Dispatchers.Main).launch {
        val result = try {
            request().await()
        } catch (e: Exception) {
            failure(e)
            return@launch
        }
        success(result)
    }
}
