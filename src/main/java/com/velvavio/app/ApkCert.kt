/*
 * Reads the SHA-256 of each signer certificate from an APK's v2/v3 signing block. It finds the
 * end-of-central-directory record in the file tail and follows its central directory offset back
 * to the block footer. It then indexes the block's ID-value pairs and walks the signers of the v3
 * block, or of the v2 block if there is no v3. Every length is checked through slice and
 * readLengthPrefixed, and any bad structure throws IllegalArgumentException.
 */
package com.velvavio.app

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.io.RandomAccessFile
import java.io.File
import java.security.MessageDigest
import kotlin.math.min

/** 读取 APK v2/v3 签名块里的证书 SHA-256 */
object ApkCert {
    private const val V2 = 0x7109871a
    private const val V3 = -0x0fac9740

    fun signerCertSha256(f: File): List<String> {
        RandomAccessFile(f, "r").use { raf ->
            val len = raf.length()
            // 65557 is the 22-byte record plus the largest comment its 16-bit length field can
            // declare, so the record must lie within this tail; smaller files are read whole.
            val tailLen = min(len, 65557L).toInt()
            val tail = ByteArray(tailLen)
            raf.seek(len - tailLen)
            raf.readFully(tail)
            val bb = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN)
            var eocd = -1
            // Scans backwards and accepts a match only if its comment length reaches exactly to
            // the end of the file, which skips the same four bytes appearing inside a comment.
            for (i in tailLen - 22 downTo 0) if (bb.getInt(i) == 0x06054b50 && (bb.getShort(i + 20).toInt() and 0xffff) == tailLen - i - 22) { eocd = i; break }
            if (eocd < 0) throw IllegalArgumentException("不是有效的 APK（找不到 EOCD）")
            val cdOff = bb.getInt(eocd + 16).toLong() and 0xffffffffL
            if (cdOff < 32 || cdOff >= len) throw IllegalArgumentException("APK 目录偏移异常")
            val mb = ByteArray(24)
            raf.seek(cdOff - 24); raf.readFully(mb)
            val mbb = ByteBuffer.wrap(mb).order(ByteOrder.LITTLE_ENDIAN)
            if (String(mb, 8, 16, Charsets.US_ASCII) != "APK Sig Block 42") throw IllegalArgumentException("APK 没有 v2/v3 签名块")
            val blockSize = mbb.getLong(0)
            // Sizes of 64 MiB or more are refused, which also keeps the Int conversion below in
            // range.
            if (blockSize < 32 || blockSize > cdOff - 8 || blockSize >= (64L shl 20)) throw IllegalArgumentException("APK 签名块大小异常")
            // The size counts everything after its own 8-byte field; e.g. cdOff 10000 and size
            // 4000 give blockStart 5992.
            val blockStart = cdOff - blockSize - 8
            val blk = ByteArray((blockSize - 16).toInt())
            raf.seek(blockStart + 8); raf.readFully(blk)
            val pairs = ByteBuffer.wrap(blk).order(ByteOrder.LITTLE_ENDIAN)
            val ids = HashMap<Int, ByteBuffer>()
            while (pairs.remaining() >= 12) {
                val pLen = pairs.getLong()
                if (pLen < 4 || pLen > pairs.remaining()) throw IllegalArgumentException("APK 签名块格式异常")
                val id = pairs.getInt()
                // A repeated ID overwrites the earlier value.
                ids[id] = slice(pairs, (pLen - 4).toInt())
            }
            val schemeBlock = ids[V3] ?: ids[V2] ?: throw IllegalArgumentException("APK 没有 v2/v3 签名")
            val hashes = ArrayList<String>()
            val signers = readLengthPrefixed(schemeBlock)
            while (signers.hasRemaining()) {
                val signer = readLengthPrefixed(signers)
                val signedData = readLengthPrefixed(signer)
                // 跳过 digests
                readLengthPrefixed(signedData)
                val certs = readLengthPrefixed(signedData)
                // A signer with an empty certificate list adds nothing, and only the first
                // certificate of each signer is hashed.
                if (certs.hasRemaining()) {
                    val first = readLengthPrefixed(certs)
                    val der = ByteArray(first.remaining()).also { first.get(it) }
                    val d = MessageDigest.getInstance("SHA-256").digest(der)
                    hashes.add(d.joinToString("") { "%02x".format(it) })
                }
            }
            if (hashes.isEmpty()) throw IllegalArgumentException("APK 签名里没有证书")
            return hashes
        }
    }

    private fun slice(b: ByteBuffer, n: Int): ByteBuffer {
        if (n < 0 || n > b.remaining()) throw IllegalArgumentException("APK 签名块长度异常")
        // slice() resets byte order to big-endian, so it is set again; the view shares the
        // source's bytes, ends after n, and the source is advanced past them.
        val s = b.slice().order(ByteOrder.LITTLE_ENDIAN); s.limit(n)
        b.position(b.position() + n); return s
    }

    private fun readLengthPrefixed(b: ByteBuffer): ByteBuffer {
        if (b.remaining() < 4) throw IllegalArgumentException("APK 签名块截断")
        return slice(b, b.getInt())
    }
}
