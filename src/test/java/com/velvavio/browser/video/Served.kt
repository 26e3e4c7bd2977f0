/*
 * Runs a small HTTP server on a free loopback port that serves byte arrays from files by path. It
 * honours single Range requests and records every Range header it sees. An optional per-chunk
 * delay lets a download be paused partway through.
 */
package com.velvavio.browser.video

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import okhttp3.OkHttpClient

/** Files a test serves on 127.0.0.1 (Range aware, optionally slow); Range headers are recorded. */
class Served(private val slowMs: Long = 0) : AutoCloseable {
    val files = HashMap<String, ByteArray>()
    val ranges: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Port 0 asks the system for any free port, and url reads the port actually chosen.
     */
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val b = files[ex.requestURI.path]
            if (b == null) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
            // Requests without a Range header get the whole body and leave ranges unchanged.
            val rg = ex.requestHeaders.getFirst("Range")?.also { ranges += it }
            var from = 0; var to = b.size - 1
            // Parses bytes=from-to, or bytes=from- with the end defaulting to the last byte.
            rg?.removePrefix("bytes=")?.split('-')?.let { p ->
                from = p[0].toInt(); if (p[1].isNotEmpty()) to = p[1].toInt()
            }
            // For bytes=100- on 300 bytes, this sends 206 with a length of 200.
            ex.sendResponseHeaders(if (rg != null) 206 else 200, (to - from + 1).toLong())
            ex.responseBody.use { o ->
                var i = from
                while (i <= to) {
                    // The body goes out in chunks of at most 16 KiB, each flushed and followed by
                    // the optional sleep, so slow mode spreads the transfer over time.
                    val n = minOf(16384, to - i + 1)
                    o.write(b, i, n); o.flush(); i += n
                    if (slowMs > 0) Thread.sleep(slowMs)
                }
            }
        }
        start()
    }
    fun url(path: String) = "http://127.0.0.1:${srv.address.port}$path"
    override fun close() = srv.stop(0)

    companion object {
        val client: OkHttpClient = OkHttpClient()
        // Produces deterministic bytes, so every test can rebuild and compare bodies, and a
        // different seed gives a different pattern.
        fun bytes(n: Int, seed: Int = 1) = ByteArray(n) { (it * 31 + seed).toByte() }
    }
}
