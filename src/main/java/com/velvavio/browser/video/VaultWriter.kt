/*
 * Appends encrypted data after a 16-byte IV, so an interrupted download can reopen the file and
 * continue at its end. The cipher is rebuilt at plainLength on open and on truncate, so the
 * keystream stays in step with the bytes on disk.
 */
package com.velvavio.browser.video

import java.io.File
import java.io.RandomAccessFile
import javax.crypto.Cipher

/**
 * 加密流式追加：每写一块用同一把 Cipher 跨块推进，全程只在 16B IV 之后出密文。
 * 断了下次从末尾继续——解密器按已写长度重建。
 */
class VaultWriter(private val file: File, private val key: ByteArray) : AutoCloseable {
    private val raf = RandomAccessFile(file, "rw")
    private val iv: ByteArray
    var plainLength = 0L
        private set
    private var cipher: Cipher

    init {
        // A file too short to hold an IV is emptied and restarted with a fresh IV.
        if (raf.length() < 16) {
            raf.setLength(0)
            iv = VaultCrypto.randomIv()
            raf.write(iv)
        } else {
            iv = ByteArray(16)
            raf.seek(0)
            raf.readFully(iv)
        }
        plainLength = raf.length() - 16
        raf.seek(raf.length())
        cipher = VaultCrypto.cipherAt(key, iv, plainLength)
    }

    fun write(b: ByteArray, off: Int = 0, len: Int = b.size) {
        if (len <= 0) return
        raf.write(cipher.update(b, off, len))
        plainLength += len
    }

    /** 截到给定明文长度。 */
    fun truncate(n: Long) {
        // Only shrinking is allowed; a larger n throws IllegalArgumentException. For n = 500, the
        // file becomes 516 bytes.
        require(n <= plainLength)
        raf.setLength(16 + n)
        plainLength = n
        raf.seek(raf.length())
        cipherReset()
    }

    private fun cipherReset() {
        cipher = VaultCrypto.cipherAt(key, iv, plainLength)
    }

    override fun close() = raf.close()

    companion object {
        // Works out the plaintext length without opening the file; anything under 16 bytes counts
        // as 0.
        fun plainLength(f: File): Long = if (f.exists() && f.length() >= 16) f.length() - 16 else 0
    }
}
