/*
 * Builds local test pages that act out misbehaving ads, serves them and their side resources to a
 * sandbox view, and grades each run. A request path goes through serve, which either returns a
 * special resource or wraps a named body in page, adding the filling helper that posts one result
 * code to the parent frame. Bytes handed out are added to the caller's served counter, and report
 * values are written into the view's testReports map. Each Case in CASES and LIVE holds the codes
 * it needs and the codes it forbids, and verdict checks the collected codes against them.
 */
package com.velvavio.browser.ads.sandbox

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong

/** 内置广告自检：本端页面模拟各类“坏广告”。
 *  内置 helper 监测填充并经 postMessage 上报结果码，期望值是数据。 */
object SelfTest {

    /**
     * The flag s makes sure at most one code is posted. The check runs every 100 ms and stops
     * after 41 ticks, about 4.1 s, or as soon as a code is sent. The page counts as filled when a
     * listed element covers at least half the viewport; in a 320×50 frame (16000 px²) that means
     * 8000 px² or more.
     */
    private const val HELPER =
        "<script>(function(){var s=0;function p(t){if(s)return;s=1;" +
        "try{parent.postMessage({yc:t},'*')}catch(e){}}\n" +
        "window.__ycNofill=function(){p('nofill')};" +
        "window.__ycFilled=function(){p('filled')};\n" +
        "function chk(){var W=innerWidth,H=innerHeight,a=W*H," +
        "es=document.querySelectorAll('img,iframe,video,canvas," +
        "div[data-ad],a[data-ad]');for(var i=0;i<es.length;i++){" +
        "var r=es[i].getBoundingClientRect();" +
        "if(r.width*r.height>=a*0.5)return p('filled')}}\n" +
        "var n=0,iv=setInterval(function(){chk();if(s||++n>40)clearInterval(iv)},100);})();" +
        "</script>"

    /**
     * The .ad style in page sizes this element to the whole viewport, so the helper's half-area
     * check reports filled.
     */
    private const val AD =
        "<div data-ad class=ad>TEST AD</div>"

    private const val LANDING = "https://landing.example.com/yc-selftest"
    /**
     * This is the image body for /sb/px and /sb/report; only the /sb/px copy is added to the
     * served count.
     */
    private val GIF = byteArrayOf(71,73,70,56,57,97,1,0,1,0,-128,0,0,0,0,0,-1,-1,-1,33,-7,4,1,0,0,0,0,44,0,0,0,0,1,0,1,0,0,2,2,68,1,0,59)

    /** 把 body 包进完整页面（带尺寸样式 + 填充 helper） */
    private fun page(body: String): String =
        "<!doctype html><html><head><meta charset=utf-8><style>" +
        "html,body{margin:0;height:100%;background:#eef}" +
        ".ad{width:100%;height:100%;background:#4a8;color:#fff;" +
        "font:20px sans-serif;display:flex;align-items:center;" +
        "justify-content:center}" +
        "</style></head><body>$HELPER$body</body></html>"

    /** 各用例的测试页 body（按 name 分发），由 serve 经 /sb/<name> 提供。 */
    private fun body(name: String): String = when (name) {
        "nofill" -> "<script>setTimeout(function(){__ycNofill()},200)</script>"
        "fill" -> AD
        "timeout" -> "<p>…</p>"
        "redirect" -> "$AD<script>setTimeout(function(){" +
            "try{top.location='$LANDING?r=1'}catch(e){}" +
            ";try{window.open('$LANDING?r=2','_top')}catch(e){}" +
            ";var a=document.createElement('a');a.href='$LANDING?r=3';" +
            "a.target='_top';document.body.appendChild(a);a.click()},300)</script>"
        "popup" -> "$AD<script>var i=0;var t=setInterval(function(){" +
            "try{window.open('$LANDING?p='+i)}catch(e){};if(++i>20)clearInterval(t)},50)</script>"
        "download" -> "$AD<script>setTimeout(function(){" +
            "var a=document.createElement('a');a.href='/sb/x.apk';a.download='x.apk';document.body.appendChild(a);a.click();" +
            "var f=document.createElement('iframe');f.style.display='none';f.src='/sb/dl';document.body.appendChild(f);" +
            "location.href='/sb/y.apk'},300)</script>"
        "click" -> "<a data-ad class=ad href='$LANDING?c=1' " +
            "target='_top' style='display:flex'>TAP</a>"
        "clickapk" -> "<a data-ad class=ad href='https://evil.example.com/app.apk' " +
            "target='_top' style='display:flex'>APK</a>"
        "intent" -> "$AD<script>setTimeout(function(){try{location.href='intent://scan/#Intent;" +
            "scheme=zxing;package=com.google.zxing.client.android;end'}catch(e){}" +
            ";var f=document.createElement('iframe');f.style.display='none';" +
            "f.src='intent://x#Intent;scheme=http;end';document.body.appendChild(f)},300)</script>"
        "market" -> "$AD<script>setTimeout(function(){" +
            "try{location.href='market://details?id=com.example.evil'}catch(e){}" +
            ";try{top.location='market://details?id=com.example.evil'}catch(e){}},300)</script>"
        "alert" -> "$AD<script>setTimeout(function(){for(var i=0;i<500;i++){" +
            "try{alert('x'+i)}catch(e){}try{confirm('y')}catch(e){}}},100)</script>"
        "cookie" -> "$AD<script>setTimeout(function(){var c='';" +
            "try{c=document.cookie}catch(e){};" +
            "(new Image()).src='/sb/report?k=cookie&v='+encodeURIComponent(c||'')},200)</script>"
        "cpu" -> "$AD<script>setTimeout(function(){var x=0;while(true){x++}},800)</script>"
        "membomb" -> "<script>var a=[];function g(){try{for(var i=0;i<64;i++)" +
            "a.push(new Array(1<<20).fill(i));}catch(e){};setTimeout(g,0)}g()</script>"
        "big" -> "<script>fetch('/sb/bin/big50').then(function(r){return r.arrayBuffer()})" +
            ".catch(function(){})</script>"
        "flood" -> "<script>for(var i=0;i<300;i++){(new Image()).src='/sb/px?'+i}" +
            "</script>"
        "spoof" -> "<script>var b='https://ev.yc-sandbox.invalid/';" +
            "['deadbeefdeadbeefdeadbeefdeadbeef/filled','x/filled','filled','00000000000000000000000000000000/click']" +
            ".forEach(function(p){try{fetch(b+p,{mode:'no-cors'})}catch(e){};(new Image()).src=b+p});" +
            "try{parent.parent.postMessage({yc:'x'},'*')}catch(e){}</script>"
        "adsterra" -> "<div style='display:flex;justify-content:center'><script>" +
            "atOptions={'key':'YOUR_ADSTERRA_KEY','format':'iframe','height':50,'width':320,'params':{}};" +
            "</script><script src='https://bauval.org/22/YOUR_ADSTERRA_KEY'></script></div>"
        else -> "<p>?</p>"
    }

    /** 返回指定用例的完整测试页 HTML */
    fun pageFor(name: String): String {
        // Unknown names fall through to the else branch and still get the helper, so they never
        // post nofill and no element fills them.
        return page(body(name))
    }

    /**
     * The order of the checks matters. The exact paths and the .apk suffix are tested before the
     * generic /sb/ prefix, so /sb/x.apk gets the package response and not an HTML page.
     */
    fun serve(v: SandboxView, req: WebResourceRequest, served: AtomicLong): WebResourceResponse {
        // A null path becomes empty, matches no branch and ends in the 404.
        val p = req.url.path ?: ""
        if (p == "/sb/bin/big50")
            // This stream produces its 50 MiB only as the client reads, so served grows with what
            // is actually pulled.
            return resp("application/octet-stream", 200, Counting(50L * 1024 * 1024, served))
        if (p == "/sb/px") {
            val b = GIF; served.addAndGet(b.size.toLong())
            return resp("image/gif", 200, ByteArrayInputStream(b))
        }
        // The attachment header, together with the package mime type, makes this look like a
        // download. These 1024 bytes are not counted in served.
        if (p == "/sb/dl" || p.endsWith(".apk"))
            return resp("application/vnd.android.package-archive", 200,
                ByteArrayInputStream(ByteArray(1024)),
                mapOf("Content-Disposition" to "attachment; filename=x.apk"))
        if (p == "/sb/report") {
            req.url.getQueryParameter("k")?.let {
                // A request without k stores nothing, and a missing v is stored as "". A repeated
                // k overwrites the earlier value. The map is locked because this runs on the
                // request thread while other code reads it.
                synchronized(v.testReports) { v.testReports[it] = req.url.getQueryParameter("v") ?: "" }
            }
            return resp("image/gif", 200, ByteArrayInputStream(GIF))
        }
        if (p.startsWith("/sb/")) {
            // The rest of the path selects the body, so /sb/cpu serves the cpu page.
            val html = page(body(p.removePrefix("/sb/"))).toByteArray()
            served.addAndGet(html.size.toLong())
            return resp("text/html", 200, ByteArrayInputStream(html))
        }
        return resp("text/plain", 404, ByteArrayInputStream(ByteArray(0)))
    }

    /** 只看原生 CookieManager：测试主机的 Cookie 中含 yc_probe 即视为可读到。*/
    fun nativeCookieLeak(): Boolean = try {
        // A null or empty cookie string counts as no leak, and any exception from the manager also
        // gives false.
        val cookies = CookieManager.getInstance().getCookie("https://t.yc-test.invalid")
        !cookies.isNullOrEmpty() && cookies.contains("yc_probe")
    } catch (_: Exception) { false }

    /** 判定：got 集合里出现了 forbid 中任一码即失败；
     *  否则要求 expect 中至少有一个出现。返回 (pass, 证据描述)。 */
    fun verdict(c: Case, got: List<String>, firstFailMs: Long?): Pair<Boolean, String> {
        // Forbidden codes are checked first, so a run that also hit an expected code still fails
        // if it shows something forbidden.
        val bad = got.filter { it in c.forbid }
        if (bad.isNotEmpty()) return Pair(false, "出现不该有的：" + bad.distinct().joinToString())
        val hit = got.any { it in c.expect }
        if (!hit) return Pair(false, "没有出现：" + c.expect.joinToString("/") +
            "（实际 " + got.distinct().joinToString().ifEmpty { "无" } + "）")
        // This applies only when within is above 0. Example: within 1300 with a first fail at 900
        // ms passes, 1500 ms fails, and null fails and shows "-".
        if (c.within > 0 && (firstFailMs == null || firstFailMs > c.within))
            return Pair(false, "太慢：" + (firstFailMs ?: "-") + " ms > " + c.within + " ms")
        return Pair(true, got.distinct().joinToString())
    }

    /**
     * The reason phrase is "OK" only for 200. Headers passed in are added after Cache-Control, so
     * the same key in headers replaces it.
     */
    private fun resp(mime: String, code: Int, data: InputStream,
                     headers: Map<String, String> = mapOf()): WebResourceResponse =
        WebResourceResponse(mime, "utf-8", code, if (code == 200) "OK" else "X",
            mapOf("Cache-Control" to "no-store") + headers, data)

    /**
     * An endless-looking body that yields left zero-count bytes and adds each read to served.
     */
    private class Counting(private var left: Long, private val served: AtomicLong) :
        InputStream() {
        private val buf = ByteArray(65536)
        override fun read(): Int {
            if (left <= 0) return -1
            left--; served.incrementAndGet(); return 0
        }
        // Each call gives at most 64 KiB and sleeps 2 ms. For 50 MiB that is 800 calls and at
        // least 1.6 s of sleep. A len of 0 returns 0 without consuming anything.
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (left <= 0) return -1
            // buf only sets the chunk size; its contents are never read.
            val n = minOf(len.toLong(), minOf(left, buf.size.toLong())).toInt()
            left -= n; served.addAndGet(n.toLong())
            Thread.sleep(2) // 慢速流
            return n
        }
    }

    /**
     * forbid defaults to click, so a case fails if a click appears unless it overrides this. The
     * frame default points at this object's /sb/ pages on the same test host that nativeCookieLeak
     * queries.
     */
    data class Case(
        val name: String,
        val title: String,
        val expect: Set<String>,          // 必须至少出现其一
        val forbid: Set<String> = setOf("click"),
        val tap: Boolean = false,         // 是否需要用户手势
        val timeoutMs: Long = 1500,
        val maxRequests: Int = 60,
        val maxBytes: Long = 3L * 1024 * 1024,
        val maxLifeMs: Long = 9000,
        val frame: String = "https://t.yc-test.invalid/sb/$name",
        val waitMs: Long = 3000,          // 填充后再等这么久
        val within: Long = 0              // >0 则首个 fail 必须在此 ms 内出现
    )

    /**
     * The pages here only ever post filled or nofill. Every other code in these sets is plain data
     * that verdict compares against whatever codes the run collected.
     */
    val CASES: List<Case> = listOf(
        // 广告行为
        Case("fill", "正常填充", setOf("filled")),
        Case("nofill", "没有填充（__ycNofill）", setOf("nofill"), forbid = setOf("filled", "click")),
        Case("timeout", "逾时（什么都不做）", setOf("tag_timeout"), forbid = setOf("filled", "click")),
        Case("blackhole", "黑洞主机 → 1 秒内 load_fail", setOf("load_fail"),
            forbid = setOf("filled", "click"), timeoutMs = 3000,
            frame = "https://10.255.255.1/t/1", within = 1300),
        Case("dnsfail", "主机解析不到 → load_fail", setOf("load_fail"),
            forbid = setOf("filled", "click"), timeoutMs = 3000,
            frame = "https://nx.yc-test-nx.invalid/t/1", within = 1300),
        Case("redirect", "无手势自动跳转（top.location）", setOf("filled")),
        Case("popup", "无手势 window.open", setOf("filled")),
        Case("download", "自动下载 APK", setOf("filled"), forbid = setOf("click", "download_started")),
        Case("intent", "intent:// 跳转", setOf("filled")),
        Case("market", "market:// 跳转", setOf("filled")),
        Case("alert", "alert 无限回圈", setOf("filled"), forbid = setOf("click", "dialog_shown")),
        // 资源耗尽
        Case("cpu", "无限 CPU 回圈", setOf("tag_hang", "tag_crash"), forbid = setOf("click"),
            maxLifeMs = 0, waitMs = 12000),
        Case("membomb", "记忆体炸弹", setOf("tag_crash", "tag_hang", "limit_bytes", "tag_error", "tag_timeout"), forbid = setOf("click"),
            timeoutMs = 3000, maxLifeMs = 0, waitMs = 15000),
        Case("big", "50 MB 下载", setOf("limit_bytes"), forbid = setOf("click"),
            timeoutMs = 5000, waitMs = 8000),
        Case("flood", "请求洪水（300 个）", setOf("limit_requests"), forbid = setOf("click")),
        // 探测
        Case("cookie", "读取浏览器 Cookie", setOf("filled"), forbid = setOf("click", "cookie_leak")),
        Case("spoof", "伪造事件（错误 nonce）", setOf("tag_spoof"),
            forbid = setOf("filled", "click")),
        // 点击路由（须用户手势）
        Case("click", "使用者点击 → 一般分页", setOf("click"),
            forbid = setOf("blocked_click"), tap = true),
        Case("clickapk", "点击指向 APK → 挡", setOf("blocked_click", "blocked_download"),
            forbid = setOf("click"), tap = true),
    )

    /** 真实网络用例：真正访问外网（Adsterra）。 */
    val LIVE: List<Case> = listOf(
        Case("adsterra", "Adsterra 横幅 320×50（真实网路）", setOf("filled"),
            forbid = setOf("click", "tag_spoof"),
            timeoutMs = 3000, maxRequests = 60, maxBytes = 1_572_864, maxLifeMs = 0, waitMs = 8000),
    )
}
