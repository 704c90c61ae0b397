/* Stand-in for the reader SDK's cipher (not served): triple DES, ECB, no padding, on javax.crypto. */
package sdk.crypto.cipher;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {
    public static byte[] encrypt(byte[] key, byte[] data) {
        return run(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) {
        return run(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] run(int mode, byte[] key, byte[] data) {
        if (key == null || data == null) {
            return null;
        }
        byte[] key24 = new byte[24];
        for (int i = 0; i < 24; i++) {
            key24[i] = key[i % key.length];
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key24, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
