package com.velvavio.browser.ads

import android.content.Context
import android.util.Log

import com.velvavio.browser.BrowserNet

import java.io.File
import java.security.MessageDigest

/**
 * Content-addressed on-disk cache for ad creatives.
 *
 * Assets are immutable (the path encodes the sha256 of the bytes), so a file whose name
 * starts with the digest never needs revalidation. We therefore keep a single
 * `<sha256>.<ext>` file per asset and an LRU eviction pass bounded by [LIMIT].
 *
 * Fetches go through [BrowserNet.Kind.CDN]. Re-hashing the bytes on download guards
 * against a corrupted/poisoned asset.
 */
class AdCache(ctx: Context, private val net: BrowserNet, suffix: String = "") {
    companion object {
        const val TAG = "YcAdCache"
        const val LIMIT = 30L * 1024 * 1024
        fun sha256(b: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }

    // suffix selects a separate cache directory
    val dir = File(ctx.cacheDir, "ads$suffix").apply { mkdirs() }

    fun file(a: AdAsset) = File(dir, "${a.sha256}.${a.ext}")
    fun has(a: AdAsset) = file(a).let { it.exists() && it.length() > 0 }

    /**
     * Ensure the asset is on disk and return its file, or null on fetch/verify failure.
     */
    @Synchronized
    fun ensure(a: AdAsset): File? {
        val f = file(a)
        // An empty file counts as absent and is fetched again.
        if (f.exists() && f.length() > 0) {
            f.setLastModified(System.currentTimeMillis()) // LRU touch
            return f
        }
        // Uses the declared byte count, so oversized assets are refused before any request.
        if (a.bytes > 10L * 1024 * 1024) return null // sanity cap
        return try {
            val r = net.call(BrowserNet.Kind.CDN, "GET", a.path, signed = false, raw = true)
            val body = r.bytes ?: return null
            if (sha256(body) != a.sha256) {
                Log.w(TAG, "sha mismatch ${a.sha256}"); return null
            }
            val tmp = File(dir, f.name + ".tmp")
            tmp.writeBytes(body)
            // Written under a .tmp name first so a partial write never passes the
            // exists-and-non-empty check; trim skips .tmp files.
            tmp.renameTo(f)
            trim()
            f
        } catch (e: Exception) {
            Log.w(TAG, "fetch ${a.path}: ${e.message}")
            null
        }
    }

    /** Evict every file whose name starts with the given digest. */
    fun remove(sha: String) {
        // Prefix match also removes a leftover .tmp for that digest.
        dir.listFiles()?.filter { it.name.startsWith(sha) }?.forEach { it.delete() }
    }

    /** Wipe the whole cache. */
    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }

    /** Drop oldest-by-mtime files until under LIMIT. */
    private fun trim() {
        val files = dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".tmp") } ?: return
        var total = files.sumOf { it.length() }
        if (total <= LIMIT) return
        // Oldest mtime goes first, and ensure touches mtime on each hit. Example: 32 MiB total
        // with a 3 MiB oldest file deletes that one, leaves 29 MiB, and stops.
        files.sortedBy { it.lastModified() }.forEach {
            if (total <= LIMIT) return
            total -= it.length()
            it.delete()
        }
    }
}
