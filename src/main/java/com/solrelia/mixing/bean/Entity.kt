/*
 * Carries eleven nullable string fields plus a mutable success flag that is not part of the
 * data-class equality. The four check methods each test their own fixed list of fields, in a fixed
 * order, and return the EntityError of the first one that is null or empty, or NONE if all are
 * set. A caller runs a check first, then passes its result to getErrorMsg to get the matching
 * localized message.
 */
package com.solrelia.mixing.bean

import android.content.Context
import com.solrelia.mixing.R

/**
 * 数据传递实体类
 */
data class Entity(
    var itemCode: String? = "",
    var houseNo: String? = "",
    var cusNo: String? = "",
    var token: String? = "",
    var userId: String? = "",
    var phoneNumber: String? = "",
    var cardType: String? = "",
    var payAmount: String? = "",
    var payMoney: String? = "",
    var orderNo: String? = "",
    var catoNo: String? = ""
) {
    // 是否成功
    var success = false

    /**
     * 检查读取参数
     */
    internal fun checkRead(): EntityError {
        // Only the first missing field is reported: with itemCode "" and token null this returns
        // ITEM_CODE. Reading never looks at houseNo, userId or the payment fields.
        return if (itemCode.isNullOrEmpty()) {
            EntityError.ITEM_CODE
        } else if (cusNo.isNullOrEmpty()) {
            EntityError.CUS_NO
        } else if (token.isNullOrEmpty()) {
            EntityError.TOKEN
        } else if (phoneNumber.isNullOrEmpty()) {
            EntityError.PHONE_NUMBER
        } else if (catoNo.isNullOrEmpty()) {
            EntityError.CATO_NO
        } else {
            EntityError.NONE
        }
    }

    /**
     * 检查写入参数
     */
    internal fun checkWrite(): EntityError {
        // Writing requires every field except phoneNumber, and the order of the tests decides
        // which error wins when several fields are missing.
        return if (itemCode.isNullOrEmpty()) {
            EntityError.ITEM_CODE
        } else if (cusNo.isNullOrEmpty()) {
            EntityError.CUS_NO
        } else if (token.isNullOrEmpty()) {
            EntityError.TOKEN
        } else if (houseNo.isNullOrEmpty()) {
            EntityError.HOUSE_NO
        } else if (userId.isNullOrEmpty()) {
            EntityError.USER_ID
        } else if (cardType.isNullOrEmpty()) {
            EntityError.CARD_TYPE
        } else if (payAmount.isNullOrEmpty()) {
            EntityError.PAY_AMOUNT
        } else if (payMoney.isNullOrEmpty()) {
            EntityError.PAY_MONEY
        } else if (orderNo.isNullOrEmpty()) {
            EntityError.ORDER_NO
        } else if (catoNo.isNullOrEmpty()) {
            EntityError.CATO_NO
        } else {
            EntityError.NONE
        }
    }

    /**
     * 检查写入标签参数
     * @return EntityError
     */
    internal fun checkGasWrite() : EntityError {
        // Here houseNo is tested before itemCode, so an entity missing both returns HOUSE_NO from
        // this check but ITEM_CODE from checkWrite.
        return if (houseNo.isNullOrEmpty()) { // 住户编号
            EntityError.HOUSE_NO
        } else if (itemCode.isNullOrEmpty()) { // 表身号
            EntityError.ITEM_CODE
        } else if (userId.isNullOrEmpty()) { // 操作员
            EntityError.USER_ID
        } else if (cusNo.isNullOrEmpty()) { // 用户号
            EntityError.CUS_NO
        } else if (token.isNullOrEmpty()) { // token令牌
            EntityError.TOKEN
        }  else if (orderNo.isNullOrEmpty()) { // 订单号
            EntityError.ORDER_NO
        } else if (catoNo.isNullOrEmpty()) { // 气表编码
            EntityError.CATO_NO
        } else {
            EntityError.NONE
        }
    }

    /**
     * 检查上传参数
     * @return EntityError
     */
    internal fun checkUploadWriteFlag() : EntityError {
        // Only five fields are required here; houseNo, catoNo, phoneNumber and the payment fields
        // may stay empty.
        return if (itemCode.isNullOrEmpty()) { // 表身号
            EntityError.ITEM_CODE
        } else  if (userId.isNullOrEmpty()) { // 操作员
            EntityError.USER_ID
        } else if (token.isNullOrEmpty()) { // token令牌
            EntityError.TOKEN
        } else if (cusNo.isNullOrEmpty()) { // 用户号
            EntityError.CUS_NO
        } else if (orderNo.isNullOrEmpty()) { // 订单号
            EntityError.ORDER_NO
        } else {
            EntityError.NONE
        }
    }

    /**
     * 获取错误信息
     */
    internal fun getErrorMsg(context: Context, status: EntityError): String {
        // The when is used as a value, so it must cover every EntityError constant; adding a
        // constant means adding a mapping here before this compiles.
        return context.getString(
            when (status) {
                EntityError.ITEM_CODE -> {
                    R.string.item_code_empty
                }
                EntityError.HOUSE_NO -> {
                    R.string.house_no_empty
                }
                EntityError.CUS_NO -> {
                    R.string.cus_no_empty
                }
                EntityError.TOKEN -> {
                    R.string.token_empty
                }
                EntityError.USER_ID -> {
                    R.string.user_id_empty
                }
                EntityError.PHONE_NUMBER -> {
                    R.string.phone_number_empty
                }
                EntityError.CARD_TYPE -> {
                    R.string.card_type_empty
                }
                EntityError.PAY_AMOUNT -> {
                    R.string.pay_amount_empty
                }
                EntityError.PAY_MONEY -> {
                    R.string.pay_money_empty
                }
                EntityError.ORDER_NO -> {
                    R.string.order_no_empty
                }
                EntityError.CATO_NO -> {
                    R.string.cato_no_empty
                }
                // NONE has no error text and resolves to R.string.empty.
                EntityError.NONE -> {
                    R.string.empty
                }
            }
        )
    }
}
