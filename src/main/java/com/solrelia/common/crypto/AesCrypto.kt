/*
 * Password-based AES-CBC for strings: encrypt puts a fresh random 16-byte IV in front of the
 * ciphertext and Base64-encodes both, and decrypt splits that layout apart again.
 */
package com.solrelia.common.crypto

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES 加解密: 密钥为密码的 SHA-256, 密文为 Base64(随机 IV + AES/CBC 密文)
 */
object AesCrypto {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val IV_SIZE = 16

    fun encrypt(text: String, password: String): String {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keyOf(password), IvParameterSpec(iv))
        // With PKCS5 padding, 5 UTF-8 bytes pad to 16, so the output is 32 bytes before Base64.
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decrypt(text: String, password: String): String {
        val bytes = Base64.decode(text, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, keyOf(password), IvParameterSpec(bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    /**
     * SHA-256 always yields 32 bytes, so every password gives an AES-256 key.
     */
    private fun keyOf(password: String) =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.toByteArray(Charsets.UTF_8)), "AES")
}
