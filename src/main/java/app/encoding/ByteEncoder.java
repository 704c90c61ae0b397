package app.encoding;

public class ByteEncoder {
    /**
     * The value in length bytes, most significant first: encode(5, 4) gives 00 00 00 05.
     */
    public static byte[] encode(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    public static byte encodeByte(int value) {
        return (byte) value;
    }
}
