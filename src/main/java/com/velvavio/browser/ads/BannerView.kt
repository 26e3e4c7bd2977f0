/*
 * Hosts one ad at a time, either a native ad built by NativeAdRenderer (show) or a sandbox
 * SurfaceView (showSandbox), each with a corner badge, an optional beta label and a close strip on
 * the right. Both paths call clear first, which drops the old views and runs any pending sandbox
 * cleanup, and then post a 200 ms ticker that samples visibility. shownAt must be set before
 * anything counts: the render callback sets it for native ads and sandboxFilled sets it for
 * sandbox ads. Once it is set, sample reports one impression after a continuous second at least
 * half on screen, and asks for rotation when accumulated visible time reaches refreshMs.
 */
package com.velvavio.browser.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File

class BannerView(
    ctx: Context,
    private val listener: Listener,
) : FrameLayout(ctx) {

    /**
     * onBannerRotate fires in two cases: when a native render fails, and when the accumulated
     * visible time reaches refreshMs.
     */
    interface Listener {
        fun onBannerClick(ad: Ad)
        fun onBannerClose(ad: Ad)
        fun onBannerEvent(ad: Ad, type: String)   // view / close / render
        fun onBannerRotate()
    }

    /**
     * Set only by show and reset to null by clear, so it stays null while a sandbox ad is shown.
     */
    var ad: Ad? = null
        private set
    // 沙箱广告(SurfaceView)
    var sandboxId: String? = null
        private set
    /**
     * Used by sample in place of the listener's "view" event when the content is a sandbox ad.
     */
    private var sbViewed: (() -> Unit)? = null
    /**
     * clear runs this once and nulls it first, so a clear() made from inside the cleanup cannot
     * run it again.
     */
    private var sbCleanup: (() -> Unit)? = null

    // 轮播驻留时长(毫秒，按可见时间累计)
    var refreshMs: Long = 60_000L
    // 轮播定时(可见才累计)
    private var visibleAccum = 0L
    private var viewed = false
    /**
     * Only the first accepted click in each show call reaches the listener.
     */
    private var clicked = false
    private var shownAt = 0L          // 广告真正展现的时刻(素材加载回调为准)
    /**
     * Start of the current uninterrupted visible stretch, or 0 when not visible, so the one-second
     * impression needs continuous visibility.
     */
    private var visibleSince = 0L
    /**
     * The runnable reposts itself every 200 ms until clear, show, showSandbox or detach removes
     * it.
     */
    private val ticker = object : Runnable {
        override fun run() { sample(); postDelayed(this, 200) }
    }

    init {
        setBackgroundColor(Color.parseColor("#F4F4F4"))
    }

    val active: Boolean get() = ad != null || sandboxId != null

    @SuppressLint("ClickableViewAccessibility")
    fun show(a: Ad, file: File?) {
        // Resets the old ticker, views, shownAt and sandbox state before the new ad's fields are
        // set.
        clear()
        ad = a
        viewed = false
        clicked = false
        visibleAccum = 0L
        visibleSince = 0L
        val media = NativeAdRenderer.render(context, a, file, false, { ok ->
            if (ok) {
                // 素材真正加载成功才算"展现"
                shownAt = SystemClock.uptimeMillis()
                listener.onBannerEvent(a, "render")
            } else {
                // 加载失败：轮播换下一条
                listener.onBannerRotate()
            }
        })
        addView(media.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // 点击：抬起时上报
        media.view.setOnTouchListener { _, e ->
            if (e.action == MotionEvent.ACTION_UP) {
                // 防误触：未展现或展现不足 0.5s 的点击丢弃，不计入 click
                val shown = shownAt
                // A tap is dropped unless the ad has rendered and 500 ms have passed, e.g.
                // shownAt=10_000 drops an UP at 10_300 and accepts one at 10_600.
                val ready = shown > 0 && (SystemClock.uptimeMillis() - shown) >= 500
                if (ready && !clicked) {
                    clicked = true
                    listener.onBannerClick(a)
                }
            }
            // Consuming every event keeps the media view's own touch handling from running.
            true
        }
        // 角标 + 关闭
        addView(
            NativeAdRenderer.adBadge(context, if (a.isHouse) "推荐" else "广告"),
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START)
        )
        // Adds nothing unless this is a beta build and the label text is non-empty.
        BetaLabel.add(this, AdSlots.label(a))
        val x = TextView(context).apply {
            text = "×"
            textSize = 18f
            setTextColor(Color.parseColor("#666666"))
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#E6FFFFFF"))
            // Reports the "close" event before onBannerClose; the banner does not clear itself
            // here.
            setOnClickListener {
                listener.onBannerEvent(a, "close")
                listener.onBannerClose(a)
            }
        }
        addView(x, LayoutParams(NativeAdRenderer.dp(context, 32f), LayoutParams.MATCH_PARENT, Gravity.END))
        // Keeps a single ticker chain even if show is called repeatedly.
        removeCallbacks(ticker)
        post(ticker)
    }

    /** 渲染沙箱 SurfaceView[renderId]：[attach] 在 Surface 建好且有尺寸后调用一次；
     *  [onViewed] 可见≥1s 调；[onClose] 叉号；[cleanup] 清空时调 */
    @SuppressLint("ClickableViewAccessibility")
    fun showSandbox(renderId: String, badge: String, label: String = "",
                    attach: (SurfaceView) -> Unit, onViewed: () -> Unit,
                    onClose: () -> Unit, cleanup: () -> Unit) {
        clear()
        sandboxId = renderId
        viewed = false
        visibleAccum = 0L
        visibleSince = 0L
        sbViewed = onViewed
        sbCleanup = cleanup
        val sv = SurfaceView(context)
        sv.isClickable = true
        sv.isFocusable = true
        sv.isFocusableInTouchMode = true
        // Surface 放到媒体覆盖层
        sv.setZOrderMediaOverlay(true)
        // Both surfaceCreated and surfaceChanged call tryAttach, so this flag limits attach to one
        // call per SurfaceView.
        var attached = false
        fun tryAttach() {
            // The sandboxId check skips attach if another show, showSandbox or clear replaced this
            // ad before the surface got a size.
            if (!attached && sandboxId == renderId && sv.width > 0 && sv.height > 0) {
                attached = true; attach(sv)
            }
        }
        sv.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(h: SurfaceHolder) { tryAttach() }
            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) { tryAttach() }
            override fun surfaceDestroyed(h: SurfaceHolder) {}
        })
        sv.setOnTouchListener { v, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN && !v.isFocused) v.requestFocus()
            // The touch is always consumed, whatever forward returns or when forward is null.
            forward?.invoke(v as SurfaceView, e)
            true
        }
        // 右侧留出叉号栏，避免触摸落在叉号之上
        addView(sv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            .also { it.rightMargin = NativeAdRenderer.dp(context, 32f) })
        addView(
            NativeAdRenderer.adBadge(context, badge),
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START)
        )
        BetaLabel.add(this, label)
        val x = TextView(context).apply {
            text = "×"; textSize = 18f
            setTextColor(Color.parseColor("#666666")); gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#E6FFFFFF"))
            setOnClickListener { onClose() }
        }
        addView(x, LayoutParams(NativeAdRenderer.dp(context, 32f), LayoutParams.MATCH_PARENT, Gravity.END))
        removeCallbacks(ticker)
        post(ticker)
    }

    /** 沙箱侧真实填充后才记录展现时刻；未填充不计入。 */
    fun sandboxFilled() { if (sandboxId != null && shownAt == 0L) shownAt = SystemClock.uptimeMillis() }

    fun clear() {
        removeCallbacks(ticker)
        removeAllViews()
        ad = null
        shownAt = 0L
        sandboxId = null
        sbViewed = null
        sbCleanup?.let { sbCleanup = null; it() }
    }

    private fun sample() {
        if (!active) return
        val a = ad
        val now = SystemClock.uptimeMillis()
        // Needs at least half the area on screen; a 1000x200 view passes with 1000x100 visible
        // (200000 >= 200000) but fails with 1000x99. Long math keeps large areas from overflowing.
        val fullyVisible = foreground && isShown && windowVisibility == VISIBLE &&
            hasWindowFocus() && getGlobalVisibleRect(rect) &&
            width > 0 && height > 0 &&
            rect.width().toLong() * rect.height() * 2 >= width.toLong() * height
        // Before shownAt is set, neither impressions nor rotation time accumulate.
        if (fullyVisible && shownAt > 0) {
            if (visibleSince == 0L) visibleSince = now
            if (!viewed && now - visibleSince >= 1000) {
                viewed = true
                if (a != null) listener.onBannerEvent(a, "view")
                else sbViewed?.invoke()
            }
            // Adds the tick period, not the measured elapsed time, so with refreshMs 60_000
            // rotation comes after 300 visible ticks.
            visibleAccum += 200
            if (visibleAccum >= refreshMs) { visibleAccum = 0; listener.onBannerRotate() }
        } else {
            // visibleAccum is kept, so rotation time adds up across interrupted stretches while
            // the impression timer restarts.
            visibleSince = 0
        }
    }

    private val rect = Rect()
    var forward: ((SurfaceView, MotionEvent) -> Boolean)? = null
    // 为 false 时暂停可见计时
    var foreground = true
    /**
     * Stops sampling once the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(ticker)
        super.onDetachedFromWindow()
    }
}
