/*
 * Puts each device into a stable rollout bucket by hashing its fingerprint, and checks that bucket
 * against a percentage.
 */
package com.velvavio.browser

import java.security.MessageDigest
import org.json.JSONObject

/** 新内核灰度：以设备指纹字段 w/a/b 的哈希分桶。 */
object Rollout {
    /** @return 0..99 的稳定桶号。*/
    fun bucket(fp: JSONObject): Int {
        val seed = fp.optString("w").ifEmpty { fp.optString("a") }.ifEmpty { fp.optString("b") }
        val d = MessageDigest.getInstance("SHA-256")
            .digest(("yecao-rollout-v1:$seed").toByteArray(Charsets.UTF_8))
        // The first four digest bytes form an unsigned 32-bit value. For example, 261 gives bucket
        // 61, so enabled(30, 61) is false and enabled(0, any) is false.
        val v = ((d[0].toLong() and 0xff) shl 24) or ((d[1].toLong() and 0xff) shl 16) or
            ((d[2].toLong() and 0xff) shl 8) or (d[3].toLong() and 0xff)
        return (v % 100).toInt()
    }

    fun enabled(pct: Int, bucket: Int): Boolean = pct > 0 && bucket < pct
}
