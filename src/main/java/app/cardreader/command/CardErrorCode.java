/*
 * Maps the reader's two-character status codes to Chinese error messages. findMessage scans all
 * constants in declaration order and returns the message of the first constant whose code matches.
 * It returns null for a null code or an unknown code. Each code in the list is distinct, while 55
 * and 56 share the same text.
 */
package app.cardreader.command;

public enum   CardErrorCode {

    // 基础错误
    ERROR_01(" 处理失败", "01"),
    ERROR_60("连接失败", "60"),
    ERROR_61("参数出错", "61"),
    ERROR_62("长度错误", "62"),
    ERROR_64("TYPE 错误", "64"),
    ERROR_91("读取数据失败", "91"),
    ERROR_92("读取刷卡数据超时", "92"),
    ERROR_93("读取磁条卡刷卡失败", "93"),
    ERROR_95("外部认证失败", "95"),
    ERROR_96("写数据失败", "96"),
    ERROR_97("公钥灌装失败", "97"),
    ERROR_98("生成密钥对失败", "98"),
    ERROR_99("终端取消交易", "99"),
    ERROR_A0("终端使用IC卡交易", "A0"),

    // 协议错误
    ERROR_70("芯片类型出错", "70"),
    ERROR_71("漏帧出错", "71"),
    ERROR_72("签名帧长度过长", "72"),
    ERROR_73("未签名帧长度过长", "73"),
    ERROR_74("帧数据未加密错误", "74"),
    ERROR_75("帧头帧尾的帧长度不相等", "75"),
    ERROR_76("验签失败", "76"),
    ERROR_10("CRC校验出错", "10"),
    ERROR_11("LRC校验错误", "11"),
    ERROR_12("COMMAND错误", "12"),
    ERROR_40("有冲正", "40"),
    ERROR_41("无冲正", "41"),

    // 安全相关
    ERROR_51("解密数据失败", "51"),
    ERROR_52("加密数据失败", "52"),
    ERROR_53("数据重放", "53"),
    ERROR_54("随机数校验失败", "54"),
    ERROR_55("MAC 校验失败", "55"),
    ERROR_56("MAC 校验失败", "56"),

    // 卡片及设备状态
    ERROR_57("请求刷卡", "57"),
    ERROR_58("带 IC 芯片卡", "58"),
    ERROR_59("未检测到卡", "59"),
    ERROR_5A("电池电量低", "5A"),
    ERROR_5B("IC 卡上电失败", "5B");

    public String message;
    public String code;

    public static String findMessage(String code) {
        if (null == code) {
            return null;
        }
        for (CardErrorCode type : CardErrorCode.values()) {
            // The match is exact and case-sensitive, so "5a" returns null while "5A" finds the
            // low-battery message.
            if (type.code.equals(code)) {
                return type.message;
            }
        }
        return null;
    }

    /**
     * Enum constants pass the message first and the code second; swapping them would break
     * findMessage lookups.
     */
    CardErrorCode(String message, String code) {
        this.message = message;
        this.code = code;
    }
}
