/*
 * Checks an Ed25519 signature over a message with the platform's KeyFactory and Signature, after
 * joining a fixed encoding header to the raw key.
 */
package com.velvavio.browser.crypto

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Ed25519 签名校验：原始 32 字节公钥包成 X.509 SubjectPublicKeyInfo 交给平台实现。 */
object Ed25519 {
    private val X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        // Wrong-length keys or signatures return false before any provider call is made.
        if (publicKey.size != 32 || signature.size != 64) return false
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(X509_PREFIX + publicKey))
        return Signature.getInstance("Ed25519").run {
            initVerify(key); update(message); verify(signature)
        }
    }
}
