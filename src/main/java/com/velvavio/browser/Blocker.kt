package com.velvavio.browser

import android.content.Context
import android.webkit.WebResourceResponse
import com.velvavio.browser.ana.AnaBrowser
import java.io.ByteArrayInputStream

/** Host blocklist from assets/browser/trackers.txt (empty if the asset is missing or unreadable).
 *  Hosts on the static or runtime allow list are never blocked. */
object Blocker {

    @Volatile private var block: Set<String> = emptySet()
    @Volatile var count = 0
        private set

    /** User allows: any host equal to or under an entry bypasses domain blocking. Hosts stored as
     * bare domains (scheme/path/port stripped in [setAllow]). */
    @Volatile private var allowRuntime: Set<String> = emptySet()

    private val ALLOW_STATIC = setOf("", "", "", "", "", "", "", "")

    fun load(ctx: Context) {
        if (block.isNotEmpty()) return   // loaded once per process
        fun Context.read(name: String) =
            try { assets.open(name).bufferedReader().useLines { it.toList() } }
            catch (_: Exception) { emptyList() }
        block = ctx.read("browser/trackers.txt")
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() && !it.startsWith("#") && '/' !in it }  // plain host lines only
            .toSet()
    }

    /** Normalize user-allow entries (bare host / scheme://host(:port)(/path)?) to bare domains. */
    fun setAllow(hosts: Collection<String>) {
        allowRuntime = hosts.mapNotNull { h ->
            h.substringAfter("://").substringBefore('/').substringBefore(':')
                .lowercase().takeIf { it.isNotEmpty() }
        }.toSet()
    }

    /** Label-suffix match against a host set: "a.b.example.com" → tries itself, "b.example.com",
     *  then "example.com" (stop before TLD-only labels). */
    fun matches(host: String, set: Set<String>): Boolean {
        var h = host.lowercase()
        while (true) {
            if (h in set) return true
            val i = h.indexOf('.')
            if (i < 0 || i == h.length - 1) return false
            h = h.substring(i + 1)
            if (!h.contains('.')) return false   // don't match bare TLDs
        }
    }

    fun allowed(host: String) = matches(host, ALLOW_STATIC) || matches(host, allowRuntime)

    /** Pure policy (host-level): true only when blocklist non-empty && not allowed && listed. */
    fun shouldBlock(host: String?): Boolean =
        host != null && block.isNotEmpty() && !allowed(host) && matches(host, block)

    /** Test seam: inject a fixed blocked set. */
    fun testSet(s: Set<String>) { block = s }

    /** 403, no-store. */
    fun blockedResponse(): WebResourceResponse {
        // Requests are intercepted on several threads at once, so the increments take a lock.
        synchronized(this) {
            count++
            try { AnaBrowser.blocked++ } catch (_: Throwable) {}
        }
        return WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
            mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(ByteArray(0)))
    }
}
