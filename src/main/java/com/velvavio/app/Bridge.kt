/*
 * Exposes one JavaScript entry point through which the web UI asks for native work by id, method
 * name and JSON parameters. Each request runs on a background pool and is dispatched by name in
 * handle. Its JSON-text result, or a quoted error message, goes back through act.resolve under the
 * same id. Handlers cover device and app info, VPN start and stop (coordinated through VpnState
 * waiters and YcVpnService), outbound HTTPS, Libv2ray latency probes, notifications, clipboard,
 * sharing, and a preferences key-value store. They also delegate to helper objects for updates,
 * icons, browser home and analytics, and connect, disconnect, ping and http block, which is only
 * acceptable because they run off the UI thread.
 */
package com.velvavio.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.webkit.JavascriptInterface

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.velvavio.browser.Beta
import com.velvavio.browser.Endpoints
import com.velvavio.browser.Rollout
import com.velvavio.browser.ana.Ana

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import libv2ray.Libv2ray

import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/** JS 调用 Android 的桥：app 列表、VPN、外发 HTTP、剪贴板、分享、存储。 */
class Bridge(private val act: MainActivity) {
    /**
     * A cached pool gives every pending call its own thread, so a connect waiting up to 150 s does
     * not hold back other calls.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * Shared by entryTab, kvGet/kvSet and the endpoint fallback in browserInfo; kvSet can write
     * any key here, including "entry_tab" and "ep".
     */
    private val prefs = act.getSharedPreferences("yc", Context.MODE_PRIVATE)
    /**
     * Created on the first http call; each request derives a client with newBuilder, which keeps
     * this client's connection pool and dispatcher but overrides timeouts and DNS.
     */
    private val baseClient by lazy {
        OkHttpClient.Builder()
            .followRedirects(true).followSslRedirects(true).retryOnConnectionFailure(true).build()
    }

    /**
     * Returns at once; the answer arrives later through act.resolve(id, ok, json). params must be
     * a JSON object string, otherwise the JSONObject constructor throws inside the task and the
     * call resolves as failed.
     */
    @JavascriptInterface
    fun call(id: Int, method: String, params: String) {
        pool.execute {
            try {
                // The result must already be JSON text: a quoted string, "true", or a serialized
                // object or array.
                val result = handle(method, JSONObject(params))
                act.resolve(id, true, result)
            } catch (e: Throwable) {
                // Errors travel as a JSON string literal, e.g. an unknown method "foo" resolves
                // false with "unknown method foo" quoted.
                act.resolve(id, false, JSONObject.quote(e.message ?: e.toString()))
            }
        }
    }

    /**
     * Dispatches on the exact method name; any exception, including JSONException from getString
     * on a missing required argument, propagates to call and becomes a failed resolve.
     */
    private fun handle(method: String, args: JSONObject): String = when (method) {
        "info" -> JSONObject()
            .put("platform", "android")
            .put("version", "1.4.11")
            .put("abi", Updater.primaryAbi())
            .put("inAppUpdate", true)
            .put("versionCode", 1920)
            .put("os", "Android " + Build.VERSION.RELEASE)
            .put("model", Build.MODEL)
            .toString()

        "apps" -> apps()
        "status" -> JSONObject().put("connected", VpnState.connected).put("since", VpnState.since)
            .put("engine", YcVpnService.engine).toString()
        "connect" -> connect(args).let { "true" }
        "disconnect" -> disconnect().let { "true" }
        "ping" -> ping(args)
        "http" -> http(args)
        "copy" -> {
            // The clip is posted to the UI thread, so "true" is returned before the copy has
            // actually happened.
            act.runOnUiThread {
                val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("野草VPN", args.getString("text")))
            }
            "true"
        }
        "share" -> {
            act.startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, args.getString("text")),
                "分享给好友",
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "true"
        }
        // 分享/保存图片：JS 侧传 base64
        "shareImage" -> ShareImage.share(act, args.getString("b64"), args.optString("name", "velvavio.png"), args.optString("text", ""))
        "saveImage" -> ShareImage.save(act, args.getString("b64"), args.optString("name", "velvavio.png"))
        // 本地系统通知：走 yc_msg 渠道，点击开 app 落 open 指的页面
        "notify" -> notify(args)
        "attrClip" -> InstallAttr.clip(act)
        // ===== 游客账号 =====
        "guestEnsure" -> GuestBoot.ensure(act.applicationContext, false).toString()
        "installId" -> JSONObject.quote(GuestBoot.installId(act))
        // trialReq：由原生侧签名，返回 JSON 给 JS
        "trialReq" -> TrialSigner.build(act, args.optString("method", "POST"), args.getString("path"), args.optString("auth", ""),
            "1.4.11", args.optJSONObject("extra")).toString()
        // ===== 自更新（见 Updater）=====
        "updateStart" -> Updater.start(act, args.getString("manifest"), args.optJSONArray("tries") ?: JSONArray())
        "updateInstall" -> Updater.install(act, args.optString("mode", "session"))
        "updateCancel" -> Updater.cancel()
        "updateCanInstall" -> JSONObject().put("granted", Updater.canInstall(act)).put("sdk", Build.VERSION.SDK_INT).toString()
        "updatePerm" -> Updater.openPermSettings(act)
        "updateCleanup" -> Updater.cleanup(act)
        // ===== 更新横幅（UpdateHub）=====
        "updSeen" -> UpdateHub.seen(act, args.optString("version")).json().toString()
        "entryTab" -> {
            // One-shot value: it is read and then removed, so a second call returns an empty
            // string.
            val t = prefs.getString("entry_tab", "") ?: ""
            prefs.edit().remove("entry_tab").apply()
            JSONObject.quote(t)
        }
        "kvGet" -> JSONObject.quote(prefs.getString(args.getString("key"), "") ?: "")
        // value 为 null 即删除该键
        "kvSet" -> {
            // A JSON null value deletes the key; any other value is stored through getString, so
            // numbers and booleans are stored as their text.
            val key = args.getString("key")
            (if (args.isNull("value")) prefs.edit().remove(key)
            else prefs.edit().putString(key, args.getString("value"))).apply()
            "true"
        }
        "iconGet" -> IconDisguise.list(act).toString()
        "iconSet" -> {
            IconDisguise.set(act, args.getString("id"))
            "true"
        }
        // ===== 浏览器首页（见 BrowserHome）=====
        // browserHome：读快照；refresh=true 再异步刷新。
        "browserHome" -> {
            // ensure runs before snapshot; the refresh is asynchronous, so this call returns the
            // snapshot as it was before that refresh.
            BrowserHome.ensure(act)
            if (args.optBoolean("refresh")) BrowserHome.refreshAsync(act)
            BrowserHome.snapshot(act)
        }
        // browserInfo：enabled = 远程开关 on ‖（端点 browser_api 非空 ∧ Rollout.enabled(rollout_pct, bucket)）；
        // bucket 由设备指纹（TrialSigner）算出；proxyOverride＝WebView 代理覆写能力。
        "browserInfo" -> {
            // Prefers Beta.endpointsRaw; otherwise the stored "ep" value is wrapped in brackets
            // and parsed as a one-element array, so a stored JSON string literal comes back
            // unquoted and an object comes back as its JSON text; a parse failure gives null.
            val raw = Beta.endpointsRaw(act) ?: prefs.getString("ep", null)?.takeIf { it.isNotEmpty() }
                ?.let { try { JSONArray("[$it]").get(0).toString() } catch (_: Exception) { null } }
            // The current Unix time is passed in seconds, not milliseconds.
            val ep: Endpoints? = Endpoints.parse(raw, System.currentTimeMillis() / 1000L, null, false)
            val fp = TrialSigner.fingerprint(act)
            val bucket = Rollout.bucket(fp)
            // With no parsed endpoints, pct is reported as 0 and enabled reduces to Beta.on.
            val rolloutPct = ep?.rolloutPct ?: 0
            val enabled = Beta.on ||
                (ep != null && ep.browserApi.isNotEmpty() && Rollout.enabled(rolloutPct, bucket))
            // Any throwable from the feature check is reported as no proxy-override support.
            val proxyOverride = try { WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE) } catch (_: Throwable) { false }
            // 已装 WebView 版本号，取不到返 ""
            val wvVersion = try {
                WebViewCompat.getCurrentWebViewPackage(act)?.versionName ?: ""
            } catch (_: Throwable) { "" }
            JSONObject()
                .put("enabled", enabled)
                .put("pct", rolloutPct)
                .put("bucket", bucket)
                .put("proxyOverride", proxyOverride)
                .put("webview", wvVersion)
                .toString()
        }
        // openBrowser：url 缺省或为 null 时传 null
        "openBrowser" -> {
            // BrowserHome.open gets null both when "url" is absent and when it is explicitly null.
            val u = if (args.has("url") && !args.isNull("url")) args.optString("url") else null
            BrowserHome.open(act, u)
            "true"
        }
        // openUrl：ACTION_VIEW 交给系统分发
        "openUrl" -> {
            // If no activity can handle the URI, startActivity throws ActivityNotFoundException
            // and the call resolves as failed.
            act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(args.getString("url")))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "true"
        }
        "homeAd" -> {
            // When homeAds is null nothing happens, but the call still reports "true".
            act.homeAds?.setVisible(args.optBoolean("on"))
            "true"
        }
        // ===== 匿名分析（见 ana/Ana）=====
        "anaInfo" -> anaInfo(args)
        "anaSet" -> {
            // Replaces the stored context with both fields; a missing argument becomes an empty
            // string through optString.
            Ana.writeCtx(act, JSONObject()
                .put("tier", args.optString("tier"))
                .put("uid_h", args.optString("uid_h")))
            "true"
        }
        // anaCrash：读 filesDir/ana_crash.json 后即删；无文件返空串。
        "anaCrash" -> {
            // Read-once: the file is deleted right after reading, so crash data is handed to JS at
            // most once.
            val f = File(act.filesDir, "ana_crash.json")
            val txt = if (f.exists()) f.readText() else ""
            f.delete()
            JSONObject.quote(txt)
        }
        "anaOptOut" -> {
            // optBoolean defaults to false, so omitting "on" clears the opt-out.
            Ana.setOptOut(act, args.optBoolean("on"))
            "true"
        }
        else -> throw IllegalArgumentException("unknown method $method")
    }

    // 列出可启动的 app（除本 app），带名称、是否系统 app 和 PNG 图标。
    private fun apps(): String {
        // Lists launcher activities; a package with several launcher entries appears once thanks
        // to seen, and this app is left out.
        val pm = act.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val res = pm.queryIntentActivities(intent, 0)
        val seen = HashSet<String>()
        val arr = JSONArray()
        // 图标按 36dp 换算成像素，钳在 48–96
        val sz = (36 * act.resources.displayMetrics.density).toInt().coerceIn(48, 96)
        // E.g. density 1.0 gives 36, raised to 48; 2.0 gives 72; 3.5 gives 126, capped at 96.
        for (ri in res) {
            // Entries without activity info are skipped.
            val ai = ri.activityInfo?.applicationInfo ?: continue
            val pkg = ai.packageName
            if (pkg == act.packageName || !seen.add(pkg)) continue
            val item = JSONObject().put("pkg", pkg)
                .put("label", ai.loadLabel(pm).toString())
                .put("sys", ai.flags and ApplicationInfo.FLAG_SYSTEM != 0)
            try {
                val src = ai.loadIcon(pm)
                // The icon is stretched into a fixed square regardless of its own aspect ratio.
                val bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                src.setBounds(0, 0, sz, sz)
                src.draw(canvas)
                val bos = ByteArrayOutputStream()
                // PNG is lossless, so the quality value 90 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, bos)
                // Recycled right away because the encoded bytes already sit in bos.
                bmp.recycle()
                // A data URI, so the web side can use it directly as an image source.
                item.put("icon", "data:image/png;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP))
            } catch (_: Throwable) {}  // 单个图标取失败不影响整表
            arr.put(item)
        }
        return arr.toString()
    }

    // 本地系统通知：走 yc_msg 渠道，点击 → MainActivity（带 open）。
    private fun notify(args: JSONObject): String {
        val nm = act.getSystemService(NotificationManager::class.java)
        val open = args.optString("open")
        // Notification ids fall in -899..1099: the default 0 gives 100, 1234 gives 334, and -7
        // gives 93 because Kotlin's % keeps the sign. A repeated id replaces the earlier
        // notification.
        val id = 100 + (args.optInt("id", 0) % 1000)
        // FLAG_SINGLE_TOP：点击复用栈顶的 MainActivity；请求码同通知 id，各条通知各带自己的 open
        val pi = PendingIntent.getActivity(act, id,
            Intent(act, MainActivity::class.java).putExtra("open", open)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // From Android O a channel is required, so the builder is bound to YcApp.CHANNEL_MSG
        // there.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(act, YcApp.CHANNEL_MSG) else @Suppress("DEPRECATION") Notification.Builder(act)
        // 改图标时用对应的大图标
        IconDisguise.notifLargeIcon(act)?.let { builder.setLargeIcon(it) }
        builder.setSmallIcon(R.drawable.ic_notif)
            // 改图标时标题去掉「野草VPN浏览器」/「野草VPN」前缀，去完为空则用「新消息」
            .setContentTitle(args.optString("title", "野草VPN浏览器").let {
                // E.g. a disguised title "野草VPN 更新" becomes "更新", while the bare default title
                // empties out and becomes "新消息".
                if (!IconDisguise.disguised(act)) it
                else it.removePrefix("野草VPN浏览器").removePrefix("野草VPN").trim().ifEmpty { "新消息" }
            })
            .setContentText(args.optString("text"))
            .setStyle(Notification.BigTextStyle().bigText(args.optString("text")))
            .setContentIntent(pi).setAutoCancel(true)
        // Posting under an existing id updates that notification instead of adding a new one.
        nm.notify(id, builder.build())
        return "true"
    }

    // 写入配置 → 请求系统 VPN 授权 → 起 VPN 前台服务；阻塞等连上或报错。
    private fun connect(args: JSONObject) {
        // Config files are written before permission is asked, so they are overwritten even when
        // the user then refuses.
        File(act.filesDir, "config.json").writeText(args.getString("config"))
        if (args.has("configSocks"))
            File(act.filesDir, "config_socks.json").writeText(args.getString("configSocks"))

        // 引擎/名称/分应用列表/socks 设置先落盘
        File(act.filesDir, "connect.json").writeText(JSONObject()
            .put("engine", args.optString("engine", "auto"))
            .put("name", args.optString("name"))
            .apply {
                args.optJSONObject("perApp")?.let { put("perApp", it) }
                // socks 仅在同时给了 configSocks 时写入
                args.optJSONObject("socks")?.takeIf { args.has("configSocks") }?.let { put("socks", it) }
            }.toString())

        val latch = CountDownLatch(1)
        var granted = false
        // The permission callback flips granted and releases the latch; if no answer comes within
        // 120 s, granted stays false and the call fails with the permission message.
        act.ensureVpnPermission { granted = it; latch.countDown() }
        latch.await(120, TimeUnit.SECONDS)
        if (!granted) throw IllegalStateException("需要允许创建 VPN 连接才能使用")

        val latch2 = CountDownLatch(1)
        var ok = false
        var err: String? = null
        // The waiter is registered before the service starts, so a fast connect or error cannot be
        // missed.
        VpnState.addWaiter { connected, e -> ok = connected; err = e; latch2.countDown() }

        val intent = Intent(act, YcVpnService::class.java).setAction(YcVpnService.ACTION_START)
            .putExtra("name", args.optString("name"))
        // On O and later a foreground-service start is required from here, and the service must
        // then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) act.startForegroundService(intent)
        else act.startService(intent)

        // Timing out is reported as a distinct error from a failure that VpnState reports, which
        // carries its own message when given.
        if (!latch2.await(30, TimeUnit.SECONDS)) throw IllegalStateException("连接超时")
        if (!ok) throw IllegalStateException(err ?: "连接失败")
    }

    private fun disconnect() {
        // Already disconnected means nothing to do; otherwise it waits up to 8 s for the next
        // state change and returns normally even if none arrives.
        if (!VpnState.connected) return
        val latch = CountDownLatch(1)
        VpnState.addWaiter { _, _ -> latch.countDown() }
        act.startService(Intent(act, YcVpnService::class.java).setAction(YcVpnService.ACTION_STOP))
        latch.await(8, TimeUnit.SECONDS)
    }

    // 批量真连接测速（Libv2ray.measureOutboundDelay）。
    // 参数 {configs:[json...], url}；返回 ms 数组，失败 -1。
    private fun ping(args: JSONObject): String {
        // Core is initialised before any probe runs.
        YcApp.initCore(act)
        val cfgs = args.getJSONArray("configs")
        val url = args.optString("url", "https://www.gstatic.com/generate_204")
        val n = cfgs.length()
        // Slots start at -1, so any probe that has not finished when results are collected reports
        // -1.
        val out = LongArray(n) { -1 }
        // Pool size is min(8, max(1, n)): 20 configs use 8 threads; 0 configs use 1 thread, the
        // latch is already at zero, and "[]" is returned.
        val tp = Executors.newFixedThreadPool(Math.min(8, Math.max(1, n)))
        val done = CountDownLatch(n)
        for (i in 0 until n) tp.execute {
            out[i] = try { Libv2ray.measureOutboundDelay(cfgs.getString(i), url) } catch (_: Throwable) { -1L }
            done.countDown()
        }
        done.await(30, TimeUnit.SECONDS)
        // After at most 30 s the remaining probes are interrupted and the array is serialized as
        // it stands.
        tp.shutdownNow()
        val arr = JSONArray()
        for (v in out) arr.put(v)
        return arr.toString()
    }

    // 匿名分析：原生侧上下文 JSON。
    private fun anaInfo(args: JSONObject): String {
        // ep：端点配置，规范化后作为 cfg 一起返回
        val ep = args.optJSONObject("ep")
        // Combines identifiers, opt-out state, device and network data and the normalized endpoint
        // config into one object for the JS analytics code.
        val out = JSONObject()
            .put("aid", Ana.aid(act))
            .put("ga_cid", Ana.gaCid(act))
            .put("opt_out", Ana.optedOut(act))
            .put("os", "Android")
            .put("os_ver", Build.VERSION.RELEASE)
            .put("carrier", Ana.carrier(act))
            .put("net", Ana.net(act))
            .put("vpn_on", VpnState.connected)
            .put("cfg", Ana.cfgFrom(ep).toJson())
        // first_install：取不到时为 0
        try {
            // firstInstallTime is in milliseconds since the epoch.
            out.put("first_install", act.packageManager.getPackageInfo(act.packageName, 0).firstInstallTime)
        } catch (_: Exception) { out.put("first_install", 0L) }
        // pct_bucket：按 aid 哈希落 0..99 桶
        out.put("pct_bucket", Ana.bucket("pct:" + Ana.aid(act)) % 100)
        // s_bucket is the raw Ana.bucket value for a separate "s:" key and is not reduced to
        // 0..99.
        out.put("s_bucket", Ana.bucket("s:" + Ana.aid(act)))
        return out.toString()
    }

    // 外发 HTTP，仅允许 HTTPS。支持 method、可选 ip（固定解析到该地址）、超时、headers、
    // 可选 body（Content-Type 由 headers 声明，默认 application/json）；返回 {status, body}。
    private fun http(args: JSONObject): String {
        val url = args.getString("url")
        require(url.startsWith("https://")) { "只允许 HTTPS" }
        val timeout = args.optInt("timeout", 15000).toLong()
        // connectTimeout is clamped to [min(1000, timeout), timeout]: with timeout 15000, 500
        // becomes 1000 and an absent value becomes 15000; with timeout 800 the only allowed value
        // is 800. The call timeout is then their sum, e.g. 15000 + 5000 = 20000.
        val connectTimeout = args.optInt("connectTimeout", timeout.toInt()).toLong().coerceIn(minOf(1000L, timeout), timeout)
        val ip = args.optString("ip", "")
        var builder = baseClient.newBuilder()
            .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .callTimeout(timeout + connectTimeout, TimeUnit.MILLISECONDS)
        if (ip.isNotEmpty()) {
            // The address is resolved once up front; the URL keeps its hostname, so OkHttp still
            // uses that name for SNI and certificate hostname checks.
            val addr = InetAddress.getByName(ip)
            builder = builder.dns(object : Dns {
                // Every lookup, including hosts reached by redirects, resolves to this single
                // address.
                override fun lookup(hostname: String): List<InetAddress> = listOf(addr)
            })
        }
        val client = builder.build()
        // The verb is uppercased, so "post" and "POST" are treated alike.
        val verb = args.optString("method", "GET").uppercase(Locale.ROOT)
        // The default User-Agent is set first; a User-Agent in headers replaces it because
        // header() overwrites.
        val ab = Request.Builder().url(args.getString("url")).header("User-Agent", "VelvaVio/1.4.11 (Android)")
        var ct = "application/json"
        // A Content-Type header, matched case-insensitively, sets the media type for the body;
        // otherwise application/json is used.
        args.optJSONObject("headers")?.let { h ->
            for (k in h.keys()) { ab.header(k, h.getString(k)); if (k.equals("Content-Type", true)) { ct = h.getString(k) } }
        }
        // The body is null when the key is absent or JSON null.
        val body = if (args.isNull("body") || !args.has("body")) null
            else args.getString("body").toRequestBody(ct.toMediaTypeOrNull())
        // GET and HEAD are sent without a body; other verbs get an empty body when none was given,
        // because OkHttp rejects methods such as POST without one.
        when (verb) {
            "GET", "HEAD" -> ab.method(verb, null)
            else -> ab.method(verb, body ?: ByteArray(0).toRequestBody(null))
        }
        // Non-2xx responses are returned with their status rather than thrown; the body is read
        // fully into memory, and use closes the response.
        client.newCall(ab.build()).execute().use { r ->
            val bodyStr = r.body?.string() ?: ""
            return JSONObject().put("status", r.code).put("body", bodyStr).toString()
        }
    }

}
