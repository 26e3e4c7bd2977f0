package com.velvavio.browser

/** Bloom-filter host blocklist: m bits, k probes per host. */
class Blocklist(private val bits: ByteArray, private val m: Long, private val k: Int, val ver: String) {

    fun contains(host: String?): Boolean {
        var h = host?.lowercase() ?: return false
        if (m <= 0 || k <= 0 || h.isEmpty()) return false
        while (true) {
            if (has(h)) return true
            val i = h.indexOf('.')
            if (i < 0) return false
            h = h.substring(i + 1)
            if (!h.contains('.')) return false   // never test bare TLDs (matches Blocker.matches)
        }
    }

    /** FNV-1a double-hashing: idx_i = (h1 + i*h2) mod m (unsigned), k probes. */
    private fun has(d: String): Boolean {
        val h1 = fnv(d.toByteArray())
        val h2 = fnv((d + "").toByteArray())
        for (i in 0 until k) {
            val idx = java.lang.Long.remainderUnsigned(h1 + i * h2, m)
            val byteIdx = (idx ushr 3).toInt()
            if (byteIdx >= bits.size) return false
            if (bits[byteIdx].toInt() shr (idx and 7L).toInt() and 1 == 0) return false
        }
        return true
    }

    companion object {
        /** 64-bit FNV-1a over the bytes. */
        fun fnv(s: ByteArray): Long {
            var h = -0x340d631b7bdddcdbL  // 0xcbf29ce484222325 (-3750763034362895579 as signed Long)
            for (c in s) { h = (h xor (c.toLong() and 0xffL)) * 0x100000001b3L }
            return h
        }

        /** Builds the bit array for the given domains. */
        fun build(domains: List<String>, m: Long, k: Int): ByteArray {
            val bits = ByteArray(((m + 7) / 8).toInt())
            for (raw in domains) {
                val d = raw.lowercase().trimEnd('.')
                val h1 = fnv(d.toByteArray()); val h2 = fnv((d + "").toByteArray())
                for (i in 0 until k) {
                    val idx = java.lang.Long.remainderUnsigned(h1 + i * h2, m)
                    bits[(idx ushr 3).toInt()] = (bits[(idx ushr 3).toInt()].toInt() or (1 shl (idx and 7L).toInt())).toByte()
                }
            }
            return bits
        }
    }
}
