/*
 * Returns null unless the signed payload opens with the given keys, is version 1, is for this app,
 * is unexpired and has a seq. Each URL list comes from one JSON array filtered by host patterns.
 * The whole payload is kept so other fields can be read.
 */
package com.velvavio.browser

import com.velvavio.browser.crypto.Signed
import org.json.JSONObject

/** 已验签的 endpoints 解析结果。 */
class Endpoints(
    val seq: Long,
    val expires: Long,
    val browserApi: List<String>,    // 浏览器后端
    val adsApi: List<String>,         // 广告 API 域名
    val adsCdn: List<String>,         // 广告素材 CDN
    val rolloutPct: Int,
    val site: List<String> = emptyList(),   // 官方站
    val payload: JSONObject? = null         // 整包
) {
    companion object {
        fun parse(raw: String?, nowSec: Long,
            keys: Map<String, String>? = BrowserConst.EP_KEYS,
            allowDev: Boolean = false): Endpoints? {
            // A null keys map falls back to the built-in key set.
            val opened = Signed.openOrNull(raw, keys ?: BrowserConst.EP_KEYS) ?: return null
            val p = opened.payload
            if (p.optInt("v") != 1) return null
            if (p.optString("app") != "velvavio") return null
            // An expires value equal to nowSec already counts as expired. A missing expires reads
            // as 0 and fails.
            if (p.optLong("expires") <= nowSec) return null    // 过期即无效
            if (!p.has("seq")) return null
            return Endpoints(
                seq = p.optLong("seq"),
                expires = p.optLong("expires"),
                browserApi = urls(p, allowDev, "browser_api"),
                adsApi = urls(p, allowDev, "ads_api"),
                adsCdn = urls(p, allowDev, "ads_cdn"),
                rolloutPct = if (p.has("browser_rollout_pct")) p.optInt("browser_rollout_pct", 0).coerceIn(0, 100) else 0,
                site = urls(p, allowDev, "site"),
                payload = p
            )
        }
        /** 取 key 对应数组中匹配 HOST_RE（allowDev 时也可匹配 DEV_HOST_RE）的地址，去重后最多 30 个。 */
        private fun urls(p: JSONObject, allowDev: Boolean, key: String): List<String> {
            val arr = p.optJSONArray(key) ?: return emptyList()
            val list = (0 until arr.length()).mapNotNull { arr.optString(it) }
                .filter { it.matches(BrowserConst.HOST_RE) || (allowDev && it.matches(BrowserConst.DEV_HOST_RE)) }
            // distinct keeps first-seen order, so the cap keeps the earliest 30 matches.
            return list.distinct().take(30)
        }
    }
}
