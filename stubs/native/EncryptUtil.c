/*
 * Stand-in for the native library EncryptUtil (not served): EncryptNative.md5FromC gives the
 * upper-case hex MD5 of the first `mode` bytes of source, on OpenSSL's libcrypto.
 */
#include <jni.h>
#include <stdio.h>
#include <openssl/md5.h>

JNIEXPORT jstring JNICALL
Java_com_solrelia_encrypt_EncryptNative_md5FromC(JNIEnv *env, jclass cls, jbyteArray source, jint mode) {
    jsize length = (*env)->GetArrayLength(env, source);
    if (mode < 0 || mode > length) {
        return NULL;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, source, NULL);
    unsigned char digest[MD5_DIGEST_LENGTH];
    MD5((const unsigned char *) bytes, (size_t) mode, digest);
    (*env)->ReleaseByteArrayElements(env, source, bytes, JNI_ABORT);
    char hex[2 * MD5_DIGEST_LENGTH + 1];
    for (int i = 0; i < MD5_DIGEST_LENGTH; i++) {
        sprintf(hex + 2 * i, "%02X", digest[i]);
    }
    return (*env)->NewStringUTF(env, hex);
}
