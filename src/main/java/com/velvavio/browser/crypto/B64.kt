/*
 * Converts between bytes and standard Base64 text: encode always emits padded output, while decode
 * also accepts the URL-safe '-' and '_' characters and missing padding. Decoding shifts 6-bit
 * values into a bit buffer and emits a byte whenever 8 bits are available.
 */
package com.velvavio.browser.crypto

import java.io.ByteArrayOutputStream

object B64 {
    private const val ALPHA =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun decode(s: String): ByteArray {
        val clean = s.trim().trimEnd('=').replace('-', '+').replace('_', '/')
        // A lone trailing character carries only 6 bits, too few for a byte, so that length is
        // rejected.
        if (clean.isEmpty() || clean.length % 4 == 1) throw SecurityException("编码错误")
        val out = ByteArrayOutputStream(clean.length * 3 / 4)
        var buffer = 0; var bits = 0
        for (c in clean) {
            val v = ALPHA.indexOf(c)
            if (v < 0) throw SecurityException("编码错误")
            buffer = (buffer shl 6) or v
            bits += 6
            // Leftover bits below 8 are dropped. For example, "TWE" gives 18 bits, so 2 bytes are
            // written and 2 bits are discarded.
            if (bits >= 8) { bits -= 8; out.write((buffer shr bits) and 0xFF) }
        }
        return out.toByteArray()
    }

    fun encode(b: ByteArray): String {
        val sb = StringBuilder((b.size + 2) / 3 * 4)
        var i = 0
        while (i < b.size) {
            val b0 = b[i].toInt() and 0xFF
            val b1 = if (i + 1 < b.size) b[i + 1].toInt() and 0xFF else 0
            val b2 = if (i + 2 < b.size) b[i + 2].toInt() and 0xFF else 0
            val t = (b0 shl 16) or (b1 shl 8) or b2
            sb.append(ALPHA[(t shr 18) and 63]).append(ALPHA[(t shr 12) and 63])
            // When only one input byte remains, the third and fourth output characters become '=',
            // so [0x4D] encodes as "TQ==".
            sb.append(if (i + 1 < b.size) ALPHA[(t shr 6) and 63] else '=')
            sb.append(if (i + 2 < b.size) ALPHA[t and 63] else '=')
            i += 3
        }
        return sb.toString()
    }
}
