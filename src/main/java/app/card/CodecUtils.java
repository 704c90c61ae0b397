/*
 * Static helpers for hex encoding and decoding, zero padding, blank checks and reading one string
 * from a JSON object. None of them keeps state, and none has to be called before another.
 */
package app.card;

import org.json.JSONException;
import org.json.JSONObject;

public class CodecUtils {

    private static final String HEX_CHARS = "0123456789ABCDEF";

    /**
     * Masks each byte to 0–255 and writes two uppercase digits. For example, {0x0A, -1} gives
     * "0AFF", and an empty array gives "".
     */
    public static String toHex(byte[] data) {
        if (data == null) return null;
        String result = "";
        for (byte b : data) {
            String h = Integer.toHexString(b & 0xFF);
            if (h.length() == 1) h = '0' + h;
            result += h.toUpperCase();
        }
        return result;
    }

    /**
     * Spaces and commas are stripped before the text is split into digit pairs, so "0a ff" becomes
     * "0AFF" and then {0x0A, 0xFF}. With an odd count, the last digit is dropped.
     */
    public static byte[] fromHex(String hex) {
        if (hex == null || hex.equals("")) return null;
        hex = hex.toUpperCase().replace(" ", "").replace(",", "");
        int len = hex.length() / 2;
        char[] chars = hex.toCharArray();
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            byte hi = (byte) HEX_CHARS.indexOf(chars[i * 2]);
            byte lo = (byte) HEX_CHARS.indexOf(chars[i * 2 + 1]);
            result[i] = (byte) (hi << 4 | lo);
        }
        return result;
    }

    /**
     * Digits come out lowercase and are padded only to two, so 10 gives "0a", 255 gives "ff" and
     * 256 gives "100".
     */
    public static String intToHex(int value) {
        String hex = Integer.toHexString(value);
        if (hex.length() == 1) hex = '0' + hex;
        return hex;
    }

    public static String padZeros(String data) {
        if (isBlank(data)) return null;
        // At least one zero is always added. Length 3 gets 13 zeros to reach 16, while length 16
        // gets 16 zeros and grows to 32.
        int pad = 16 - data.length() % 16;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pad; i++) sb.append("0");
        return data + sb.toString();
    }

    /**
     * A string of only whitespace counts as blank.
     */
    public static boolean isBlank(String s) {
        if (s != null) s = s.trim();
        return s == null || s.length() == 0;
    }

    /**
     * Returns null on malformed JSON or a missing key.
     */
    public static String getJsonString(String json, String key) {
        try {
            return new JSONObject(json).getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
