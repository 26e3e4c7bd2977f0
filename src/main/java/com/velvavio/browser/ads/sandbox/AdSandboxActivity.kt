/*
 * Shows one sandboxed ad in a full-screen activity and reports its lifecycle to the launching
 * process through the Messenger passed in the intent. onCreate builds the 48dp top bar, a dock for
 * the sandbox and a brand footer. It then waits for AdsProcess.ensureDirect before creating and
 * starting the SandboxView. Sandbox events pass through onSandbox, which forwards each one and
 * starts the countdown on "filled". The shared done flag lets finishWith and onDestroy send the
 * final DONE at most once. When EXTRA_SELFTEST is set, the activity instead runs built-in cases
 * one by one and reports a pass count.
 */
package com.velvavio.browser.ads.sandbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 广告沙箱宿主 Activity。顶部 48dp 条：左侧「广告」角标，右侧倒计时 + 「跳过」；
 * 中部沙箱；底部品牌栏。沙箱事件经 Messenger 回传给主进程。
 * 另含 [runSelfTest]：跑内置样例自检 + Cookie 隔离断言。
 */
class AdSandboxActivity : Activity() {
    /**
     * Every timer runs on this UI-thread handler: the countdown ticks, the delayed "view" event
     * and each self-test step.
     */
    val main = Handler(Looper.getMainLooper())
    private var spec: SandboxSpec? = null
    private var events: Messenger? = null
    /**
     * Set by finishWith or onDestroy. Once true, tick stops, the delayed "view" is dropped and no
     * further DONE is sent.
     */
    private var done = false
    private var sandbox: SandboxView? = null
    private var skip: TextView? = null
    /**
     * Uptime when "filled" arrived. While it is 0 the ad has not filled, so onBackPressed lets the
     * user leave at once.
     */
    private var shownAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the self-test branch so both modes can report back through the same
        // Messenger.
        events = intent.getParcelableExtra(EXTRA_EVENTS)
        AdsProcess.clearIfDue(this)
        if (intent.getBooleanExtra(EXTRA_SELFTEST, false)) { runSelfTest(); return }
        val s = SandboxSpecs.fromBundle(intent.getBundleExtra(EXTRA_SPEC))
        // A recreated instance is not resumed: a non-null savedInstanceState reports "tag_error"
        // and closes, just like an unreadable spec.
        if (s == null || savedInstanceState != null) { finishWith("tag_error"); return }
        spec = s
        val top = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        // 顶部 48dp 条：广告角标 + 倒计时/跳过。
        top.addView(FrameLayout(this).apply {
            addView(TextView(this@AdSandboxActivity).apply {
                text = "广告"; textSize = 11f; setTextColor(Color.WHITE)
                setPadding(dp(8), dp(2), dp(8), dp(2))
                background = GradientDrawable().apply {
                    setColor(0x99000000.toInt()); cornerRadius = dp(10).toFloat()
                }
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START).apply {
                leftMargin = dp(12)
            })
            skip = TextView(this@AdSandboxActivity).apply {
                textSize = 13f; setTextColor(Color.WHITE)
                setPadding(dp(12), dp(4), dp(12), dp(4)); visibility = View.INVISIBLE
                background = GradientDrawable().apply {
                    setColor(0x99000000.toInt()); cornerRadius = dp(14).toFloat()
                }
                // Clicks count only after tick has enabled the view, which happens once
                // skipAfterMs has passed since fill.
                setOnClickListener { if (isEnabled) finishWith("skip") }
            }
            addView(skip, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END).apply {
                rightMargin = dp(12)
            })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)))
        val dock = FrameLayout(this)
        // The dock and the footer share the height left below the bar by weight, 85:15.
        top.addView(dock, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 85f))
        top.addView(TextView(this).apply {
            text = "示例应用"; textSize = 20f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFF1A9A4B.toInt()); gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 15f))
        setContentView(top)
        // 等代理就绪再加载沙箱。
        AdsProcess.ensureDirect {
            // The activity may have finished before the proxy callback fires. In that case no
            // sandbox is created.
            if (isFinishing) return@ensureDirect
            val sv = SandboxView(this, s, ::onSandbox)
            sandbox = sv
            dock.addView(sv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            sv.start()
        }
    }

    private fun onSandbox(v: SandboxView, type: String, detail: Map<String, String>) {
        // Every event is forwarded first. The type then decides whether to start the countdown or
        // close.
        send(type, detail)
        when (type) {
            "filled" -> {
                shownAt = SystemClock.uptimeMillis()
                tick()
                // "view" goes out one second after fill, unless the activity has already finished.
                main.postDelayed({ if (!done) send("view") }, 1000)
            }
            "click" -> finishWith(null)
            // 失败或关闭 → 收尾
            in SbEvent.FAIL, "closed" -> finishWith(null)
        }
    }

    private fun tick() {
        val s = spec ?: return
        if (done) return
        val elapsed = SystemClock.uptimeMillis() - shownAt
        // The countdown starts from fill, not from launch. For example, displayS = 5 and elapsed =
        // 1200 gives remain = 3800 and secs = (3800+999)/1000 = 4.
        val remain = s.displayS * 1000L - elapsed
        if (remain <= 0) { finishWith("closed"); return }
        skip?.run {
            visibility = View.VISIBLE
            // With skipAfterMs = 3000, the button shows "4" disabled at elapsed 1200. From 3000 ms
            // on it shows "跳过 N" and accepts clicks.
            isEnabled = elapsed >= s.skipAfterMs
            val secs = (remain + 999) / 1000
            text = if (isEnabled) "跳过 $secs" else "$secs"
        }
        // Re-runs every 250 ms, so the rounded-up second label changes close to each whole second.
        main.postDelayed({ tick() }, 250)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val s = spec
        // Back is ignored only after fill and before skipAfterMs has elapsed.
        if (s != null && shownAt > 0 && SystemClock.uptimeMillis() - shownAt < s.skipAfterMs) return
        // Without a spec (a bad spec, or self-test mode), only DONE is sent.
        finishWith(if (spec != null) "skip" else null)
    }

    private fun send(type: String, extra: Map<String, String> = emptyMap()) {
        val msg = Message.obtain(null, MSG_EVENT)
        // type and render_id sit on the right of +, so they override any keys of the same name in
        // the event detail.
        msg.data = SandboxSpecs.extras(extra + mapOf(
            "type" to type,
            "render_id" to (spec?.renderId ?: "")))
        // When events is null nothing is sent. Send exceptions are swallowed so closing still goes
        // on.
        try { events?.send(msg) } catch (_: Exception) { }
    }

    private fun finishWith(type: String?) {
        // Guarded by done, so repeated calls (skip, click, timeout) send the optional type and
        // DONE only once, in that order, before the sandbox is destroyed.
        if (done) return
        done = true
        if (type != null) send(type)
        send(DONE)
        sandbox?.destroy()
        finish()
        // Leaves with a fade-out and no enter animation.
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    override fun onDestroy() {
        sandbox?.destroy()
        // Covers destruction that did not go through finishWith, so the main process always gets
        // DONE.
        if (!done) { done = true; send(DONE) }   // 未收尾时补发 done
        super.onDestroy()
    }

    // ---- 自测模式：逐个跑内置样例 + Cookie 隔离断言（样例见 EXTRA_ONLY/CASES/LIVE）----

    private fun runSelfTest() {
        // A comma-separated list of case names. "live" selects SelfTest.LIVE, and null or empty
        // runs every CASES entry.
        val only = intent.getStringExtra(EXTRA_ONLY)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE); setPadding(dp(16), dp(24), dp(16), dp(16))
        }
        val isLive = only == "live"
        val log = TextView(this).apply {
            textSize = 13f; setTextColor(0xFF222222.toInt()); setTextIsSelectable(true)
        }
        val holder = FrameLayout(this).apply { setBackgroundColor(0xFFEEEEEE.toInt()) }
        box.addView(TextView(this).apply {
            text = "广告沙箱自测（:ads）"; textSize = 18f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.BLACK)
        })
        // The sandbox holder is 320dp wide, and only 50dp tall for live cases.
        box.addView(holder, LinearLayout.LayoutParams(dp(320), dp(if (isLive) 50 else 250)).apply {
            topMargin = dp(8); bottomMargin = dp(8); gravity = Gravity.CENTER_HORIZONTAL
        })
        box.addView(ScrollView(this).apply { addView(log) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(box)

        val results = JSONArray()
        var pass = 0
        val cases = if (isLive) SelfTest.LIVE
        else SelfTest.CASES.filter { only.isNullOrEmpty() || it.name in only.split(",") }
        fun line(s: String) { log.append("$s\n"); Log.i("YcSbTest", s) }
        line("代理覆写（直连）：${AdsProcess.proxyDirect ?: "待定"}；硬体 ${Build.HARDWARE}")

        // Runs cases one at a time. Each case schedules the next through main.postDelayed, never
        // by a direct call.
        fun runCase(i: Int) {
            if (isFinishing) return
            if (i >= cases.size) {
                // 全部样例跑完：再做一次原生 Cookie 隔离断言。
                val leak = SelfTest.nativeCookieLeak()
                line("原生 Cookie 隔离：" + if (leak) "✗ 读到浏览器 Cookie" else "✓ 读不到")
                if (!leak) pass++
                val total = cases.size + 1   // +1 原生 Cookie 断言
                line("—— 通过 $pass / $total ——")
                val result = JSONObject()
                    .put("pass", pass).put("total", total)
                    .put("proxy_direct", AdsProcess.proxyDirect == true)
                    .put("cookie_isolated", !leak)
                    .put("at", System.currentTimeMillis())
                    .put("cases", results)
                // The JSON report is written to filesDir. A failed write is ignored, and the pass
                // count is still sent.
                try { File(filesDir, "ycb_sbtest.json").writeText(result.toString(2)) } catch (_: Exception) { }
                // 回传主进程
                val msg = Message.obtain(null, MSG_SELFTEST).apply {
                    data = Bundle().apply {
                        putInt("pass", pass); putInt("total", total)
                    }
                }
                try { events?.send(msg) } catch (_: Exception) { }
                return
            }
            // 模拟器（ranchu/goldfish）上把各时限放大
            val hw = Build.HARDWARE
            // On ranchu/goldfish hardware every limit is multiplied by 6. For example, timeoutMs
            // 2000 becomes 12000 and BOOT_MS becomes 15000.
            val scale = if (hw == "ranchu" || hw == "goldfish") 6 else 1
            // BOOT_MS is static on SandboxView and is set again before every case.
            SandboxView.BOOT_MS = 2500L * scale
            val c = cases[i].let {
                if (scale == 1) it else it.copy(
                    timeoutMs = it.timeoutMs * scale, maxLifeMs = it.maxLifeMs * scale,
                    waitMs = it.waitMs * scale, within = it.within * scale)
            }
            val evs = ArrayList<String>()
            val t0 = SystemClock.uptimeMillis()
            var firstFailAt: Long? = null
            var finished = false
            // lateinit because the event callback refers to sv, which is assigned from that same
            // constructor call.
            lateinit var sv: SandboxView
            val spec = SandboxSpec("selftest-${c.name}", "selftest", kind = "js_tag",
                frameUrl = c.frame, baseUrl = "https://ad.yc-selftest.example/f/selftest",
                timeoutMs = c.timeoutMs, maxRequests = c.maxRequests, maxBytes = c.maxBytes,
                maxLifeMs = c.maxLifeMs, test = c.name)
            sv = SandboxView(this, spec) { _, type, _ ->
                evs.add(type)
                // Stores the milliseconds from the case start to the first failure event only.
                // Later failures do not overwrite it.
                if (type in SbEvent.FAIL && firstFailAt == null) firstFailAt = SystemClock.uptimeMillis() - t0
                // Tap cases trigger testTap 300 ms after fill.
                if (type == "filled" && c.tap) main.postDelayed({ sv.testTap() }, 300)
            }
            holder.addView(sv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            sv.start()

            // Both the waitMs deadline and poll can reach this, so finished makes it run once per
            // case.
            fun complete() {
                if (finished) return
                finished = true
                // The download case counts a "download_started" test report as an event.
                if (c.name == "download" && sv.testReports.containsKey("download_started"))
                    evs.add("download_started")
                // The cookie report is read under the testReports lock. Seeing "yc_probe" in it is
                // recorded as a cookie leak.
                synchronized(sv.testReports) { sv.testReports["cookie"]?.let {
                    if ("yc_probe" in it) evs.add("cookie_leak") } }
                sv.destroy(); holder.removeAllViews()
                val (ok, note) = SelfTest.verdict(c, evs, firstFailAt)
                if (ok) pass++
                line("${if (ok) "✓" else "✗"} ${c.title}：$note（${SystemClock.uptimeMillis() - t0} ms）")
                results.put(JSONObject().put("case", c.name).put("ok", ok)
                    .put("events", JSONArray(evs.distinct())).put("first_fail_ms", firstFailAt ?: -1L).put("note", note))
                // The next case starts 300 ms after this one is judged, once its view has been
                // removed.
                main.postDelayed({ runCase(i + 1) }, 300)
            }
            // 部分样例不发终态事件：沙箱销毁后也判定完成
            fun poll() {
                if (finished) return
                // Cases that emit no final event finish once the sandbox has destroyed itself, 200
                // ms later.
                if (sv.destroyed) main.postDelayed({ complete() }, 200)
                else main.postDelayed({ poll() }, 100)
            }
            // waitMs is the hard deadline for each case.
            main.postDelayed({ complete() }, c.waitMs)
            main.postDelayed({ poll() }, 100)
        }
        // Cases start only after the proxy is ready, like the normal ad path.
        AdsProcess.ensureDirect { line("代理覆写（直连）：${AdsProcess.proxyDirect}"); runCase(0) }
    }

    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    companion object {
        const val EXTRA_SPEC = "spec"
        const val EXTRA_EVENTS = "events"
        const val EXTRA_SELFTEST = "selftest"
        const val EXTRA_ONLY = "only"
        const val DONE = "done"
        const val MSG_EVENT = 1
        const val MSG_SURFACE = 2
        const val MSG_SELFTEST = 3

        // The spec travels as a Bundle from SandboxSpecs.toBundle, and onCreate reads it back with
        // fromBundle.
        fun intent(ctx: Context, spec: SandboxSpec, events: Messenger) =
            Intent(ctx, AdSandboxActivity::class.java)
                .putExtra(EXTRA_SPEC, SandboxSpecs.toBundle(spec))
                .putExtra(EXTRA_EVENTS, events)

        // only may be null, which runs the full CASES list.
        fun selfTest(ctx: Context, events: Messenger, only: String? = null) =
            Intent(ctx, AdSandboxActivity::class.java)
                .putExtra(EXTRA_SELFTEST, true).putExtra(EXTRA_EVENTS, events)
                .putExtra(EXTRA_ONLY, only)
    }
}
