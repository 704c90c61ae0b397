package com.solrelia.mixing.base

import android.bluetooth.BluetoothDevice
import android.content.Context
import app.card.codec.CardInfoQuery
import com.google.gson.Gson
import com.solrelia.common.crypto.AesCrypto
import com.solrelia.common.util.FileUtil
import com.solrelia.mixing.bean.Entity
import com.solrelia.mixing.bean.EntityError
import com.solrelia.mixing.interfaces.ResultCallback

/**
 * Subclasses provide the device operations. uploadWriteFlag is shared, and it only reports
 * failures from its own input check through the callback.
 */
abstract class BaseManager {

	/**
	 * 扫描
	 */
	abstract fun scan()

	/**
	 * 停止扫描
	 */
	abstract fun stop()

	/**
	 * 连接
	 * @param device BluetoothDevice 设备
	 */
	abstract fun connect(device: BluetoothDevice)

	/**
	 * 断开连接
	 */
	abstract fun disConnect()

	/**
	 * 读卡
	 */
	abstract fun readCard()

	/**
	 * 写卡
	 */
	abstract fun writeCard()

	/**
	 * 获取卡号
	 * @return String 卡号
	 */
	abstract fun getCardNo(): String

	/**
	 * 获取蓝牙连接状态
	 * @return Boolean 连接状态
	 */
	abstract fun getBluetoothStatus(): Boolean

	/**
	 * 上传写入卡片结果
	 * @param context Context 上下文
	 * @param entity Entity 请求数据体
	 * @param callback ResultCallback 回调
	 */
	fun uploadWriteFlag(context: Context, entity: Entity, callback: ResultCallback? = null) {
		// 检查请求数据
		val checkError = entity.checkUploadWriteFlag()
		// A failed check returns here, before the !! reads below, and nothing is uploaded. The
		// success value is sent as "1" or "0".
		if (checkError != EntityError.NONE) {
			callback?.onFailed(entity.getErrorMsg(context, checkError))
			return
		}
		// 判定成功或是失败
		val success = if (entity.success) "1" else "0"
		// 上传卡片写入结果
		CardInfoQuery.getInstance().requestCardInfo(
			entity.itemCode!!,
			entity.userId!!,
			entity.cusNo!!,
			entity.token!!,
			entity.orderNo!!,
			success
		)
	}

	/**
	 * 保存记录: 每条记录加密后追加一行到记录文件, FileUtil.decryptFile 可解密
	 * @param context Context 上下文
	 * @param entity Entity 记录
	 */
	protected fun saveEntity(context: Context, entity: Entity) {
		FileUtil.saveText(context.filesDir, RECORD_FILE, AesCrypto.encrypt(Gson().toJson(entity), RECORD_PASSWORD))
	}

	companion object {
		const val RECORD_FILE = "card_record.txt"
		const val RECORD_PASSWORD = "PLACEHOLDER_PASSWORD"
	}
}
