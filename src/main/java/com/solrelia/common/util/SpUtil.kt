package com.solrelia.common.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.io.IOException
import java.security.GeneralSecurityException

/**
 * SpUtil
 * */
class SpUtil private constructor() {

    /**
     * This stays null until init succeeds. Before that, writes do nothing; getBoolean, getInt,
     * getLong and getFloat return false or 0 rather than the given default; getString, getSet and
     * getAll return null.
     */
    private var preferences: SharedPreferences? = null

    /**
     * 初始化配置
     * @param context 上下文
     * @param fileName 文件名
     * */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun init(context: Context, fileName: String = FILE_NAME) {
        // Android API 级别大于24平台版本的使用加密方式
        preferences = if (Build.VERSION.SDK_INT >= 24) {
            // 获取或创建密钥
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            // 创建加密 SharedPreferences
            EncryptedSharedPreferences.create(
                fileName,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } else {
            // 使用默认的 SharedPreferences
            PreferenceManager.getDefaultSharedPreferences(context)
        }
    }

    /**
     * 存入值
     * @param key 键
     * @param value 值
     * */
    fun put(key: String, value: Any) = preferences?.apply {
        edit().run {
            // Types other than these five are stored as toString text, for example Double 1.5
            // becomes "1.5", and must be read back with getString.
            when (value) {
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                is Float -> putFloat(key, value)
                is Long -> putLong(key, value)
                else -> putString(key, value.toString())
            }
            // apply makes the value visible in memory at once but writes to disk in the background
            // and reports no success or failure.
            apply()
        }
    }

    /**
     * 存入值
     * @param key 键
     * @param value 字符串 Set 值
     * */
    fun put(key: String, value: Set<String>) = preferences?.apply {
        // Like the other put and remove, this returns the preferences, or null when init has not
        // run.
        edit().putStringSet(key, value).apply()
    }

    /**
     * 获取字符串
     * @param key 键
     * @param defaultValue 默认值
     * */
    fun getString(key: String, defaultValue: String = "") = preferences?.getString(key, defaultValue)

    /**
     * 获取布尔值
     * @param key 键
     * @param defaultValue 默认值
     * */
    fun getBoolean(key: String, defaultValue: Boolean = false) = preferences?.getBoolean(key, defaultValue) ?: defaultValue

    /**
     * 获取 Int 值
     * @param key 键
     * @param defaultValue 默认值
     * */
    fun getInt(key: String, defaultValue: Int = 0) = preferences?.getInt(key, defaultValue) ?: defaultValue

    /**
     * 获取 Long 值
     * @param key 键
     * @param defaultValue 默认值
     * */
    fun getLong(key: String, defaultValue: Long = 0L) = preferences?.getLong(key, defaultValue) ?: defaultValue

    /**
     * 获取 Float
     * @param key 键
     * @param defaultValue 默认值
     * */
    fun getFloat(key: String, defaultValue: Float = 0f) = preferences?.getFloat(key, defaultValue) ?: defaultValue

    /**
     * 获取字符串 Set 集合
     * @param key 键
     * */
    fun getSet(key: String) = preferences?.getStringSet(key, null)

    /**
     * 根据 key 移除
     * @param key 键
     * */
    fun remove(key: String) = preferences?.apply {
        edit().remove(key).apply()
    }

    /**
     * 是否包含指定的 key
     * @param key 键
     * */
    fun contains(key: String) = preferences?.contains(key) ?: false

    /**
     * 获取所有数据
     * */
    fun getAll() = preferences?.all

    /**
     * 监听键值对更改兼听
     * @param listener 监听
     * */
    fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        preferences?.registerOnSharedPreferenceChangeListener(listener)

    /**
     * 取消监听
     * @param listener 监听
     * */
    fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        preferences?.unregisterOnSharedPreferenceChangeListener(listener)

    /**
     * Only the encrypted branch of init uses the file name; below API 24 the default preferences
     * file is used whatever name is passed.
     */
    companion object {
        /**
         * 存储文件名
         * */
        private const val FILE_NAME = "com.solrelia.common_preferences"

        // lazy is synchronized by default, so there is one instance per process. Calling init
        // again replaces the preferences, and listeners stay registered on the old object.
        val instance: SpUtil by lazy { SpUtil() }
    }
}
