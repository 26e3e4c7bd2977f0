/*
 * Holds the pure logic behind the in-app update prompt. Server JSON is parsed into Info and
 * download-status JSON into St. bar combines the two with the disguise flag to choose the status
 * row's title, subtitle, button and action. shouldCheck throttles silent checks, and seen records
 * when a version was first seen, setting again once AGAIN_MS has passed. Changelog text goes
 * through lines, then through oneLine in normal mode or plainLines in disguised mode. No state is
 * kept between calls, so callers must store Rec themselves through json and of.
 */
package com.velvavio.browser

import org.json.JSONException
import org.json.JSONObject

/**
 * 启动更新提示的纯逻辑。
 */
object UpdatePrompt {

    /** 启动静默检查的节流间隔。 */
    const val CHECK_MS = 6 * 60 * 60 * 1000L

    /** 同一版见过后，隔 3 天再提示一次（见 Rec.again）。 */
    const val AGAIN_MS = 3 * 24 * 60 * 60 * 1000L

    /**
     * 更新信息。of() 在没有更新（has 为 false 或版本号为空）时返回 null。
     */
    data class Info(
        val version: String,
        val current: String,
        val forced: Boolean,
        val changelog: String,
        val changelogPlain: String,
        val size: Long,
        /** 服务端返回的 "test" 标志。 */
        val test: Boolean = false,
    ) {
        companion object {
            fun of(o: JSONObject?): Info? {
                // A null object and has=false both return null, so callers cannot tell a failed
                // parse from "no update".
                if (o == null || !o.optBoolean("has")) return null
                // Only version is required; the other fields fall back to the optX defaults of
                // empty text, false and 0.
                val v = o.optString("version"); if (v.isEmpty()) return null
                return Info(v, o.optString("current"), o.optBoolean("forced"),
                    o.optString("changelog"), o.optString("changelog_plain"),
                    o.optLong("size"), o.optBoolean("test"))
            }
        }
    }

    /** 用户上次见过的一版、见到的时间和是否已再提示过。 */
    data class Rec(val v: String, val at: Long, val again: Boolean) {
        @Throws(JSONException::class)
        fun json(): JSONObject =
            JSONObject().put("", v).put("", at).put("again", again)
        companion object {
            fun of(o: JSONObject?): Rec? {
                if (o == null) return null
                // A missing or empty version yields null, and seen() then starts a fresh record.
                val v = o.optString("").takeIf { it.isNotEmpty() } ?: return null
                return Rec(v, o.optLong(""), o.optBoolean("again"))
            }
        }
    }

    /** 是否显示提示点：有版本号且不是强制更新。 */
    fun dot(rec: Rec?, ver: String?, now: Long, forced: Boolean = false): Boolean =
        !ver.isNullOrEmpty() && !forced

    /**
     * 记下用户见过 ver 这一版。换了版本就重新记；同一版过了 AGAIN_MS 且还没再提示过，标记 again。
     */
    fun seen(rec: Rec?, ver: String, now: Long): Rec =
        if (rec == null || rec.v != ver) Rec(ver, now, false)
        else if (!rec.again && now - rec.at >= AGAIN_MS) rec.copy(again = true)
        else rec

    /**
     * 更新检查是否该跑？
     *
     * 启动时或从没查过都要跑；否则距上次 >= CHECK_MS 才跑，
     * 时钟回拨（now < lastAt）也重查。
     */
    fun shouldCheck(launch: Boolean, lastAt: Long, now: Long): Boolean =
        launch || lastAt <= 0 || now - lastAt >= CHECK_MS || now < lastAt

    /**
     * 把变更日志拆成行：修剪、去掉 `**` 标记，跳过空行。
     */
    fun lines(changelog: String): List<String> =
        changelog.split(*charArrayOf()).map { line ->
            line.trim().trimStart(*charArrayOf())
                .replace(Regex(""), "")
                .replace("**", "")                  // 悬挂/未配对标记
                .trim().trimEnd(*charArrayOf())
        }.filter { it.isNotEmpty() }

    /**
     * 一行摘要：取第一行，放得下（不超过 max）就继续拼后面的行。
     */
    fun oneLine(changelog: String, max: Int = 40): String {
        val all = lines(changelog)
        if (all.isEmpty()) return ""
        // The first line is always kept whole, even when it alone is longer than max.
        val sb = StringBuilder(all[0])
        // Each appended line counts 3 extra characters. With max 40, a 30-character first line and
        // an 8-character next line give 30+3+8=41, so the loop stops there and later, shorter
        // lines are never tried.
        for (l in all.drop(1)) { if (sb.length + 3 + l.length > max) break; sb.append("").append(l) }
        return sb.toString()
    }

    // plainLines 的泄露过滤兜底。
    private val LEAK = Regex("")

    /**
     * 伪装模式下 changelog_plain 不能用时的默认提示行。
     */
    val PLAIN_LINES = listOf("修复已知问题", "")
    const val PLAIN_SUB = ""

    /** 伪装模式的提示行：取 changelog_plain 的各行；为空或有一行命中 LEAK 时用 PLAIN_LINES。 */
    fun plainLines(info: Info): List<String> {
        val ls = lines(info.changelogPlain)
        // A single line matching LEAK discards the whole of changelog_plain, not just that line.
        return if (ls.isEmpty() || ls.any { LEAK.containsMatchIn(it) }) PLAIN_LINES else ls
    }

    /** “版本行”：伪装模式只显示版本号，正常模式在前面加一段固定文字。 */
    fun verLabel(v: String, disguised: Boolean): String =
        if (disguised) v else "" + v

    /**
     * 状态行的显示内容：标题、副标题、按钮文字和动作。
     */
    class Bar(val title: String, val sub: String, val btn: String, val action: String)

    /** 下载状态。 */
    data class St(val state: String, val pct: Int, val msg: String) {
        /**
         * Only these three in-progress states are busy; ready, perm, error and the rest are not.
         */
        val busy: Boolean get() = state == "downloading" || state == "verifying" || state == "starting"
        companion object {
            fun of(o: JSONObject?): St {
                // A null status becomes idle at 0%, which bar handles in its default branch by
                // offering start.
                if (o == null) return St("idle", 0, "")
                // Example: total 200 and done 50 give 5000/200 = 25; coerceIn keeps done > total
                // at 100.
                val total = o.optLong("total"); val done = o.optLong("done")
                // An empty state string also maps to idle, not only a missing one.
                val st = o.optString("state", "idle").ifEmpty { "idle" }
                // 没有 total 时进度按 0 算
                val pct = if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else 0
                return St(st, pct, o.optString("message"))
            }
        }
    }

    fun bar(info: Info, st: St, disguised: Boolean): Bar {
        val v = verLabel(info.version, disguised)
        // When the plain lines equal the PLAIN_LINES fallback, the joined fallback text is not
        // used as the note and a fixed literal replaces it.
        val note = if (disguised) plainLines(info).joinToString("").let { if (it == PLAIN_LINES.joinToString("")) "" else it }
                   else oneLine(info.changelog)
        // installing, confirm and installCancelled all keep the install action, so a cancelled
        // install can be retried; unknown states, including idle, fall to else and start a new
        // download.
        return when (st.state) {
            "installFailed" -> Bar("安装没有完成", st.msg.ifEmpty { "" }, "", "install")
            "verifying"   -> Bar("正在校验安装包…", note, "", "none")
            "downloading" -> Bar("正在下载新版本 $v${st.pct}%", note, "", "none")
            "ready", "installing", "confirm", "installCancelled" ->
                Bar("新版本已下载，点击安装", note, "", "install")
            "starting"    -> Bar("正在下载新版本 $v", note, "", "none")
            "test_done"   -> Bar("测试模式：下载已模拟完成", "不会真的安装（正式版这里会打开系统安装画面）", "", "none")
            "perm"        -> Bar("需要允许安装更新", "点「去设置」打开「允许来自此来源的应用」，返回后自动继续", "", "perm")
            "error"       -> Bar("", st.msg.ifEmpty { "" }, "", "start")
            else          -> Bar("$v", note, "", "start")   // 其余状态：起一次新下载
        }
    }
}
