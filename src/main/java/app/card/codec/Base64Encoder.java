/*
 * Encodes bytes to standard Base64 with '=' padding. Full 3-byte groups become 4 characters, a
 * leftover 1 or 2 bytes becomes a padded final group, and a space follows every 15th full group,
 * which is every 60 characters. Example: 4 bytes give one 4-character group, then 1 leftover byte
 * gives 2 characters plus "==", 8 characters in all. Empty input returns "", and a null array
 * throws NullPointerException.
 */
package app.card.codec;

/**
 * Base64编码类,用于将二进制数据进行Base64编码
 */
public class Base64Encoder {

    // 编码字符表
    public static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    /**
     * Base64编码方法
     * @param data 需要编码的二进制数据
     * @return 编码后的Base64字符串
     */
    public static String encode(byte[] data) {
        int start = 0;
        
        int len = data.length;
        // 根据数据长度初始化StringBuffer,预留额外空间
        StringBuffer buf = new StringBuffer(data.length * 3 / 2);

        // 计算最后一个完整三字节组的边界
        int end = len - 3;
        // `i` walks the input in steps of 3, and `n` counts the groups written since the last
        // space.
        int i = start;
        int n = 0;

        // 处理每个完整的三字节组
        while (i <= end) {
            // 将三个字节合并为一个24位的整数
            int d = ((data[i] & 0x0ff) << 16)
                    | ((data[i + 1] & 0x0ff) << 8)
                    | (data[i + 2] & 0x0ff);

            // 将24位数据拆分为四个6位索引,并转换为Base64字符
            buf.append(alphabet[(d >> 18) & 63]);
            buf.append(alphabet[(d >> 12) & 63]);
            buf.append(alphabet[(d >> 6) & 63]);
            buf.append(alphabet[d & 63]);

            i += 3;

            // 每输出15组(60个字符)插入一个空格
            if (n++ >= 14) {
                n = 0;
                buf.append(" ");
            }
        }
        // 处理剩余的字节
        if (i == start + len - 2) {
            // 处理剩余两个字节
            int d = ((data[i] & 0x0ff) << 16)
                    | ((data[i + 1] & 0x0ff) << 8);

            // Two leftover bytes give 16 bits, so three characters are written. The last one
            // carries two zero bits, and a single '=' pads the group to four.
            buf.append(alphabet[(d >> 18) & 63]);
            buf.append(alphabet[(d >> 12) & 63]);
            buf.append(alphabet[(d >> 6) & 63]);
            buf.append("=");
        } else if (i == start + len - 1) {
            // 处理剩余一个字节
            int d = (data[i] & 0x0ff) << 16;

            // One leftover byte gives two characters, the second holding four zero bits, and "=="
            // completes the group.
            buf.append(alphabet[(d >> 18) & 63]);
            buf.append(alphabet[(d >> 12) & 63]);
            buf.append("==");
        }

        return buf.toString();
    }
}
