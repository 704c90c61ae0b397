/*
 * Returns EncryptNative.md5FromC output for a string or bytes, after the companion loads the
 * crypto and EncryptUtil native libraries; strings use the default charset.
 */
package app.encrypt

import com.solrelia.encrypt.EncryptNative

import java.nio.charset.Charset

class NativeEncryptor : EncryptNative() {
    companion object {
        init {
            System.loadLibrary("crypto")
            System.loadLibrary("EncryptUtil")
        }

        fun encrypt(text:String):String{
            return encrypt(text.toByteArray(Charset.defaultCharset()))
        }

        fun encrypt(bytes: ByteArray):String{
            return EncryptNative.md5FromC(bytes,bytes.size)!!
        }
    }
}
