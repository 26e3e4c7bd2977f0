/*
 * Turns a network tag JSON object into an AdTag, or returns null when the path is not /t/ plus one
 * to nine digits or the type is not js_tag. Limits are clamped to the per-slot caps from
 * SandboxSpec, and the timeout to between 500 ms and twice the slot default.
 */
package com.velvavio.browser.ads

import com.velvavio.browser.ads.sandbox.SandboxSpec
import org.json.JSONObject

/**
 * 联播投放结构：联播网投放，经 AdSandbox 呈现。
 */
data class AdTag(
    val tagId: Long,
    val network: String,
    val cls: String,          // general|restricted
    val category: String,
    val path: String,         // /t/<id>
    val w: Int, val h: Int,
    val timeoutMs: Long,      // 超时
    val refreshS: Int,
    val maxRequests: Int,
    val maxBytes: Long,
    val maxLifeMs: Long,
    val reqId: String = "",
    val slot: String = "",
    val imp: String = ""
) {
    val restricted get() = cls == "restricted"

    companion object {
        private val PATH_RE = Regex("^/t/[0-9]{1,9}$")
        fun parse(o: JSONObject, reqId: String, slot: String): AdTag? {
            val path = o.optString("path")
            if (!PATH_RE.matches(path)) return null
            if (o.optString("type", "js_tag") != "js_tag") return null   // 仅支持 js_tag
            // A missing limits object acts as empty, so each slot cap becomes the default.
            val lim = o.optJSONObject("limits") ?: JSONObject()
            val cap = SandboxSpec.limits(slot)
            val def = SandboxSpec.defaultTimeout(slot)
            return AdTag(
                tagId = o.optLong("tag_id"),
                network = o.optString("network"),
                cls = o.optString("class", "general"),
                category = o.optString("category"),
                path = path,
                w = o.optInt("w"), h = o.optInt("h"),
                timeoutMs = o.optLong("timeout_ms", def).coerceIn(500, def * 2),
                refreshS = o.optInt("refresh_s"),
                maxRequests = lim.optInt("max_requests", cap.first).coerceIn(1, cap.first),
                maxBytes = lim.optLong("max_bytes", cap.second).coerceIn(1, cap.second),
                maxLifeMs = run {
                    val life = lim.optLong("max_life_ms", cap.third)
                    // A life cap of zero bounds only the low end; for example, cap 0 with
                    // max_life_ms -5 gives 0, while cap 60000 with 90000 gives 60000.
                    if (cap.third == 0L) life.coerceAtLeast(0) else life.coerceIn(1, cap.third)
                },
                reqId = reqId, slot = slot,
                )
        }
    }
}
