package com.velvavio.browser.video

import java.math.BigInteger
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** 保险库加解密：AES/CTR，可定位到任意明文字节。 */
object VaultCrypto {
    private val rnd = SecureRandom()
    private val MOD = BigInteger.ONE.shiftLeft(128)

    fun randomIv(): ByteArray = ByteArray(16).also { rnd.nextBytes(it) }

    /**
     * A cipher positioned at plaintext offset [pos]: the counter advances by pos / 16 blocks and
     * the first pos % 16 key-stream bytes are used up. CTR encrypts and decrypts alike.
     */
    fun cipherAt(key: ByteArray, iv: ByteArray, pos: Long): Cipher {
        val ctr = BigInteger(1, iv).add(BigInteger.valueOf(pos / 16)).mod(MOD).toByteArray()
        val block = ByteArray(16)
        val n = minOf(ctr.size, 16)
        System.arraycopy(ctr, ctr.size - n, block, 16 - n, n)
        val c = Cipher.getInstance("AES/CTR/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(block))
        val skip = (pos % 16).toInt()
        if (skip > 0) c.update(ByteArray(skip))
        return c
    }
}
