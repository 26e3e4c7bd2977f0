package com.velvavio.browser.ads.sandbox

/**
 * Description of one sandboxed ad: the `frame_url` the sandbox loads, the
 * `base_url` it belongs to, and the resource ceilings. Untrusted input is turned
 * into this via [SandboxSpecs.fromBundle], which range-clamps every limit.
 */
data class SandboxSpec(
    val renderId: String,
    val slot: String,            // drives limit and timeout selection
    val kind: String,            // defaults to "js_tag" when absent from the bundle
    val frameUrl: String,        // URL the sandbox loads
    val baseUrl: String,         // https base URL of the ad source
    val timeoutMs: Long,         // load watchdog deadline
    val maxRequests: Int,        // network request ceiling
    val maxBytes: Long,          // downloaded-bytes ceiling
    val maxLifeMs: Long,         // whole-ad lifetime ceiling
    val allowForms: Boolean = false,
    val displayS: Int = 4,       // requested countdown in seconds (clamped 1–30)
    val skipAfterMs: Long = 1000L, // earliest skip
    val test: String = "",
) {
    companion object {
        /**
         * The same key drives limits, defaultTimeout and embedded, so a change to its value
         * affects all three.
         */
        const val SPLASH_UNIT = "splash_unit"

        /** Ceilings per slot: requests, bytes, lifetime. */
        fun limits(slot: String): Triple<Int, Long, Long> = when (slot) {
            "rewarded" -> Triple(120, 15L shl 20, 60_000L) // 15MB / 60s
            "splash" -> Triple(60, 3L shl 20, 5_000L)      // 3MB / 5s
            // Same request and byte ceilings as "splash", but a lifetime of 0. The clamp in
            // fromBundle keeps 0 as a valid value.
            SPLASH_UNIT -> Triple(60, 3L shl 20, 0L)       // 3MB
            "banner", "newtab_banner",
            "home_banner" -> Triple(60, 3L shl 19, 0L)     // 1.5MB
            else -> Triple(60, 3L shl 20, 15_000L)         // 3MB / 15s
        }

        /** The default load watchdog for a slot. */
        fun defaultTimeout(slot: String): Long = when (slot) {
            "splash", SPLASH_UNIT -> 1500L
            "rewarded" -> 5000L
            else -> 3000L
        }

        /** Banner slots and the splash unit render inline; every other slot does not. */
        fun embedded(slot: String): Boolean =
            slot == "banner" || slot == "newtab_banner" ||
                slot == "home_banner" || slot == SPLASH_UNIT
    }
}
