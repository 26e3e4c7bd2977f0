/*
 * Holds the Android-free decisions for the download library's live refresh loop. plan and
 * planFiles compare the previous snapshot list with the new one to choose between updating rows in
 * place and rebuilding. The text helpers turn raw task state and byte counts into the strings and
 * flags stored in each snapshot. RefreshGate throttles refreshes while the page is open,
 * TrailingDebounce merges bursts of events into one later refresh, and hasTerminalShift reports
 * when a known task has just become done, failed or paused.
 */
package com.velvavio.browser.video

import java.util.Locale

/**
 * 下载库「实时刷新」循环的纯决策层（Android 无关，可单测）：
 * 原位更新 vs 重建的判定、显示文案，以及刷新节流/去抖。
 */
object LibraryProgress {

    /** 后台 tick 周期。 */
    const val TICK_MS = 800L

    /** 轻刷新最小间距。 */
    const val MIN_LIGHT_MS = 500L

    /** 一个视频任务在「下载库页」上的显示快照。 */
    data class VideoSnap(
        val id: String,
        val title: String,
        val meta: String,
        val stateText: String,
        val state: String,
        val kind: String,
        val pct: Int,
        val showBar: Boolean,
        val recording: Boolean,
        val action: String?,
        val failed: Boolean,
        val finished: Boolean,
    )

    data class FileSnap(val id: String, val name: String, val status: String, val state: String)

    /**
     * True means existing rows can be updated in place; false means the list must be rebuilt.
     */
    data class Plan(val inPlace: Boolean)

    /**
     * 视频任务列表与上次快照是否同 id 序可原位更新；
     * 进度条/录制/胶囊有无/完成态任一变化都改变布局 → 需重建。
     */
    fun plan(old: List<VideoSnap>, new: List<VideoSnap>): Plan =
        Plan(old.isNotEmpty() && old.map { it.id } == new.map { it.id }
            && !(old.zip(new).any { (a, b) ->
                a.showBar != b.showBar || a.recording != b.recording ||
                    (a.action == null) != (b.action == null) || a.finished != b.finished
            }))

    /**
     * Only the id order is compared, so name, status or state changes alone never force a rebuild;
     * an empty old list always does.
     */
    fun planFiles(old: List<FileSnap>, new: List<FileSnap>): Plan =
        Plan(old.isNotEmpty() && old.map { it.id } == new.map { it.id })

    // ---- 显示侧纯函数 ----

    fun fileStatus(state: String, done: Long, total: Long): String =
        when (state) {
            "done" -> "已完成"
            "failed" -> "失败"
            "blocked" -> "已拦截"
            else -> if (total > 0) "${done * 100 / total}%" else mb(done)
        }

    /**
     * At or above 1 GiB this prints one decimal with Locale.ROOT, so 1610612736 gives "1.5 GB";
     * below that, whole MB are floored at 1, so 500 bytes and 0 bytes both give "1 MB".
     */
    fun mb(b: Long): String =
        if (b >= 1073741824L) String.format(Locale.ROOT, "%.1f GB", b / 1073741824.0)
        else "${maxOf(1L, b / 1048576)} MB"

    fun videoMeta(site: String, res: String, finished: Boolean, done: Long, total: Long): String {
        // Finished tasks show the total size and running ones the bytes so far; the size is left
        // out while nothing has arrived.
        val size = if (finished || done > 0) mb(if (finished) total else done) else ""
        // Empty parts are dropped before joining, so site "x" with no resolution and no size gives
        // just "x".
        return listOf(site, res, size).filter { it.isNotEmpty() }.joinToString(" · ")
    }

    /**
     * A negative pct marks an unknown total, so running tasks show downloaded bytes and paused
     * tasks show no percent.
     */
    fun videoStateText(state: String, pct: Int, done: Long, error: String): String = when (state) {
        "queued" -> "等待中"
        "running" -> if (pct >= 0) "下载中 $pct%" else "下载中 ${mb(done)}"
        "paused" -> "已" + "暂停" + (if (pct >= 0) " $pct%" else "")
        "done" -> "已完成"
        "failed" -> "失败：$error"
        else -> state
    }

    fun liveStateText(
        state: String,
        elapsed: String,
        done: Long,
        cap: Boolean,
        reconnect: Int,
        maxReconnect: Int,
        liveEnd: String,
        error: String,
    ): String = when (state) {
        "queued" -> "准备录制…"
        "running" -> {
            // The reconnect suffix appears only while reconnect is above zero, e.g. " · 重连中（2/5）".
            val head = if (cap) "录制网页播放中 " else "录制中 "
            "$head$elapsed · ${mb(done)}" +
                if (reconnect > 0) " · 重连中（$reconnect/$maxReconnect）" else ""
        }
        "done" -> {
            // Unknown or empty end reasons add no suffix.
            val tail = when (liveEnd) {
                "limit" -> " · 免费版时长已到"
                "ended" -> " · 直播已结束"
                "net" -> " · 直播中断，已保存录到的部分"
                "killed" -> " · 录制被中断，已保存"
                "storage" -> " · 空间不足已停止"
                else -> ""
            }
            "直播录像 $elapsed$tail"
        }
        "failed" -> "失败：$error"
        else -> state
    }

    /**
     * The branch order matters: live tasks are handled first, so they only ever get a stop label
     * or none, never pause or continue.
     */
    fun actionLabel(kind: String, active: Boolean, finished: Boolean, failed: Boolean): String? =
        when {
            kind == "live" && active -> "停止"
            kind == "live" -> null
            // 已完成或失败的任务不给胶囊
            finished -> null
            failed -> null
            // Only an unfinished, non-failed task reaches here, so pause versus continue depends
            // just on whether it is active.
            active -> "暂停"
            else -> "继续"
        }

    fun showBar(finished: Boolean, state: String, kind: String): Boolean =
        !finished && state != "failed" && kind != "live"

    /**
     * 刷新时序门：页不可见绝不触刷，且两次刷新间距不低于 [minIntervalMs]。
     * [force] 穿透间距。
     */
    class RefreshGate(private val minIntervalMs: Long = MIN_LIGHT_MS) {
        /** Long.MIN_VALUE / 4：尚未触发过的哨兵值 */
        var lastFireMs = Long.MIN_VALUE / 4
            private set
        fun shouldFire(open: Boolean, now: Long, force: Boolean = false): Boolean {
            if (!open) return false                       // 闭页不触刷
            // The sentinel check lets the very first call fire; with a 500 ms gap, a fire at 1000
            // blocks a call at 1400 and allows one at 1500.
            if (!force && lastFireMs != Long.MIN_VALUE / 4 && now - lastFireMs < minIntervalMs) return false
            // A closed page returns before this line, so even a forced call does not move the
            // throttle start.
            lastFireMs = now
            return true
        }
        /** 外部成功做了一次刷新后对齐节流起点 */
        fun markFired(now: Long) { lastFireMs = now }
    }

    /**
     * 末边沿去抖：每来一事件顺延窗口，静默 [delayMs] 后合发一次。
     */
    class TrailingDebounce(private val delayMs: Long) {
        /**
         * -1 means no window is pending; with a 200 ms delay, events at 0 and 300 push the
         * deadline to 500.
         */
        var scheduledAt = -1L
            private set
        /** 每来一事件顺延窗口 */
        fun onEvent(now: Long) { scheduledAt = now + delayMs }
        /** 是否该发（窗口到点）；只读变体 */
        fun wouldFire(now: Long): Boolean = scheduledAt >= 0 && now >= scheduledAt
        /** 窗口到点则落一次并清空；返回是否发生 */
        fun fireIfDue(now: Long): Boolean {
            if (!wouldFire(now)) return false
            // Clearing the deadline makes a second fireIfDue at the same time return false until a
            // new event arrives.
            scheduledAt = -1L
            return true
        }
    }

    /** 页关 → false */
    fun shouldTick(pageOpen: Boolean): Boolean = pageOpen

    /** 是否有已知任务的状态变成了 failed/done/paused */
    fun hasTerminalShift(
        oldStates: Map<String, String>,
        newStates: Map<String, String>,
    ): Boolean =
        newStates.any { (id, st) ->
            val prev = oldStates[id]
            // Ids missing from the old map, such as newly added tasks, never count, and an
            // unchanged state does not count either; old running to new paused returns true.
            prev != null && prev != st && st in setOf(
                "done",
                "failed",
                "paused",
            )
        }
}
