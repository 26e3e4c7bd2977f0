/*
 * Describes one cached creative and checks its JSON form. parse accepts an asset only when the
 * path is /c/<64 lowercase hex>.<allowed extension> and that hex equals the lowercased sha256
 * field. The other fields fall back to the org.json opt defaults.
 */
package com.velvavio.browser.ads

import java.util.Locale

import org.json.JSONObject

/**
 * One cached creative descriptor.
 */
data class AdAsset(
    val path: String,      // /c/<sha>.<ext>
    val sha256: String,    // lowercase hex, content-addressed
    val mime: String,
    val bytes: Long,
    val w: Int,
    val h: Int,
    val durationS: Int,
) {
    /**
     * For example, "/c/<hex>.JPG" gives "jpg".
     */
    val ext: String get() = path.substringAfterLast('.', "").lowercase(Locale.ROOT)

    companion object {
        private val PATH_RE = Regex("^/c/([0-9a-f]{64})\\.(jpg|jpeg|png|webp|gif|mp4)\$")

        /** Parses the asset object; null if absent, malformed or sha-mismatched. */
        fun parse(o: JSONObject?): AdAsset? {
            if (o == null) return null
            // A missing path reads as an empty string, which fails the regex.
            val path = o.optString("path")
            val sha = o.optString("sha256").lowercase(Locale.ROOT)
            val m = PATH_RE.matchEntire(path) ?: return null
            // This keeps the fetched path and the digest-named cache file tied to the same
            // content.
            if (m.groupValues[1] != sha) return null
            return AdAsset(
                path = path,
                sha256 = sha,
                mime = o.optString("mime"),
                bytes = o.optLong("bytes"),
                w = o.optInt("w"),
                h = o.optInt("h"),
                durationS = o.optInt("duration_s"),
            )
        }
    }
}
