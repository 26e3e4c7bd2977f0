/*
 * Shows a full-screen white splash with up to two ad cells, a countdown button that later becomes
 * a close button, and a bottom brand strip. Each Cell walks its own step list through next():
 * native steps render through NativeAdRenderer, while tag and HTML5 steps render in a sandboxed
 * SurfaceView. A successful render calls shown(); a failure moves on to the next step, and running
 * out of steps marks the cell dead. The first render starts the countdown, and close runs when
 * every cell is dead, after a click, or when 6 seconds pass with nothing shown. The shared closed
 * flag makes all late callbacks do nothing.
 */
package com.velvavio.browser.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velvavio.browser.Brand
import com.velvavio.browser.R
import com.velvavio.browser.ads.sandbox.AdSandboxClient
import com.velvavio.browser.ads.sandbox.SandboxSpec
import com.velvavio.browser.ads.sandbox.SbEvent
import org.json.JSONObject
import java.io.File

/**
 * 原生开屏覆盖层。
 *
 * 结构：状态条（广告角标 + 倒计时/关闭按钮）/ 广告区（最多两格 300×250，按当屏尺寸缩放）/ 底部品牌标。
 * 每格按自己的 step 表依次尝试，全部失败则关闭；关闭时淡出后从父视图移除。
 */
class SplashOverlay(
    ctx: Context,
    units: List<List<Waterfall.Step>>,
    private val displayS: Int,
    private val host: Host,
) : FrameLayout(ctx) {

  /**
   * Seconds left in the countdown, starting at displayS and lowered by tick; if displayS is 0 or
   * less, the first tick enables closing at once.
   */
  private var left: Int = this.displayS
  private val btn = TextView(ctx)
  /**
   * Set only by close and checked by every delayed callback, touch handler and sandbox event, so
   * nothing acts once closing has begun.
   */
  private var closed = false

  /** 跳过按钮可点（倒计结束前点不动）。 */
  var canClose = false
    private set

  private val cells: List<Cell>
  /**
   * Uptime of the first render; 0 means nothing has shown yet, which both the 6-second gate and
   * onUnitShown rely on.
   */
  private var shownAt = 0L

  init {
    setBackgroundColor(Color.WHITE)
    isClickable = true

    val col = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
    }

    // 状态条：广告角标 + 倒计时/关闭按钮
    col.addView(
      FrameLayout(ctx).apply {
        setBackgroundColor(Color.WHITE)
        addView(
          NativeAdRenderer.adBadge(ctx, "广告"),
          LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START).apply { leftMargin = dp(12f) },
        )
        btn.apply {
          textSize = 13f
          setTextColor(Color.WHITE)
          gravity = Gravity.CENTER
          background = GradientDrawable().apply {
            setColor(Color.parseColor("#99000000"))
            cornerRadius = dp(16f).toFloat()
          }
          minWidth = dp(64f)
          minHeight = dp(32f)
          setPadding(dp(12f), dp(4f), dp(12f), dp(4f))
          // Taps before the countdown ends do nothing; only afterwards does a tap count as a user
          // close.
          setOnClickListener {
            if (canClose) close(user = true)
          }
        }
        addView(
          btn,
          LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END).apply { rightMargin = dp(12f) },
        )
      },
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56f)),
    )

    val dm = resources.displayMetrics
    // 最多两格，单格按 300×250 比例缩放
    val n = units.size.coerceIn(1, 2)
    val gap = dp(12f)
    val availW = dm.widthPixels - dp(24f)
    // 广告区约占当屏 85%，扣掉状态条与底部品牌标的固定高度和格间距，按可用高反推单格高
    val availH = (dm.heightPixels * 0.85f).toInt() - dp(104f) - gap * (n + 1)
    // Takes the smallest of the width-based height, an equal share of the free height and a 500 dp
    // cap. For example, on a 1080×2340 px screen where dp(1f) is 3 px, with two units: availW is
    // 1008, which gives 840; availH is 1989−312−108 = 1569, and half of that is 784; so cellH is
    // 784 and cellW is 940.
    val cellH = minOf(availW * 250 / 300, availH / n, dp(250f) * 2)
    val cellW = cellH * 300 / 250

    val cellsHost = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
    // Only the first two units get cells; if units is empty, no cell runs and only the 6-second
    // gate closes the overlay.
    cells = units.take(2).mapIndexed { i, steps ->
      val f = FrameLayout(ctx).apply { setBackgroundColor(Color.parseColor("#F4F4F4")) }
      cellsHost.addView(f, LinearLayout.LayoutParams(cellW, cellH).apply { topMargin = if (i == 0) 0 else gap })
      Cell(i, f, steps)
    }
    // Weights 85 and 15 split the height left below the 56 dp status bar between the ad area and
    // the brand strip.
    col.addView(cellsHost, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 85f))

    // 底部品牌标：图标 + 应用名，占当屏约 15% 高
    col.addView(
      LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        addView(
          ImageView(ctx).apply {
            setImageResource(R.mipmap.ic_launcher_browser_round)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
          },
          LinearLayout.LayoutParams(dp(36f), dp(36f)).apply { rightMargin = dp(10f) },
        )
        TextView(ctx).apply {
          text = Brand.name(ctx)
          textSize = 20f
          setTextColor(Color.parseColor("#1A9A4B"))
          gravity = Gravity.CENTER
        }.let {
          addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
      },
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 15f),
    )

    addView(col, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    // 首格渲染后才显示倒计时
    btn.visibility = INVISIBLE

    // A cell may fall through several steps synchronously here, or even go dead and trigger close,
    // before init finishes.
    for (c in cells) c.next()

    // 失败闸：6 秒内一格都没渲染出来就关闭
    postDelayed({
      // Checks shownAt rather than cell states, so cells still loading after 6 seconds are
      // abandoned too.
      if (shownAt == 0L && !closed) close(user = false)
    }, 6000L)
  }

  private fun dp(v: Float): Int = NativeAdRenderer.dp(context, v)

  /**
   * Only the first cell to render gets through, so the countdown and onFirstRender run once.
   */
  private fun onUnitShown() {
    if (shownAt > 0L || closed) return
    shownAt = SystemClock.uptimeMillis()
    host.onFirstRender()
    btn.visibility = VISIBLE
    tick()
  }

  /**
   * Reschedules itself every 1000 ms; with displayS 5 the button shows 5 to 1 and then the close
   * label about 5 s after the first render.
   */
  private fun tick() {
    if (closed) return
    if (left <= 0) {
      canClose = true
      btn.text = "关闭 ✕"
      btn.alpha = 1f
      return
    }
    btn.text = "$left 秒"
    btn.alpha = 0.7f
    postDelayed({ left--; tick() }, 1000)
  }

  /**
   * Closes only when no cell is left alive, so one working cell keeps the overlay open.
   */
  private fun onUnitFailed() {
    if (cells.all { it.dead }) {
      if (!closed) close(user = false)
    }
  }

  /** 一格广告位：按 step 表依次尝试，当前 step 失败就换下一个。 */
  private inner class Cell(val idx: Int, val frame: FrameLayout, val steps: List<Waterfall.Step>) {
    /**
     * Starts at -1 so that the first next() pre-increments to step 0.
     */
    private var stepIndex = -1
    private var curAd: Ad? = null
    private var curTag: AdTag? = null
    private var media: NativeAdRenderer.Media? = null
    var dead = false; var filled = false; var viewed = false
    private var sbId: String? = null
    private var renderedAt = 0L  // 误触闸（渲染 ≥1s 后才认点击）

    /**
     * Reports under the current tag if one is set, otherwise under the current Ad; the event is
     * dropped if Host returns no AdManager or neither is set.
     */
    fun emit(type: String, ex: JSONObject? = null) {
      val a = host.ads() ?: return
      val t = curTag
      if (t != null) a.tagEvent(t, type, ex) else {
        val ad = curAd ?: return; a.event(ad, type, ex)
      }
    }

    /**
     * Impression value for this cell, used for tag steps and for HTML5 steps in cells after the
     * first; the first cell keeps an HTML5 ad's own value.
     */
    private val imp = if (idx == 0) "" else "u2"

    /**
     * Clears the previous ad first; past the last step the cell is hidden, marked dead and
     * reported, which may close the overlay.
     */
    fun next() {
      if (closed) return; clearView()
      if (++stepIndex >= steps.size) {
        dead = true; frame.visibility = GONE; onUnitFailed(); return
      }
      when (val s = steps[stepIndex]) {
        is Waterfall.Step.Native -> renderNative(s.ad)
        // 每格用各自的曝光号
        is Waterfall.Step.Tag -> sandboxed(s.tag.copy(imp = imp), null)
        is Waterfall.Step.Html5 -> sandboxed(null, s.ad.copy(imp = if (idx == 0) s.ad.imp else imp))
      }
    }

    /**
     * Needs a cached image unless the ad is a house ad; without one it skips to the next step. The
     * render callback goes to shown() on success and to next() on failure.
     */
    private fun renderNative(ad0: Ad) {
      // 非首格换曝光号：原本为空用本格的，否则新生成一个
      val ad = if (idx == 0) ad0 else {
        ad0.copy(imp = if (ad0.imp.isEmpty()) imp else Ad.newImp())
      }
      val image = host.cacheFile(ad)
      if (image == null && !ad.isHouse) { next(); return }
      curAd = ad; curTag = null
      media = NativeAdRenderer.render(context, ad, image, false, { ok ->
        if (closed) return@render
        if (ok) shown() else next()
      }, null)
      frame.addView(media!!.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
      // Counts only ACTION_UP at least 1000 ms after render while open; a click logs a view first
      // if none was logged, then the click, hands the ad to Host and closes. It returns true, so
      // all touches are consumed.
      media!!.view.setOnTouchListener { _, ev -> if (ev.action == MotionEvent.ACTION_UP && renderedAt > 0 && SystemClock.uptimeMillis() - renderedAt >= 1000 && !closed) {
        if (!viewed) { viewed = true; emit("view") }
        emit("click"); host.onAdClick(ad); close(user = false)
      }; true }
      BetaLabel.add(frame, AdSlots.label(ad))
    }

    /**
     * The filled guard makes repeated fill callbacks emit render once; renderedAt arms the
     * 1-second click gate.
     */
    fun shown() {
      if (filled) return; filled = true; renderedAt = SystemClock.uptimeMillis(); emit("render"); onUnitShown()
      // 视频素材 2s、其余 1s 后仍在显示才记 view
      frame.postDelayed({ if (!closed && !viewed && filled) { viewed = true; emit("view") } }, if (curAd?.type == "video") 2000L else 1000L)
    }

    private fun sandboxed(t: AdTag?, ad: Ad?) {
      // Sandboxed rendering needs API 30 or later and a spec from Host; otherwise the cell moves
      // on.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { next(); return }
      val spec = host.sandboxSpec(t, ad) ?: run { next(); return }
      curTag = t; curAd = if (t == null) ad else null
      if (t != null) emit("tag_req")
      val id = spec.renderId; sbId = id  // 捕获本次 id——clearView 清掉 sbId 后，迟到的回调不再生效
      // surfaceCreated can fire again if the surface is recreated; this flag attaches the banner
      // only once.
      var rendered = false
      val sv = SurfaceView(context)
      sv.holder.addCallback(object : SurfaceHolder.Callback {
        override fun surfaceCreated(h: SurfaceHolder) {
          // 只挂一次，且仅当仍是当前沙箱
          if (rendered || sbId != id || closed) return
          rendered = true
          host.sandbox().banner(sv, spec) { type, ex ->
            if (sbId != id || closed) return@banner
            when (type) {
              "blocked_dialog" -> return@banner
              "filled" -> shown()
              "click" -> {
                if (!viewed) { viewed = true; emit("view") }
                // dest is reported as an empty string when the event lacks it.
                emit("click", JSONObject().put("dest", ex["dest"] ?: ""))
                ex["url"]?.let { host.openUrl(it) }; close(user = false)
              }
              // 其余事件原样上报
              else -> {
                emit(type, ex["code"]?.let { JSONObject().put("code", it.take(40)) })
                if (type in SbEvent.FAIL || type == "closed") {
                  // 未填充就换下一个；已填充则这一格作废
                  if (!filled) next(); else { clearView(); dead = true; frame.visibility = GONE; onUnitFailed() }
                }
              }
            }
          }
        }
        override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {}
        override fun surfaceDestroyed(h: SurfaceHolder) {}
      })
      frame.addView(sv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
      BetaLabel.add(frame, t?.let { AdSlots.label(it) } ?: (ad?.let { AdSlots.label(it) } ?: ""))
    }

    /** 清掉当前广告：停视频、销毁沙箱、移除视图并重置状态。 */
    fun clearView() {
      // Errors from stopping the video are swallowed so the rest of the cleanup still runs.
      try { media?.video?.stopPlayback() } catch (_: Exception) {}
      // Nulling sbId makes late callbacks from this sandbox fail their id check.
      media = null; sbId?.let { sbId = null; host.destroySandbox(it) }
      frame.removeAllViews(); filled = false; viewed = false; renderedAt = 0L
    }

    fun release(user: Boolean) {
      // A "close" event is sent only when the user closed a cell that was showing an ad.
      if (user && filled) emit("close")
      clearView()
    }
  }

  /** user=true：用户点了关闭按钮。 */
  fun close(user: Boolean) {
    // closed is set before the cells are released, so callbacks fired during release see it and
    // stop.
    if (closed) return; closed = true
    for (c in cells) c.release(user)
    // Removal from the parent and onClosed run only after the 200 ms fade ends.
    animate().alpha(0f).setDuration(200).withEndAction {
      (parent as? ViewGroup)?.removeView(this); host.onClosed()
    }.start()
  }

  interface Host {
    fun onFirstRender()
    fun onAdClick(ad: Ad)
    fun onClosed()
    fun ads(): AdManager?
    fun sandbox(): AdSandboxClient
    fun sandboxSpec(t: AdTag?, ad: Ad?): SandboxSpec?
    fun destroySandbox(id: String)
    fun cacheFile(ad: Ad): File?
    fun openUrl(url: String)
  }
}
