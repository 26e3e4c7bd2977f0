package com.velvavio.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import com.velvavio.browser.ads.HomeAds
import org.json.JSONObject
import java.lang.ref.WeakReference

/** App 主界面：一个 WebView 载入 assets/app/index.html，JS 经 Bridge（window.YcBridge）调原生。 */
class MainActivity : Activity() {
    companion object {
        /** 当前界面；binder 线程、广播里读。 */
        @Volatile var current: WeakReference<MainActivity>? = null
        const val PAGE = "file:///android_asset/app/index.html"
        private const val REQ_VPN = 7
    }

    lateinit var web: WebView
    var homeAds: HomeAds? = null
    private var vpnCb: ((Boolean) -> Unit)? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = WeakReference(this)
        // 冷启动带 open：记下，页面启动后经 entryTab 读走
        intent.getStringExtra("open")?.takeIf { it.isNotEmpty() }?.let {
            getSharedPreferences("yc", Context.MODE_PRIVATE).edit().putString("entry_tab", it).apply()
        }
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.addJavascriptInterface(Bridge(this), "YcBridge")
        val ads = HomeAds(this) { from -> emit("open", JSONObject().put("target", "upgrade").put("from", from).toString()) }
        homeAds = ads
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(ads.view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })
        VpnState.listener = { state, msg ->
            emit("vpn", JSONObject().put("state", state).put("message", msg ?: "").toString())
        }
        web.loadUrl(PAGE)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("open")?.takeIf { it.isNotEmpty() }?.let {
            emit("open", JSONObject().put("target", it).toString())
        }
    }

    /** Bridge 的结果回给页面；result 是 JSON 文本，可在任意线程调用。 */
    fun resolve(id: Int, ok: Boolean, result: String) = js("window.__ycResolve($id,$ok,$result)")

    /** 向页面发事件；data 是 JSON 文本，页面自己解析。 */
    fun emit(event: String, data: String) =
        js("window.__ycEvent(${JSONObject.quote(event)},${JSONObject.quote(data)})")

    private fun js(code: String) = runOnUiThread { if (!isDestroyed) web.evaluateJavascript(code, null) }

    /** 系统 VPN 授权：已授权直接回 true，否则弹系统对话框，结果在 onActivityResult。 */
    fun ensureVpnPermission(cb: (Boolean) -> Unit) = runOnUiThread {
        val req = try { VpnService.prepare(this) } catch (_: Exception) { null }
        if (req == null) cb(true)
        else {
            vpnCb = cb
            try { startActivityForResult(req, REQ_VPN) } catch (_: Exception) { vpnCb = null; cb(false) }
        }
    }

    @Deprecated("Activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_VPN) { vpnCb?.invoke(resultCode == RESULT_OK); vpnCb = null }
    }

    override fun onResume() {
        super.onResume()
        current = WeakReference(this)
        homeAds?.onResume()
        // 从安装权限设置页回来：已允许就继续安装
        if (Updater.awaitingPerm && Updater.canInstall(this)) {
            Updater.awaitingPerm = false
            Thread { emit("update", UpdateHub.install(this, "session").toString()) }.start()
        }
    }

    override fun onPause() { homeAds?.onPause(); super.onPause() }
    override fun onStop() { homeAds?.onStop(); super.onStop() }

    override fun onDestroy() {
        homeAds?.onDestroy(); homeAds = null
        if (current?.get() === this) { current = null; VpnState.listener = null }
        vpnCb?.invoke(false); vpnCb = null
        web.destroy()
        super.onDestroy()
    }
}
