/*
 * Takes webm chunks that a page script records and appends them to an encrypted file for the task.
 * open makes a Session holding a random token and registers it under the task id. The page then
 * calls chunk, stop or error with that token, and Bridge finds the session by token. close removes
 * the session and closes its writer; finalize later checks the file on disk, repairs seeking and
 * records the play entry.
 */
package com.velvavio.browser.video

import android.util.Base64
import android.webkit.JavascriptInterface
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * 页面截录：页面脚本录下正在播放的视频（webm 分块），经 __ycRec 交给原生，
 * 按令牌写进该任务的保险库文件；收尾时修成可拖动并登记播放文件。
 */
object PageRec {
    const val FILE = "cap.webm"

    /** state: "" 录制中, "stopped", "nodata", "notab", "err:<页面给的原因>" */
    class Session(val tok: String, internal val w: VaultWriter) {
        @Volatile var state = ""
        @Volatile var bytes = 0L
        @Volatile var firstAt = 0L
        @Volatile var lastAt = 0L
    }

    private val sessions = ConcurrentHashMap<String, Session>()

    /**
     * A random UUID with its dashes removed: 32 hex characters.
     */
    fun newToken(): String = UUID.randomUUID().toString().replace("-", "")

    /** 为任务 id 开一个会话；已有的先关闭，续写同一个文件。 */
    fun open(id: String, tok: String): Session {
        // Closing first means the old writer is closed before a new one is opened on the same
        // file.
        close(id)
        val s = Session(tok, VaultWriter(VideoDl.store.file(id, FILE), VideoDl.store.key()))
        sessions[id] = s
        return s
    }

    fun close(id: String) {
        // The session leaves the map before the lock is taken, so chunk, which rechecks membership
        // under the same lock, stops writing once close holds it.
        sessions.remove(id)?.let { s -> synchronized(s) { s.w.close() } }
    }

    /**
     * Example: "err:timeout" yields the failure prefix followed by "timeout"; the empty running
     * state falls through to the generic message.
     */
    fun errText(state: String): String = when {
        state == "nodata" -> "页面没有产生可录制的视频数据"
        state == "notab" -> "找不到正在播放的页面"
        state.startsWith("err:") -> "页面录制失败：" + state.removePrefix("err:")
        else -> "页面录制失败"
    }

    /**
     * 截录收尾：有内容才算成功。WebmSeek.fix 失败时保留原文件（可播放但不可拖动）。
     * 只依赖磁盘上的文件，启动时清理被杀的任务也走这里。
     */
    fun finalize(item: VideoItem): Boolean {
        val f = VideoDl.store.file(item.id, FILE)
        // A missing or empty file means nothing was recorded, so no play entry is written.
        if (VaultWriter.plainLength(f) <= 0L) return false
        WebmSeek.fix(f, VideoDl.store.key())
        // The length is read again because the repair step may change it.
        val n = VaultWriter.plainLength(f)
        item.done = n; item.total = n
        item.m.put("play", JSONObject().put("type", "file").put("f", JSONArray().put(FILE)))
        return true
    }

    /** 注册为页面的 __ycRec；令牌不符的调用一律忽略。 */
    object Bridge {
        private fun find(tok: String) = sessions.values.firstOrNull { it.tok == tok }

        /** 一块 base64 编码的 webm 数据。 */
        @JavascriptInterface
        fun chunk(tok: String, b64: String) {
            val s = find(tok) ?: return
            val b = try { Base64.decode(b64, Base64.DEFAULT) } catch (_: IllegalArgumentException) { return }
            if (b.isEmpty()) return
            // Membership is rechecked under the session lock, so a chunk arriving after close is
            // dropped rather than written to a closed writer.
            synchronized(s) { if (sessions.containsValue(s)) s.w.write(b) else return }
            val now = System.currentTimeMillis()
            // firstAt is set only by the first non-empty chunk that is written.
            if (s.firstAt == 0L) s.firstAt = now
            s.lastAt = now
            s.bytes += b.size
        }

        @JavascriptInterface
        fun stop(tok: String) { find(tok)?.state = "stopped" }

        /**
         * The page's reason is cut to 80 characters before it is stored.
         */
        @JavascriptInterface
        fun error(tok: String, msg: String) { find(tok)?.state = "err:" + msg.take(80) }
    }
}
