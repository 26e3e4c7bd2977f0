/*
 * Gives random-access reads of plaintext from a vault file laid out as a 16-byte IV followed by
 * ciphertext of the same length. seek() rebuilds the cipher at the new offset so that read() can
 * decrypt from there.
 */
package com.velvavio.browser.video

import java.io.File
import java.io.RandomAccessFile
import javax.crypto.Cipher

/**
 * 解密随机读。每次跳转就地按新位置重建解密器。
 */
class VaultReader(file: File, private val key: ByteArray) : AutoCloseable {
    private val raf = RandomAccessFile(file, "r")
    private val iv = ByteArray(16).also { raf.readFully(it) }
    /**
     * For example, a 1,016-byte file holds 1,000 plaintext bytes.
     */
    val length: Long = raf.length() - 16
    private var pos = 0L
    private var cipher: Cipher = VaultCrypto.cipherAt(key, iv, 0)

    fun seek(p: Long) {
        pos = p.coerceIn(0, length)
        raf.seek(16 + pos)
        cipher = VaultCrypto.cipherAt(key, iv, pos)
    }

    /** 读出已解密明文，返回 -1 表示读到头。 */
    fun read(b: ByteArray, off: Int, len: Int): Int {
        if (pos >= length) return -1
        // Reads never pass the end: at pos 990 of 1,000, a 4,096-byte request reads 10 bytes.
        val n = raf.read(b, off, minOf(len.toLong(), length - pos).toInt())
        if (n <= 0) return -1
        val plain = cipher.update(b, off, n)
        // The decrypted bytes overwrite the ciphertext in the caller's buffer.
        System.arraycopy(plain, 0, b, off, plain.size)
        pos += n
        return n
    }

    fun readAll(): ByteArray {
        seek(0)
        val out = ByteArray(length.toInt())
        var o = 0
        while (o < out.size) {
            val n = read(out, o, out.size - o)
            if (n < 0) break
            o += n
        }
        return out
    }

    override fun close() = raf.close()
}
