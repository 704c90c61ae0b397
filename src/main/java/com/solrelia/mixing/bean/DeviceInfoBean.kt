package com.solrelia.mixing.bean

import com.google.gson.annotations.SerializedName

/**
 * 设备响应信息
 * @property tag String 操作类型
 * @property status String 操作结果
 * @property msg String 操作消息
 * @property deviceSn String 设备序列号
 * @property random String 校验字段
 * @property tsk String 会话主密钥密文
 */
data class DeviceInfoBean(
	@SerializedName("do_tag")
	val tag: String,
	@SerializedName("status")
	val status: String,
	@SerializedName("msg")
	val msg: String,
	@SerializedName("device_sn")
	val deviceSn: String,
	@SerializedName("random")
	val random: String,
	@SerializedName("tsk")
	val tsk: String
)
