package app.cardreader.command;

/**
 * 操作类型枚举
 */
public enum CardCommand {
    /**
     * Declaration order sets each constant's ordinal() and the order values() returns them in.
     */
    INIT_SMIT,         // 初始化
    CONNECT_DEVICE,          // 连接设备
    GET_DEVICE_INFO,         // 获取设备信息
    GET_RANDOM,         // 获取随机数
    EXTERNAL_AUTH,         // 外部认证
    DEVICE_AUTH,         // 设备认证
    GET_TSK,         // 获取TSK
    OPEN,         // 打开
    VERIFY_CARD,         // 验证卡片
    READ_CARD,         // 读取卡片
    GET_CARDINFO,    // 获取卡信息
    GET_WRITEINFO,    // 获取写卡信息
    VERIFY_PWD,         // 验证密码
    WRITE_CARD,         // 写卡
    CHANGE_PWD,         // 修改密码
    DISCONNECT         // 断开连接
}
