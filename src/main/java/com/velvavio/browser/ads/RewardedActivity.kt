/*
 * Runs one rewarded-ad session in a full-screen activity. A background request opens a reward
 * ticket and caches the creative, then the main thread renders it and drives a tick loop every 250
 * ms. Each tick feeds the watch clock with foreground time or video position, sends heartbeats on
 * the io executor, and updates the countdown until a claim button appears. Claiming returns the
 * quota through setResult; every other exit goes through fail, which returns any clicked landing
 * URL. Callers must set manager before launching, and load can run again after a rejected claim to
 * open a fresh ticket.
 */
package com.velvavio.browser.ads

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.velvavio.browser.EdgeInsets
import com.velvavio.browser.ana.AnaBrowser

import java.io.File

/**
 * 激励广告播放 & 领取：开始→渲染（复用 NativeAdRenderer）→ 可见播放计时 → 心跳 → 领取按钮 → 结算领取 → 返回配额。
 * 观看计时走播放器回调，最小观看时长来自 minViewS。
 */
class RewardedActivity : Activity() {

    /**
     * Null until onCreate finds a manager; every server-facing method returns early while it is
     * null.
     */
    private var ads: AdManager? = null
    private lateinit var root: FrameLayout
    private lateinit var countdown: android.widget.TextView
    private var media: NativeAdRenderer.Media? = null
    /**
     * Current ticket; null while loading, which makes tick and claim return at once.
     */
    private var start: AdManager.RewardStart? = null
    /**
     * Default used when the intent has no EXTRA_TYPE; it is the type sent to rewardStart.
     */
    private var type = "mb100"
    private var clock: WatchClock? = null
    /**
     * Counts only focused foreground time after render, and serves only the click guard, not the
     * reward timer.
     */
    private var visibleMs = 0L
    /**
     * Reset in onResume so the time spent in the background never arrives as one large dt.
     */
    private var lastTick = 0L
    private var rendered = false
    private var claimed = false
    /**
     * All UI work and the tick loop are posted here, so clearing its queue stops any pending tick.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var lastBeaconAt = 0L
    /**
     * Volatile because it is cleared on the io thread and read on the main thread; it keeps
     * heartbeats from overlapping.
     */
    @Volatile private var beaconInFlight = false
    /** 点过广告时的落地页；领取或离开时随结果一并回传 */
    private var openUrl: String? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // 播放期间保持屏幕常亮
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        setContentView(root)
        EdgeInsets.pad(root)
        // The manager is read once; without it nothing can be requested, so the page closes with a
        // message.
        val m = manager
        type = intent.getStringExtra(EXTRA_TYPE) ?: "mb100"
        if (m == null) {
            fail("请重新打开浏览器后再试"); return
        }
        ads = m
        load()
    }

    /**
     * 领取失败后可回到这里重开一张票（用户点"重新观看"）。
     */
    private fun load() {
        val m = ads ?: return
        // Drops ticks from the previous ticket so an old loop cannot act on the new state, and
        // confirmSince is zeroed so the 12 s grace restarts.
        mainHandler.removeCallbacksAndMessages(null)
        start = null
        confirmSince = 0L
        try { media?.video?.let { v -> v.stopPlayback() } } catch (_: Exception) {}
        media = null
        root.removeAllViews()
        val pb = ProgressBar(this)
        root.addView(pb, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val msg = TextView(this).apply { text = "正在加载广告…"; setTextColor(Color.WHITE) }
        root.addView(msg, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply { topMargin = dp(56f) })

        // Network and cache work run off the main thread; results come back through mainHandler.
        m.io.execute {
            try {
                val st = m.rewardStart(type)
                try { AnaBrowser.rewardStart(st.ad) } catch (_: Throwable) {}
                // 取不到资产时，自推广素材仍可播放；其余广告必须拿到资产。
                val asset = st.ad.asset
                val file = if (asset != null) m.cache.ensure(asset) else null
                if (file == null && !st.ad.isHouse) {
                    throw AdManager.RewardErr("asset", "广告加载失败，请稍后再试")
                }
                mainHandler.post {
                    // The user may have left while the request ran.
                    if (isFinishing) return@post
                    root.removeAllViews()
                    show(st, file)
                }
            } catch (e: AdManager.RewardErr) {
                mainHandler.post { fail(e.message ?: "暂时无法领取") }
            } catch (e: Exception) {
                mainHandler.post { fail("网络连接失败，请稍后再试") }
            }
        }
    }

    private fun show(s: AdManager.RewardStart, f: File?) {
        this.start = s
        // Minimum view time in ms, e.g. minViewS 15 gives 15000.
        clock = WatchClock(s.minViewS * 1000L)
        // Resets per-ticket state so a retry after rejection starts from zero.
        visibleMs = 0; savedPos = 0L; videoCompleted = false; done = false; rendered = false
        beaconsAck = 0
        // First heartbeat milestone, e.g. beaconS 5 gives 5000 ms of watched time.
        nextBeaconWatchMs = s.beaconS * 1000L
        lastBeaconAt = 0L

        // The first callback reports render success once (render event, then a view event 1 s
        // later) or fails the page; the second runs on video completion.
        val m2 = NativeAdRenderer.render(this, s.ad, f, false, { ok ->
            if (ok && !rendered) {
                rendered = true
                ads?.event(s.ad, "render")
                mainHandler.postDelayed({ if (!isFinishing) ads?.event(s.ad, "view") }, 1000L)
            } else if (!ok) { fail("广告加载失败，请稍后再试") }
        }, {
            videoCompleted = true; savedPos = 0L
            media?.autoplay = false                  // 播完不再自动播放
            // Hands the clock the video duration, or 0 when it cannot be read.
            clock?.onVideoCompleted(try { media?.video?.duration?.toLong() ?: 0L } catch (_: Exception) { 0L })
        })
        media = m2
        root.addView(m2.view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        // 整屏点击：记录点击并回传落地页；可见满 1 秒后才算，防误触
        m2.view.setOnTouchListener { _, e ->
            if (e.action == android.view.MotionEvent.ACTION_UP && rendered &&
                visibleMs >= 1000L) {
                ads?.event(s.ad, "click")
                // The URL is stored as a cancelled result at once, so it still reaches the caller
                // if the page ends any other way; claim and fail also include it.
                s.ad.landingUrl?.let { openUrl = it; setResult(Activity.RESULT_CANCELED,
                    Intent().putExtra(EXTRA_OPEN, it)) }
            }
            // Returning true consumes every touch on the ad view.
            true
        }

        // 顶栏：关闭按钮 + 倒计时文字
        val top = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8f), dp(8f), dp(8f), dp(8f)); setBackgroundColor(Color.parseColor("#88000000"))
        }
        top.addView(TextView(this).apply {
            text = "✕"; textSize = 18f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            minWidth = dp(40f); minHeight = dp(40f)
            // Goes through onBackPressed so the same leave confirmations apply.
            setOnClickListener { onBackPressed() }
        })
        // 提示无需点击广告及今日剩余可领次数
        val leftToday = (s.rewardsMax - s.rewardsToday).coerceAtLeast(0)
        top.addView(TextView(this).apply {
            text = "无需点击广告 · 今日还可领 ${leftToday} 次"
            setTextColor(Color.WHITE); textSize = 13f; setPadding(dp(8f), 0, dp(8f), 0)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        countdown = TextView(this).apply { setTextColor(Color.WHITE); textSize = 13f }
        top.addView(countdown)
        root.addView(top, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        // 角标：自推广素材标“推荐”，其余标“广告”
        val badge = NativeAdRenderer.adBadge(
            this, if (s.ad.isHouse) "推荐" else "广告")
        root.addView(badge, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START)
            .apply { setMargins(dp(12f), 0, 0, dp(12f)) })
        // Added only when BetaLabel.view returns a view; it sits 32 dp up, above the badge.
        BetaLabel.view(this, AdSlots.label(s.ad))?.let { label ->
            root.addView(label, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START)
                .apply { setMargins(dp(12f), 0, 0, dp(32f)) })
        }
        // Set just before the first tick so its dt is near zero.
        lastTick = SystemClock.uptimeMillis()
        tick()
    }

    private var done = false
    private var videoCompleted = false
    /** 切后台时记住播放位置，回前台从原位续播 */
    private var savedPos = 0L
    /** 是否处于前台（onResume 与 onPause 之间） */
    private var resumed = false

    /**
     * Reschedules itself every 250 ms while counting down or confirming; once the button is shown
     * it stops posting, so heartbeats stop too.
     */
    private fun tick() {
        val s = start ?: return
        if (isFinishing) return
        val now = SystemClock.uptimeMillis()
        // Window focus is required, so a dialog on top pauses non-video counting.
        val visibleForeground = resumed && hasWindowFocus()
        val dt = now - lastTick
        if (visibleForeground && rendered) visibleMs += dt     // 用于点击的误触保护
        val c = clock ?: return
        val video = media?.video
        if (rendered) {
            // Video is timed by position every tick, with visibility passed to the clock; other
            // creatives only add time while visible. After completion no positions are sent.
            if (video != null) {
                // 视频路径：按播放进度计时；取不到进度时传 -1
                if (!videoCompleted) {
                    val pos = try { video.currentPosition.toLong() } catch (_: Exception) { -1L }
                    c.onVideoPos(pos, dt, visibleForeground)
                }
            } else if (visibleForeground) {
                c.addVisible(dt)
            }
        }
        lastTick = now

        // 前台可见且已渲染时才发心跳：间隔至少 3.5s，观看时长到达下一个里程碑，
        // 或计时已满但心跳仍未确认齐时发送。
        val needBeacons = c.done && beaconsAck < s.beaconsNeeded
        if (visibleForeground && rendered && !beaconInFlight &&
            now - lastBeaconAt >= 3500 && (c.watchedMs >= nextBeaconWatchMs || needBeacons)) {
            lastBeaconAt = now
            if (c.watchedMs >= nextBeaconWatchMs)             // 里程碑由进度推进（不受补心跳打断）
                // Jumps to the next multiple past the watched time, e.g. beaconS 5 and watchedMs
                // 12300 give (2+1)*5000 = 15000.
                nextBeaconWatchMs = ((c.watchedMs / (s.beaconS * 1000L)) + 1) * s.beaconS * 1000L
            // Whole seconds sent with the heartbeat, e.g. 12300 ms gives 12.
            val cur = (c.watchedMs / 1000).toInt()
            // 记下服务端确认的心跳数
            ads?.let { m ->
                beaconInFlight = true
                m.io.execute {
                    val ack = m.beacon(s.ticketId, cur, true)
                    // The acknowledged count only rises, so a late, smaller reply cannot undo
                    // progress.
                    if (ack > beaconsAck) beaconsAck = ack
                    beaconInFlight = false
                }
            }
        }

        val remain = c.leftSeconds()
        // 计时已满但心跳未确认齐：最多再等 12s 才展示领取按钮。
        if (remain == 0 && beaconsAck < s.beaconsNeeded && !done) {
            if (confirmSince == 0L) confirmSince = now
            // After 12 s the loop falls through and shows the button even with acks short; a claim
            // can then come back as beacons_insufficient, which rejected handles.
            if (now - confirmSince < 12_000) {       // 最多等 12s 补齐心跳
                countdown.text = "正在确认观看纪录…"
                mainHandler.postDelayed({ tick() }, 250); return
            }
        }
        if (remain > 0) {
            countdown.text = "${remain} 秒后可领取奖励"
            mainHandler.postDelayed({ tick() }, 250); return
        }
        // 满足：展示领取按钮
        if (!done) {
            // Ensures the complete event and the button happen once per ticket.
            done = true
            ads?.event(s.ad, "complete")
            countdown.text = ""
            val btn = Button(this).apply {
                text = "领取奖励"; setTextColor(Color.WHITE); textSize = 16f
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#1A9A4B")); cornerRadius = dp(24f).toFloat()
                }
                setOnClickListener { claim(this) }
            }
            root.addView(btn, FrameLayout.LayoutParams(dp(220f), dp(48f), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                .apply { bottomMargin = dp(48f) })
        }
    }

    private var confirmSince = 0L
    private var nextBeaconWatchMs = 0L

    @Volatile private var beaconsAck = 0

    private fun claim(btn: View) {
        val s = start ?: return
        val m = ads ?: return
        // Disabled so a second tap cannot submit the ticket while the request runs; the network
        // retry reuses this same button.
        btn.isEnabled = false
        m.io.execute {
            try {
                val quota = m.rewardClaim(s.ticket)
                mainHandler.post {
                    claimed = true
                    // The result carries the quota as a string, the ticket's reward type and any
                    // landing URL.
                    setResult(Activity.RESULT_OK,
                        Intent().putExtra(EXTRA_QUOTA, quota.toString()).putExtra(EXTRA_TYPE, s.rewardType).putExtra(EXTRA_OPEN, openUrl))
                    finish()
                }
            } catch (e: AdManager.RewardErr) {
                mainHandler.post { rejected(e, btn) }
            }
        }
    }

    /**
     * 领取被拒时弹窗说明原因：too_early / beacons_insufficient / ticket_expired 可重新观看（重开一张票），
     * network 可重试领取，其它情况只能关闭。
     */
    private fun rejected(e: AdManager.RewardErr, btn: View) {
        if (isFinishing) return
        val msg = e.message ?: "领取失败"
        val dlg = AlertDialog.Builder(this)
            .setTitle("未能领取奖励").setMessage(msg).setCancelable(false)
        // Expired, early or under-heartbeat tickets can only be fixed with a new ticket, hence
        // load; a network error keeps the ticket and retries the claim.
        when (e.code) {
            "too_early", "beacons_insufficient" -> dlg
                .setPositiveButton("重新观看") { _, _ -> load() }
                .setNegativeButton("关闭") { _, _ -> fail("") }
            "ticket_expired" -> dlg.setPositiveButton("重新观看") { _, _ -> load() }
                .setNegativeButton("关闭") { _, _ -> fail("") }
            "network" -> dlg.setPositiveButton("重试领取") { _, _ -> claim(btn) }
                .setNegativeButton("关闭") { _, _ -> fail("") }
            else -> dlg.setPositiveButton("好") { _, _ -> fail("") }
        }
        dlg.show()
    }

    private fun fail(msg: String) {
        // Guards against finishing twice when several failure paths fire.
        if (isFinishing) return
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_MSG, msg).putExtra(EXTRA_OPEN, openUrl))
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val s = start
        // 计时已满但还没领取：只确认是否离开，不提示“无法获得奖励”。
        if (done && s != null && !claimed) {
            AlertDialog.Builder(this)
                .setMessage("还没领取奖励，确定离开？")
                .setPositiveButton("领取奖励", null)
                .setNegativeButton("离开") { _, _ -> fail("") }
                .show()
            return
        }
        // The close event is sent only when leaving during a running ticket.
        if (s != null && !claimed) {
            AlertDialog.Builder(this)
                .setMessage("现在关闭将无法获得奖励")
                .setPositiveButton("继续观看", null)
                .setNegativeButton("关闭") { _, _ ->
                    ads?.event(s.ad, "close"); fail("")
                }.show(); return
        }
        fail("")
    }

    override fun onResume() {
        super.onResume()
        resumed = true; lastTick = SystemClock.uptimeMillis()
        media?.video?.let { v ->
            if (videoCompleted) return     // 播完后不再重新播放
            try {
                // 播放位置落后于 savedPos 时，从 savedPos 续播
                if (savedPos > 0 && v.currentPosition < savedPos - 500) {
                    clock?.rebase(savedPos)
                    media?.resumeAt = savedPos
                }
                v.start()
            } catch (_: Exception) {}
        }
    }
    override fun onPause() {
        resumed = false
        media?.video?.let { v ->
            try {
                // Only a positive position replaces savedPos, so a zero reading keeps the last
                // known one.
                v.currentPosition.toLong().let { if (it > 0) savedPos = it }
                clock?.rebase(savedPos)
                v.pause()
            } catch (_: Exception) {}
        }
        super.onPause()
    }
    override fun onDestroy() {
        // Cancels pending ticks and the delayed view event so none run after destroy.
        mainHandler.removeCallbacksAndMessages(null)
        try { media?.video?.stopPlayback() } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun dp(v: Float) = NativeAdRenderer.dp(this, v)

    companion object {
        /** 打开本页前由调用方设置的广告管理器（避免经 Intent 传递） */
        @Volatile var manager: AdManager? = null
        // Read as input in onCreate and written back in the claim result.
        const val EXTRA_TYPE = "reward_type"
        const val EXTRA_QUOTA = "quota"
        const val EXTRA_MSG = "msg"
        /** 点击广告时回传的落地页地址 */
        const val EXTRA_OPEN = "open_url"
    }
}
