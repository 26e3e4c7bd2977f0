/*
 * Resolves the terms, privacy and ad-policy links from a `legal` JSON object. fetch tries
 * candidate hosts for download/app.json and returns the first host together with its legal
 * section. resolve turns that host and JSON into exactly three URLs. resolve never throws: a base
 * failing HOST_RE, unparsable JSON or a rejected entry falls back to a default path under the
 * accepted base.
 */
package com.velvavio.browser

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

/** 条款/隐私/广告政策三链接：取自 app.json 的 `legal` 字段；
 *  越权（非 HOST_RE 同源的 https / 非相对 /路径/）一律拒收，回落默认路径。
 *  抓 app.json 时不走代理、不跟随重定向；拿不到就只用默认。*/
object LegalLinks {

    const val DEFAULT_BASE = "https://app.example"

    val KEYS = linkedMapOf(
        "terms" to "/terms/",
        "privacy" to "/privacy/",
        "ad_policy" to "/ad-policy/"
    )

    /** 纯函数：base + legal JSON → 三链接（必可用；base 不合 HOST_RE 时用默认）。 */
    fun resolve(legalJson: String?, base: String?): Map<String, String> {
        val safeBase = base?.takeIf { BrowserConst.HOST_RE.matches(it) } ?: DEFAULT_BASE
        val legal = try { JSONObject(legalJson ?: "") } catch (_: Exception) { null }
        return KEYS.mapValues { (key, default) ->
            val c = legal?.optString(key).orEmpty()
            when {
                c.startsWith("https://") && BrowserConst.HOST_RE.matches(origin(c)) -> c
                c.startsWith("/") && !c.startsWith("//") && c.length < 200 -> "$safeBase$c"
                else -> "$safeBase$default"
            }
        }
    }

    private fun origin(u: String): String {
        val i = u.indexOf('/', 8)
        return if (i > 0) u.substring(0, i) else u
    }

    /** 依次抓各 base（加默认、去重、至多 6 个）的 app.json 中 legal 段；全部失败/无该段 → null。 */
    fun fetch(bases: List<String>): Pair<String, String>? {
        // DEFAULT_BASE is appended last, so the caller's bases are tried first; distinct drops it
        // if it is already listed.
        val hosts = (bases + DEFAULT_BASE).distinct().take(6)
        for (host in hosts) {
            val legal = try {
                val c = URL("$host/download/app.json").openConnection(Proxy.NO_PROXY) as HttpURLConnection
                c.connectTimeout = 4000; c.readTimeout = 4000; c.instanceFollowRedirects = false
                try {
                    if (c.responseCode != 200) null
                    else {
                        val body = c.inputStream.use { it.readBytes().take(262144).toByteArray() }
                        JSONObject(String(body)).optJSONObject("legal")
                    }
                } finally { c.disconnect() }
            } catch (_: Exception) { null }
            // The first host that returns a legal object wins. A non-200 status, a thrown
            // exception or a missing section moves on to the next host.
            if (legal != null) return host to legal.toString()
        }
        return null
    }
}
