package com.solrelia.common

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

// 当前Context的Toast
fun Context.toast(message: CharSequence): Toast {
    // apply returns the Toast after show(), so the caller can still cancel it.
    return Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
}

fun Context.toast(@StringRes resId: Int): Toast {
    // getString runs first, so an unknown resId throws Resources.NotFoundException before any
    // Toast exists.
    return Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).apply { show() }
}

// 当前Context的Toast
fun Context.longToast(message: CharSequence): Toast {
    return Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }
}

/**
 * This has the same resource lookup as the short overload, so it fails the same way on an unknown
 * id.
 */
fun Context.longToast(@StringRes resId: Int): Toast {
    return Toast.makeText(this, getString(resId), Toast.LENGTH_LONG).apply { show() }
}

/**
 * 获取当前Fragment关联的[Context], 显示Toast
 */
// 当前Fragment关联的Context显示的Toast信息
fun Fragment.toast(message: CharSequence): Toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT).apply { show() }

/**
 * Display a brief message at the bottom of the screen.
 *
 * @param resId The resource ID of the string resource to use.
 */
// 当前Fragment关联的Context显示的Toast信息
fun Fragment.toast(resId: Int): Toast = Toast.makeText(activity, getString(resId), Toast.LENGTH_SHORT).apply { show() }

/**
 * Display a message for a long duration.
 *
 * @param message The text to display in the Toast.
 */
// 当前Fragment关联的Context显示的Toast信息
fun Fragment.longToast(message: CharSequence): Toast = Toast.makeText(activity, message, Toast.LENGTH_LONG).apply { show() }

/**
 * Display a message for a long duration.
 *
 * @param resId The resource ID of the string resource to use.
 */
// 当前Fragment关联的Context显示的Toast信息
fun Fragment.longToast(resId: Int): Toast = Toast.makeText(activity, getString(resId), Toast.LENGTH_LONG).apply { show() }
