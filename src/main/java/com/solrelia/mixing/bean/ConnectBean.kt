/*
 * Holds a connect reply from JSON; key do_tag maps onto tag.
 */
package com.solrelia.mixing.bean

import com.google.gson.annotations.SerializedName

data class ConnectBean(
	@SerializedName("do_tag")
	val tag: String,
	@SerializedName("status")
	val status: String,
	@SerializedName("msg")
	val msg: String
)
