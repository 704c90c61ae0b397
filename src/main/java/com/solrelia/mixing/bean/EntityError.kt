package com.solrelia.mixing.bean

/**
 * 实体类错误值
 */
enum class EntityError {
    /**
     * 成功
     */
    NONE,

    /**
     * 表身号为空
     */
    ITEM_CODE,

    /**
     * 住户编号为空
     */
    HOUSE_NO,

    /**
     * 用户号为空
     */
    CUS_NO,

    /**
     * token
     */
    TOKEN,

    /**
     * 用户id
     */
    USER_ID,

    /**
     * 电话号码
     */
    PHONE_NUMBER,

    /**
     * 卡类型
     */
    CARD_TYPE,

    /**
     * 购气量
     */
    PAY_AMOUNT,

    /**
     * 购气金额
     */
    PAY_MONEY,

    /**
     * 购气单号
     */
    ORDER_NO,

    /**
     * 气表编码
     */
    CATO_NO,
}
