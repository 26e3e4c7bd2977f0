/*
 * Shows the downloads page as a full-screen layer. open registers a VideoDl listener and starts a
 * periodic tick. refresh snapshots every stored item and either rewrites the existing row views in
 * place or rebuilds the list. row wires each item's pause, resume, stop, delete and play actions
 * back to VideoDl. Change events are throttled by a gate and a trailing debounce that the tick
 * drains. play overlays an ExoPlayer on the same layer, and back and close tear the player down
 * before the page.
 */
package com.velvavio.browser.video

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.velvavio.browser.R
import com.velvavio.browser.UiTheme

/**
 * 「下载与视频」页：VideoStore.all 的任务列表（LibraryProgress 决定原位更新还是重建），
 * 暂停 / 继续 / 停止录制 / 删除，点已完成的条目从保险库播放（VaultPlayer）。
 */
class VideoLibrary(private val act: Activity, private val pal: UiTheme.Pal, private val dp: (Float) -> Int) {
    /**
     * Clickable, so touches on the page are consumed here and do not reach the views underneath;
     * the layer starts hidden until open.
     */
    val layer = FrameLayout(act).apply { visibility = View.GONE; setBackgroundColor(pal.bg); isClickable = true }
    private val list = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Header label for the store's used space, updated on every refresh.
     */
    private val used = tv("", 12f, pal.sub)
    /**
     * Snapshots from the previous refresh, compared with the new ones to choose between an
     * in-place update and a rebuild.
     */
    private var snaps: List<LibraryProgress.VideoSnap> = emptyList()
    /**
     * The views of each row, keyed by item id. They are filled while rows are built and cleared on
     * a rebuild, so in-place updates reach only the current rows.
     */
    private val rows = HashMap<String, Row>()
    /**
     * Both use the same minimum interval: gate decides whether an event may refresh now, and
     * debounce remembers suppressed events for tick.
     */
    private val gate = LibraryProgress.RefreshGate(LibraryProgress.MIN_LIGHT_MS)
    private val debounce = LibraryProgress.TrailingDebounce(LibraryProgress.MIN_LIGHT_MS)
    /**
     * Both are non-null only while the full-screen player is shown; back checks playerView to
     * close the player first.
     */
    private var player: ExoPlayer? = null
    private var playerView: View? = null

    /**
     * action is null for items whose snapshot has no action label.
     */
    private class Row(val state: TextView, val meta: TextView, val bar: ProgressBar, val action: TextView?)

    /** 下载线程的变更通知：切回主线程，节流刷新，漏掉的由 tick 补发 */
    private val listener: () -> Unit = {
        layer.post {
            val now = System.currentTimeMillis()
            // Events the gate suppresses are recorded in debounce rather than dropped.
            if (gate.shouldFire(isOpen, now)) refresh() else debounce.onEvent(now)
        }
    }
    private val tick = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop once ticks are no longer allowed.
            if (!LibraryProgress.shouldTick(isOpen)) return
            // Running items refresh on every tick even without events, so their progress and
            // elapsed text keep moving.
            if (debounce.fireIfDue(System.currentTimeMillis()) || snaps.any { it.state == "running" }) refresh()
            layer.postDelayed(this, LibraryProgress.TICK_MS)
        }
    }

    val isOpen get() = layer.visibility == View.VISIBLE

    init {
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        col.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(6f), dp(6f), dp(16f), dp(6f))
            addView(ImageView(act).apply {
                setImageResource(R.drawable.ycb_ic_back); setColorFilter(pal.icon)
                setPadding(dp(10f), dp(10f), dp(10f), dp(10f)); contentDescription = "返回"
                setOnClickListener { close() }
            }, LinearLayout.LayoutParams(dp(44f), dp(44f)))
            addView(tv("下载与视频", 18f, pal.text, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(used)
        })
        // Weight 1 with zero height lets the scrolling list take all the space below the header.
        col.addView(ScrollView(act).apply { addView(list) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        layer.addView(col, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    fun open() {
        layer.visibility = View.VISIBLE
        VideoDl.listeners.add(listener)
        // Clearing snaps makes the first refresh compare against no earlier rows.
        snaps = emptyList(); refresh()
        // Pending ticks are removed first, so a repeated open does not start a second tick loop.
        layer.removeCallbacks(tick); layer.postDelayed(tick, LibraryProgress.TICK_MS)
    }

    fun close() {
        // The player is released before hiding, so playback does not continue behind a hidden
        // page.
        closePlayer()
        layer.visibility = View.GONE
        VideoDl.listeners.remove(listener)
        layer.removeCallbacks(tick)
    }

    /** 返回键：先关播放器，再关本页；都没开时返回 false */
    fun back(): Boolean {
        if (playerView != null) { closePlayer(); return true }
        if (isOpen) { close(); return true }
        return false
    }

    private fun snap(it: VideoItem): LibraryProgress.VideoSnap {
        val live = it.kind == "live"
        val failed = it.state == "failed"
        // Live items show elapsed time, capture mode, reconnect count against the configured limit
        // and the end reason; other items show percent, bytes and error.
        val text = if (live) LibraryProgress.liveStateText(it.state, LiveRec.fmt(LiveRec.elapsed(it)), it.done,
            it.m.optString("mode") == "cap", it.m.optInt("reconnect"), VideoDl.cfg.liveReconnect,
            it.m.optString("live_end"), it.error)
        else LibraryProgress.videoStateText(it.state, it.pct, it.done, it.error)
        // An empty title falls back to the site name.
        return LibraryProgress.VideoSnap(it.id, it.title.ifEmpty { it.site }, LibraryProgress.videoMeta(it.site,
            it.m.optString("res"), it.finished, it.done, it.total), text, it.state, it.kind, it.pct,
            LibraryProgress.showBar(it.finished, it.state, it.kind), live && it.active,
            LibraryProgress.actionLabel(it.kind, it.active, it.finished, failed), failed, it.finished)
    }

    fun refresh() {
        // Recorded first, so the gate measures from this refresh whichever path triggered it.
        gate.markFired(System.currentTimeMillis())
        val items = VideoDl.store.all()
        val next = items.map { snap(it) }
        val old = snaps
        snaps = next
        used.text = "已用 " + LibraryProgress.mb(VideoDl.store.usedBytes())
        // hasTerminalShift on the id-to-state maps also forces a rebuild. A row's cover loading,
        // click handling and state color are fixed from finished and failed when the row is built,
        // so they cannot change in place.
        if (LibraryProgress.plan(old, next).inPlace &&
            !LibraryProgress.hasTerminalShift(old.associate { it.id to it.state }, next.associate { it.id to it.state })) {
            for (s in next) rows[s.id]?.let { r ->
                r.state.text = s.stateText; r.meta.text = s.meta; r.bar.progress = s.pct.coerceAtLeast(0)
                r.action?.text = s.action
            }
            return
        }
        list.removeAllViews(); rows.clear()
        if (items.isEmpty()) {
            list.addView(tv("还没有下载的视频。打开视频网页，在菜单里点「下载视频」", 14f, pal.sub).apply {
                setSingleLine(false); gravity = Gravity.CENTER; setPadding(dp(24f), dp(48f), dp(24f), 0)
            })
            return
        }
        // zip pairs each item with its own snapshot, because next was mapped from items in the
        // same order.
        items.zip(next).forEach { (item, s) -> list.addView(row(item, s)) }
    }

    private fun row(item: VideoItem, s: LibraryProgress.VideoSnap): View {
        val cover = ImageView(act).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP; background = round(Color.parseColor("#3D4F6B"), 8f); clipToOutline = true
        }
        // Covers load only for finished items; the callback ignores a null bitmap and keeps the
        // placeholder color.
        if (s.finished) VideoCover.ensureAsync(item) { b -> if (b != null) cover.setImageBitmap(b) }
        val state = tv(s.stateText, 12f, if (s.failed) Color.parseColor("#D93025") else pal.sub)
        val meta = tv(s.meta, 12f, pal.sub)
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progress = s.pct.coerceAtLeast(0); visibility = if (s.showBar) View.VISIBLE else View.GONE
        }
        val action = s.action?.let { label ->
            tv(label, 13f, pal.green, true).apply {
                setPadding(dp(12f), dp(6f), dp(12f), dp(6f)); background = round(pal.pillBg, 14f)
                setOnClickListener {
                    // The label is read at click time, so an in-place refresh that changes the
                    // text also changes which VideoDl call runs; any other label does nothing.
                    when (text.toString()) {
                        "暂停" -> VideoDl.pause(item.id)
                        "继续" -> VideoDl.resume(item.id)
                        "停止" -> VideoDl.stopLive(item.id)
                    }
                }
            }
        }
        // Registered here so later in-place refreshes can find these views by id.
        rows[s.id] = Row(state, meta, bar, action)
        return LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16f), dp(10f), dp(12f), dp(10f))
            // 已完成：播放；失败：按「继续」重新开始
            setOnClickListener { if (s.finished) play(item) else if (s.failed) VideoDl.resume(item.id) }
            addView(cover, LinearLayout.LayoutParams(dp(96f), dp(54f)))
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, dp(8f), 0)
                addView(tv(s.title, 14f, pal.text, true).apply { maxLines = 2; setSingleLine(false) })
                addView(meta); addView(state)
                addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, dp(4f)).apply { topMargin = dp(4f) })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            action?.let { addView(it) }
            addView(ImageView(act).apply {
                setImageResource(R.drawable.ycb_ic_close); setColorFilter(pal.sub); contentDescription = "删除"
                setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
                setOnClickListener {
                    // The item is deleted only after the dialog is confirmed.
                    AlertDialog.Builder(act).setMessage("删除「${s.title}」？")
                        .setPositiveButton("删除") { _, _ -> VideoDl.delete(item.id) }
                        .setNegativeButton("取消", null).show()
                }
            }, LinearLayout.LayoutParams(dp(38f), dp(38f)))
        }
    }

    /** 全屏播放：SurfaceView + VaultPlayer（边解密边播），点画面暂停/继续 */
    fun play(item: VideoItem) {
        // Any earlier player is released first, so only one is open at a time.
        closePlayer()
        // If the player cannot be built, its message is shown and no overlay is added.
        val p = try { VaultPlayer.player(act, item) } catch (e: Exception) {
            Toast.makeText(act, e.message ?: "无法播放", Toast.LENGTH_SHORT).show(); return
        }
        val sv = SurfaceView(act)
        val box = FrameLayout(act).apply {
            setBackgroundColor(Color.BLACK); isClickable = true
            addView(sv, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
            addView(ImageView(act).apply {
                setImageResource(R.drawable.ycb_ic_close); setColorFilter(Color.WHITE); contentDescription = "关闭"
                setPadding(dp(10f), dp(10f), dp(10f), dp(10f)); setOnClickListener { closePlayer() }
            }, FrameLayout.LayoutParams(dp(48f), dp(48f), Gravity.TOP or Gravity.END))
            // Tapping the video toggles between play and pause; the close icon sits above it.
            setOnClickListener { p.playWhenReady = !p.playWhenReady }
        }
        p.setVideoSurfaceView(sv)
        p.addListener(object : Player.Listener {
            override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                Toast.makeText(act, "播放失败：${error.errorCodeName}", Toast.LENGTH_SHORT).show()
            }
        })
        p.playWhenReady = true
        player = p; playerView = box
        // Added last, the box covers the list inside the same layer.
        layer.addView(box, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun closePlayer() {
        // Both fields are cleared, so calling this with no player open does nothing.
        player?.release(); player = null
        playerView?.let { layer.removeView(it) }; playerView = null
    }

    private fun round(color: Int, r: Float) = GradientDrawable().apply { setColor(color); cornerRadius = dp(r).toFloat() }

    /**
     * Single line with an end ellipsis by default; callers that need wrapping undo it with
     * setSingleLine(false).
     */
    private fun tv(s: String, size: Float, color: Int = pal.text, bold: Boolean = false) = TextView(act).apply {
        text = s; textSize = size; setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setSingleLine(true); ellipsize = TextUtils.TruncateAt.END
    }
}
