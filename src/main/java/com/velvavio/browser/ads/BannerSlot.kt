/*
 * Drives one banner slot. It checks eligibility and mute, asks the ad manager for a decision on a
 * background thread, and turns that decision into an ordered list of waterfall steps. It then
 * walks the steps on the main thread until one shows. Native steps render straight from cached
 * assets. Tag and HTML5 steps render in a sandbox, and its callback events or a client watchdog
 * decide whether to advance or re-pull. Shared state is the loading flag, the past hour's fill
 * timestamps and a per-slot mute-until time in preferences.
 */
package com.velvavio.browser.ads

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.view.View
import com.velvavio.browser.ads.sandbox.AdSandboxClient
import com.velvavio.browser.ads.sandbox.SandboxSpec
import com.velvavio.browser.ads.sandbox.SbEvent
import org.json.JSONObject

/**
 * 一个横幅位的完整流程:决策 → 广告流 → 沙盒/内置三选一 → 视图 → 限频/静音。
 * 宿主只提供访问器与 ui()/io() 调度,状态全封装在此。
 */
class BannerSlot(
    ctx: Context,
    val slot: String,
    private val ctxName: String,
    private val host: Host
) : BannerView.Listener {

    interface Host {
        fun ads(): AdManager?
        fun cfg(): JSONObject
        fun allowed(): Boolean
        fun foreground(): Boolean
        fun prefs(): SharedPreferences        // 静音时间戳
        fun scvhOk(): Boolean                 // 不满足则沙盒不用
        fun sandbox(): AdSandboxClient
        fun sandboxSpec(tag: AdTag?, ad: Ad?): SandboxSpec?
        fun openUrl(url: String)
        fun onAdClick(ad: Ad)
        fun destroySandbox(id: String)
        fun io(r: () -> Unit)                  // 后台执行
        fun ui(r: () -> Unit)                  // 切回主线程
    }

    companion object {
        /** 沙盒加载看门狗:在 SandboxSpec.timeoutMs 之上再加的余量。 */
        const val CLIENT_WATCHDOG_MS = 10_000L
    }

    val view = BannerView(ctx, this)
    private val rotations = ArrayList<Long>()
    private val muteKey = "${slot}_mute"
    private var loading = false

    init { view.visibility = View.GONE }

    /**
     * A slot is eligible only with a manager, host permission, and a current time past the stored
     * mute-until value. A missing key reads 0, so an unmuted slot passes.
     */
    private fun ok(): Boolean = host.ads() != null && host.allowed() &&
        System.currentTimeMillis() >= host.prefs().getLong(muteKey, 0L)

    /** 退出前台并隐藏视图. */
    fun hide() { view.foreground = false; view.visibility = View.GONE }

    /** 清空视图并隐藏. */
    fun clear() { view.clear(); view.visibility = View.GONE }

    /** 拉一条填上;force=true 跳过"已有广告"直接换(定时刷新 / 填充后失败重拉用). */
    fun maybe(force: Boolean = false) {
        if (!ok()) { hide(); return }
        view.foreground = host.foreground()
        if (view.active && !force) { view.visibility = View.VISIBLE; return }
        // Guards against overlapping decisions. It is reset only in the main-thread callback
        // below.
        if (loading) return
        val now = System.currentTimeMillis()
        // Keeps fills from the last hour only. With the default cap of 30, a 31st fill within the
        // hour is refused until the oldest ages out.
        rotations.removeAll { it < now - 3_600_000 }
        if (rotations.size >= host.cfg().optInt("hourly_cap", 30)) return
        val m = host.ads() ?: return
        loading = true
        host.io {
            val d = m.decide(slot, ctxName)
            // The first lambda keeps an ad if it is HTML5 or house, or if the cache can ensure its
            // asset on this background thread.
            val steps = if (d == null) emptyList() else Waterfall.plan(
                slot, d.ads, d.tags,
                { ad -> ad.type == "html5" || ad.isHouse ||
                    ad.asset?.let { m.cache.ensure(it) } != null },
                { true },
                host.scvhOk())
            host.ui { loading = false; run(m, steps, 0, force) }
        }
    }

    private fun run(m: AdManager, steps: List<Waterfall.Step>, i: Int, force: Boolean) {
        if (!ok()) { hide(); return }
        if (i >= steps.size) {
            // Runs when every step was skipped or failed. i > 0 means something was tried, and
            // force means the old ad was meant to be replaced. A first pull with no steps leaves
            // the view untouched.
            if (force || i > 0) clear()      // 重拉全链空了:清掉旧的,别留过期广告
            return
        }
        // Refresh is read in seconds, defaults to 60 and is floored at 30, so a configured 20
        // becomes 30000 ms.
        view.refreshMs = host.cfg().optLong("refresh_s", 60).coerceAtLeast(30) * 1000
        when (val st = steps[i]) {
            is Waterfall.Step.Native -> {
                val ad = st.ad
                val file = ad.asset?.let { m.cache.file(it) }
                // A native ad without a cached file is skipped, unless it is a house ad, which
                // shows with a null file.
                if (file == null && !ad.isHouse) { run(m, steps, i + 1, force); return }
                rotations += System.currentTimeMillis()
                view.show(ad, file)
                view.visibility = View.VISIBLE
            }
            is Waterfall.Step.Tag -> sandboxed(m, steps, i, force, st.tag, null)
            is Waterfall.Step.Html5 -> sandboxed(m, steps, i, force, null, st.ad)
        }
    }

    /** 沙盒路径(tag / html5 共用):超时/失败/关闭且未填充 → 走下一步;已填充则重拉。 */
    private fun sandboxed(m: AdManager, steps: List<Waterfall.Step>, i: Int, force: Boolean,
                          tag: AdTag?, h5: Ad?) {
        // The sandbox needs Android 11 (API R) and host support; otherwise this step is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !host.scvhOk()) { run(m, steps, i + 1, force); return }
        val spec = host.sandboxSpec(tag, h5)
        if (spec == null) { run(m, steps, i + 1, force); return }
        // tag 事件走 tagEvent,html5 事件走 event
        fun report(ev: String, extra: JSONObject? = null) {
            if (tag != null) m.tagEvent(tag, ev, extra) else h5?.let { m.event(it, ev, extra) }
        }
        // tag 自带刷新节律(≥30s)时用它;否则沿用配置值
        tag?.let { if (it.refreshS >= 30) view.refreshMs = it.refreshS * 1000L }
        if (tag != null) report("tag_req")
        // done ends all handling after the first outcome. filled records whether the sandbox
        // rendered.
        var done = false; var filled = false
        val wid = spec.renderId
        val adLabel = tag?.let { AdSlots.label(it) } ?: h5?.let { AdSlots.label(it) } ?: ""
        view.forward = { sv, ev -> host.sandbox().forwardTouch(sv, ev) }
        view.showSandbox(wid, "广告", adLabel, { wv ->
            host.sandbox().banner(wv, spec) cb@{ t, ex ->
                if (done || view.sandboxId != wid) return@cb
                // Events are ignored once done, or once the view shows a different sandbox id, so
                // late callbacks from an older render cannot act.
                when (t) {
                    "blocked_dialog" -> return@cb
                    "click" -> { report("click", JSONObject().put("dest", ex["dest"] ?: "")); ex["url"]?.let { host.openUrl(it) } }
                    "filled" -> { filled = true; view.sandboxFilled(); rotations += System.currentTimeMillis(); report("render") }
                    else -> {
                        report(t, ex["code"]?.let { JSONObject().put("code", it.take(40)) })
                        // 失败类事件或关闭:未填充则走下一步,已填充则重拉
                        if (SbEvent.FAIL.contains(t) || t == "closed") {
                            done = true
                            // An unfilled failure advances with force true, so an exhausted chain
                            // clears. A failure after filling re-pulls a new decision.
                            if (!filled) { view.clear(); run(m, steps, i + 1, true) } else maybe(true)
                        }
                    }
                }
            }
        }, { report("view") }, { report("close"); mute() }, {
            // Marks the render done so no event or watchdog acts on it, then destroys the sandbox
            // by id.
            done = true
            host.destroySandbox(wid)
        })
        view.visibility = View.VISIBLE
        // 客户端看门狗:沙盒超时外加余量后仍未完成/未填充 → 走下一步
        view.postDelayed({
            // Fires after the spec timeout plus 10 s, so 5000 ms waits 15000 ms. It advances only
            // if nothing concluded and this render is still shown.
            if (!done && !filled && view.sandboxId == wid) { done = true
                report("tag_timeout", JSONObject().put("code", "client"))
                view.clear(); run(m, steps, i + 1, true) }
        }, spec.timeoutMs + CLIENT_WATCHDOG_MS)
    }

    private fun mute() {
        // Mute-until is now plus close_mute_s, default 600, which hides the slot for ten minutes.
        host.prefs().edit().putLong(muteKey, System.currentTimeMillis() +
            host.cfg().optLong("close_mute_s", 600) * 1000).apply()
        clear()
    }

    // ── BannerView.Listener ──────────
    override fun onBannerEvent(ad: Ad, type: String) { host.ads()?.event(ad, type) }
    override fun onBannerClick(ad: Ad) { host.ads()?.event(ad, "click"); host.onAdClick(ad) }
    override fun onBannerClose(ad: Ad) { mute() }
    /**
     * Rotation forces a replacement even while an ad is active.
     */
    override fun onBannerRotate() { maybe(true) }
}
