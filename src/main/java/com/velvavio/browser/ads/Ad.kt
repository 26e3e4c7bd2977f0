package com.velvavio.browser.ads

import org.json.JSONObject
import java.security.SecureRandom

/**
 * One normalized ad. The renderer only deals in this shape.
 */
data class Ad(
    val adId: Long,
    val kind: String,
    val layer: String,
    val type: String,
    val cls: String,             // "general" by default; "restricted" flags restricted ads
    val category: String,
    val asset: AdAsset?,
    val title: String?,
    val landingUrl: String?,     // http(s) only
    val action: String?,         // yc:// only
    val displayS: Int,
    val skipAfterMs: Long,
    val minViewS: Int,
    val validFrom: Long,
    val validTo: Long,
    val slots: List<String>,
    val weight: Int,
    // Stamped client-side (not read from the ad object):
    val reqId: String = "",
    val slot: String = "",
    val imp: String = "",
    val html5Path: String? = null,   // /h/<64-hex>/index.html
) {
    val isHouse get() = kind == "house"

    val restricted get() = cls == "restricted"

    /** A copy stamped with the originating request + a fresh per-placement correlation id. */
    fun withReq(reqId: String, slot: String) = copy(reqId = reqId, slot = slot, imp = newImp())

    companion object {
        private val rnd = SecureRandom()

        // 8 random bytes become 16 lowercase hex characters. For example, bytes 0x0a and 0xff give
        // "0aff".
        fun newImp(): String = ByteArray(8).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

        /** Parse one ad JSON object into an [Ad]. Unknown fields are ignored. */
        fun parse(o: JSONObject, reqId: String = "", slot: String = ""): Ad {
            val type = o.optString("type")
            // With no "slots" array the ad falls back to the request slot. An empty slot gives an
            // empty list.
            val slots = o.optJSONArray("slots")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }
                ?: listOf(slot).filter { it.isNotEmpty() }
            // displayS is clamped to 3..5 (default 4, so 10 becomes 5). skipAfterMs is clamped to
            // 0..3000. title, landingUrl and action become null when they are JSON null, empty or
            // have the wrong scheme. html5Path is null unless it matches H5_RE.
            return Ad(
                adId = o.optLong("ad_id"),
                kind = o.optString("kind", "direct"),
                layer = o.optString("layer"),
                type = type,
                cls = o.optString("class", "general"),
                category = o.optString("category"),
                asset = AdAsset.parse(o.optJSONObject("asset")),
                title = o.optString("title").takeIf { !o.isNull("title") && it.isNotEmpty() },
                landingUrl = o.optString("landing_url").takeIf { !o.isNull("landing_url") && (it.startsWith("https://") || it.startsWith("http://")) },
                action = o.optString("action").takeIf { !o.isNull("action") && it.startsWith("yc://") },
                displayS = o.optInt("display_s", 4).coerceIn(3, 5),
                skipAfterMs = o.optLong("skip_after_ms", 1000).coerceIn(0, 3000),
                minViewS = o.optInt("min_view_s", 15),
                validFrom = o.optLong("valid_from"),
                validTo = o.optLong("valid_to"),
                slots = slots,
                weight = o.optInt("weight", 100),
                reqId = reqId, slot = slot,
                html5Path = o.optJSONObject("html5")?.optString("path")?.takeIf { H5_RE.matches(it) },
            )
        }

        // The accepted entry relpath shape (must match /h/<64-hex sha>/index.html).
        private val H5_RE = Regex("^/h/[0-9a-f]{64}/index\\.html$")
    }
}
