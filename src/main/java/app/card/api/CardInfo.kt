/*
 * Declares three Boolean checks on read card data, one taking a user id.
 */
package app.card.api

/**
 * 读卡信息
 */
interface CardInfo {
    fun isUserId(userId: String): Boolean

    fun isElectricity(): Boolean

    fun isAmount(): Boolean
}
