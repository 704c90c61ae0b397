/*
 * Static helpers for the frame parser: hex conversion between byte arrays and strings, reading a
 * whole file as hex, building a fixed 15-byte command, checking the device model, triple-DES
 * encryption and a two-block MAC built on it, and scanning a hex file image for two 4-byte names.
 * desMac calls desEncrypt twice, and checkRecord compares against lowercase hex, the form
 * readFileHex produces. None of the methods keep state between calls.
 */
package app.frame.parser;

import android.os.Build;

import app.encoding.ByteEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class ByteUtils {
    public static boolean enabled;

    /**
     * Returns null for null input and an empty string for an empty array; each byte becomes two
     * uppercase digits, e.g. 0x05 gives "05" and -1 gives "FF" through the & 255 mask.
     */
    public static String bytesToHex(byte[] bytes) {
        String hex = null;
        if (bytes != null) {
            hex = "";

            for (int i = 0; i < bytes.length; ++i) {
                String digit;
                // The empty loop left-pads a single hex digit with one zero.
                for (digit = Integer.toHexString(bytes[i] & 255); digit.length() == 1; digit = "0" + digit) {
                }

                digit = digit.toUpperCase();
                hex = hex + digit;
            }
        }

        return hex;
    }

    /**
     * Reads pairs of hex digits case-insensitively; an odd trailing digit is dropped because the
     * length is hex.length() / 2, and null or empty input returns null.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex != null && !hex.equals("")) {
            hex = hex.toUpperCase();
            int length = hex.length() / 2;
            char[] chars = hex.toCharArray();
            byte[] bytes = new byte[length];

            for (int i = 0; i < length; ++i) {
                int index = i * 2;
                // The high digit's index is shifted into the upper nibble and ORed with the low
                // digit's, e.g. "1a" becomes "1A" and then (1 << 4) | 10 = 0x1A; the new array
                // starts at zero, so the first OR adds nothing.
                bytes[i] = (byte) (bytes[i] | (byte) ("0123456789ABCDEF".indexOf(chars[index]) << 4) | (byte) "0123456789ABCDEF".indexOf(chars[index + 1]));
            }

            return bytes;
        } else {
            return null;
        }
    }

    public static void logWarn(String TAG, String s) {
    }

    public static void logVerbose(String TAG, String s) {
    }

    public static void logDebug(String TAG, String s) {
    }

    public static void logInfo(String TAG, String s) {
    }

    public static void logError(String TAG, String s) {
    }

    //读取文件并转换成16进制字符串
    public static String readFileHex(String path) {
        // Hex here is lowercase, unlike bytesToHex. An empty file yields null; on any exception
        // the stack trace is printed and the value set so far is returned, so a failure before
        // reading gives the initial empty result.
        File file = new File(path);
        FileInputStream is = null;
        String line = "";
        StringBuilder result = new StringBuilder(line);

        try {
            is = new FileInputStream(file);

            // The buffer is sized from available() and filled by a single read call.
            int len = is.available();
            byte[] buffer = new byte[len];
            is.read(buffer);
            if (len > 0) {
                for (int i = 0; i < buffer.length; ++i) {
                    String herTmp = Integer.toHexString(buffer[i] & 255);
                    if (herTmp.length() < 2) {
                        result.append(0);
                    }

                    result.append(herTmp);
                }
                line = result.toString();
            } else {
                line = null;
            }

            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return line;
    }

    /**
     * Returns null for a slot of zero or less. The result is 15 bytes: fixed bytes at 0, 10 and
     * 11, the 4 bytes from ByteEncoder.encode(5, 4) at 1 to 4, zeros at 5 to 9 and 12 to 13, and
     * the slot from ByteEncoder.encodeByte at 14.
     */
    public static byte[] buildCommand(int cardSlot) {
        if (cardSlot <= 0) {
            return null;
        }
        byte[] APDU = new byte[15];
        APDU[0] = 0x6F;
        byte[] cardno = ByteEncoder.encode(5, 4);
        System.arraycopy(cardno, 0, APDU, 1, 4);
        APDU[5] = 0x00;
        APDU[6] = 0x00;
        APDU[7] = 0x00;
        APDU[8] = 0x00;
        APDU[9] = 0x00;
        APDU[10] = 0x6F;
        APDU[11] = 0x38;
        APDU[12] = 0x00;
        APDU[13] = 0x00;
        APDU[14] = ByteEncoder.encodeByte(cardSlot);
        return APDU;
    }


    /**
     * Compares the device model string case-insensitively against an exact name, so a model
     * satisfies at most one of these two checks.
     */
    public static boolean isSM40A() {
        if ("SM40A".equalsIgnoreCase(Build.MODEL)) {
            return true;
        }
        return false;
    }

    public static boolean isSM40() {
        if ("SM40".equalsIgnoreCase(Build.MODEL)) {
            return true;
        }
        return false;
    }

    /**
     * Triple-DES in ECB with no padding, so data must be a non-empty multiple of 8 bytes and the
     * key 8, 16 or 24 bytes; otherwise, or if the cipher throws, null is returned.
     */
    public static byte[] desEncrypt(byte[] keyByte, byte[] data) {
        int key_len = keyByte.length;
        int data_len = data.length;
        if ((key_len != 8 && key_len != 16 && key_len != 24) || data_len == 0 || data_len % 8 != 0) {
            System.out.println("invalid keybyte or data");
            return null;
        }

        // The key is widened to 24 bytes: an 8-byte key K becomes K K K, and a 16-byte key K1 K2
        // becomes K1 K2 K1 by copying its first 8 bytes to the end.
        byte[] key24 = new byte[24];
        if (8 == key_len) {
            System.arraycopy(keyByte, 0, key24, 0, 8);
            System.arraycopy(keyByte, 0, key24, 8, 8);
            System.arraycopy(keyByte, 0, key24, 16, 8);
        } else if (16 == key_len) {
            System.arraycopy(keyByte, 0, key24, 0, 16);
            System.arraycopy(keyByte, 0, key24, 16, 8);
        } else {
            System.arraycopy(keyByte, 0, key24, 0, 24);
        }
        try {
            SecretKeySpec k = new SecretKeySpec(key24, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/Nopadding");
            cipher.init(Cipher.ENCRYPT_MODE, k);
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Produces 16 bytes: the encryption of one 8-byte block followed by the encryption of its
     * bitwise complement.
     */
    public static byte[] desMac(byte[] sKey, byte[] cmdBuf) {
        int key_len = sKey.length;
        int data_len = cmdBuf.length;
        if ((key_len != 8 && key_len != 16 && key_len != 24) || data_len == 0) {
            System.out.println("invalid keybyte or data");
            return null;
        }
        //循环变量
        int i = 0;
        //数据块
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        // Input shorter than 8 bytes is padded with 0x80 and then zeros, e.g. 5 bytes fill
        // positions 0 to 4, 0x80 goes at 5 and 6 to 7 stay zero; longer input uses only its last 8
        // bytes, so earlier bytes do not change the result.
        if (data_len < 8) {
            System.arraycopy(cmdBuf, 0, data, 0, data_len);
            data[data_len] = (byte) 0x80;
        } else {
            System.arraycopy(cmdBuf, data_len - 8, data, 0, 8);
        }
        //将数据块加密
        byte[] buf = desEncrypt(sKey, data);
        //变型
        for (i = 0; i < 8; i++) {
            // The compound XOR narrows back to byte, so each byte of the plain block is inverted;
            // the first ciphertext in buf is not touched.
            data[i] ^= 0xFFFFFFFF;
        }
        //加密
        byte[] buff = desEncrypt(sKey, data);
        byte[] tmpbuf = new byte[buf.length + buff.length];
        System.arraycopy(buf, 0, tmpbuf, 0, buf.length);
        System.arraycopy(buff, 0, tmpbuf, buf.length, buff.length);
        return tmpbuf;
    }

    /**
     * Returns 2 when the byte at hex offset 512 (file byte 256) is not 0x1d, 1 when either name is
     * missing, and 0 when both are found. Matching uses equals, so each name must be 8 lowercase
     * hex characters.
     */
    public static int checkRecord(String fileHex, String conName, String cardName) {
        if (!fileHex.substring(512, 514).equals("1d")) {
            return 2;
        }

        // The next two bytes give the record length in bytes, e.g. "0090" is 144, so the record
        // covers chars 512 to 800. cardName is sought in 15 four-byte slots from record byte 13
        // and conName in 15 from byte 74; the last slot ends at byte 134, so a shorter record
        // makes substring throw unless a match is found earlier.
        int endTxt = Integer.parseInt(fileHex.substring(514, 518), 16);
        String record = fileHex.substring(512, endTxt * 2 + 512);
        int hasCardName = 0;
        int hasConName = 0;
        for (int i = 0; i < 15; ++i) {
            if (record.substring((13 + i * 4) * 2, (17 + i * 4) * 2).equals(cardName)) {
                hasCardName = 1;
                break;
            }
        }
        for (int j = 0; j < 15; ++j) {
            if (record.substring((74 + j * 4) * 2, (78 + j * 4) * 2).equals(conName)) {
                hasConName = 1;
                break;
            }
        }
        if (hasConName != 1 || hasCardName != 1) {
            return 1;
        }
        return 0;
    }
}
