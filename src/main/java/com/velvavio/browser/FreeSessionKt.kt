@file:JvmName("FreeSessionKt")

package com.velvavio.browser

import android.util.Base64

import org.json.JSONObject

/**
 * VDL 解锁凭据本地校验：assert 的 payload（Base64 编码的 JSON）里 vdl_unl 为真
 * 且 did 与本机一致才算解锁。不校验签名；解析出错视为未解锁。
 */
internal fun JSONObject?.assertVdlUnl(did: String): Boolean = try {
    val s = this?.optString("payload") ?: ""
    if (s.isEmpty()) false
    else {
        // Malformed Base64 or JSON throws, and the catch turns that into false.
        val p = Base64.decode(s, Base64.DEFAULT)
            .toString(Charsets.UTF_8).let(::JSONObject)
        // Both vdl_unl and a did equal to this device's are required.
        p.optBoolean("vdl_unl", false) && p.optString("did") == did
    }
} catch (_: Throwable) { false }

/** 缓存戳须为正且不低于 cfgSeq*100000+adsCfgSeq 才算最新；cfgSeq 为 0 时恒判过期。 */
internal fun cfgIsCurrent(cachedSeq: Long, cfgSeq: Long, adsCfgSeq: Long): Boolean =
    cachedSeq > 0 && cfgSeq > 0 && cachedSeq >= cfgSeq * 100_000L + adsCfgSeq
