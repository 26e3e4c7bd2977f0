package com.velvavio.browser.ads.sandbox

import android.os.Bundle

/**
 * Bundle ⇄ structured-value bridges. Specs and string maps travel as Bundles;
 * decoding a spec validates the URLs and range-clamps its limits.
 */
object SandboxSpecs {

    /**
     * The keys must stay identical to the ones fromBundle reads. A round trip re-clamps every
     * limit, so out-of-range values do not survive it.
     */
    fun toBundle(s: SandboxSpec): Bundle = Bundle().apply {
        putString("render_id", s.renderId)
        putString("slot", s.slot)
        putString("kind", s.kind)
        putString("frame_url", s.frameUrl)
        putString("base_url", s.baseUrl)
        putLong("timeout_ms", s.timeoutMs)
        putInt("max_requests", s.maxRequests)
        putLong("max_bytes", s.maxBytes)
        putLong("max_life_ms", s.maxLifeMs)
        putBoolean("allow_forms", s.allowForms)
        putInt("display_s", s.displayS)
        putLong("skip_after_ms", s.skipAfterMs)
        putString("test", s.test)
    }

    /**
     * null = the bundle carries no usable ad (missing mandatory fields, a frame
     * URL that fails [SandboxRules.isHttp], or a base_url not starting with
     * "https://"). Absent numeric limits default to the slot's ceilings and all
     * are range-clamped.
     */
    fun fromBundle(b: Bundle?): SandboxSpec? {
        // Both URLs are checked before the slot is read. A bad URL rejects the bundle even when a
        // slot is present.
        b ?: return null
        val frame = b.getString("frame_url") ?: return null
        val base = b.getString("base_url") ?: return null
        if (!SandboxRules.isHttp(frame)) return null
        if (!base.startsWith("https://")) return null
        val slot = b.getString("slot") ?: return null
        // The slot ceilings only supply defaults for absent keys. A bundle can still raise
        // requests up to 500 and bytes up to 50L shl 20 (52,428,800).
        val (reqCap, byteCap, lifeCap) = SandboxSpec.limits(slot)
        return SandboxSpec(
            renderId = b.getString("render_id") ?: "",
            slot = slot,
            kind = b.getString("kind") ?: "js_tag",
            frameUrl = frame,
            baseUrl = base,
            timeoutMs = b.getLong("timeout_ms", SandboxSpec.defaultTimeout(slot)).coerceIn(300L, 15_000L),
            maxRequests = b.getInt("max_requests", reqCap).coerceIn(1, 500),
            maxBytes = b.getLong("max_bytes", byteCap).coerceIn(1L, 50L shl 20),
            maxLifeMs = b.getLong("max_life_ms", lifeCap).coerceIn(0L, 120_000L),
            allowForms = b.getBoolean("allow_forms"), // absent → false
            displayS = b.getInt("display_s", 4).coerceIn(1, 30),
            skipAfterMs = b.getLong("skip_after_ms", 1000L).coerceIn(0L, 10_000L),
            test = b.getString("test") ?: "",
        )
    }

    /**
     * Every value is stored as a String, which is the only type extrasOf reads back.
     */
    fun extras(m: Map<String, String>): Bundle = Bundle().apply {
        m.forEach { (k, v) -> putString(k, v) }
    }

    /** Non-string values are dropped. */
    fun extrasOf(b: Bundle?): Map<String, String> {
        b ?: return emptyMap()
        // Bundle.getString returns null for a non-string value, so those keys are dropped rather
        // than converted.
        return b.keySet()?.mapNotNull { k -> b.getString(k)?.let { k to it } }?.toMap()
            ?: emptyMap()
    }
}
