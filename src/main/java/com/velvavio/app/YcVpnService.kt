/*
 * Runs the VPN data plane. A START intent posts a foreground notification, then calls startVpn on
 * a new thread. startVpn reads connect.json, builds the TUN with establish and tries the engines
 * in order. The xray path hands the TUN fd straight to the libv2ray core. The hev path runs the
 * core with a SOCKS config and lets TProxy own the TUN. tun, core and hevRunning are torn down
 * together by stopEngines. startVpn and stopVpn are synchronized, and every outcome is reported
 * through VpnState as connected, error or disconnected.
 */
package com.velvavio.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONObject

/**
 * VPN 数据面双引擎。
 *
 * xray 模式：Android TUN 的 fd 直接交给 xray 内核。
 * hev 模式：libv2ray 以 SOCKS5 入站运行，hev-socks5-tunnel 接管 TUN、对接 SOCKS5。
 */
class YcVpnService : VpnService() {

    companion object {
        const val TAG = "VelvaVio"
        const val ACTION_START = "com.velvavio.app.START"
        const val ACTION_STOP = "com.velvavio.app.STOP"
        const val MTU = 1500
        @Volatile var engine: String = ""  // "xray" / "hev"
    }

    private var tun: ParcelFileDescriptor? = null
    private var core: CoreController? = null
    /**
     * Set only after TProxyStartService succeeds, so stopEngines calls TProxyStopService only for
     * a tunnel that was started.
     */
    private var hevRunning = false
    private var nodeName: String = ""
    /**
     * Keeps the callback from being requested twice across restarts, and from being unregistered
     * when it was never registered.
     */
    private var netCallbackRegistered = false
    private val cm by lazy { getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }

    // 网络切换时把 underlying network 设为当前可用网络，丢失时清空
    private val netCallback = object : ConnectivityManager.NetworkCallback() {
        // Each newly available or changed network replaces the underlying list with that single
        // network; onLost passes null, which hands the choice back to the system default.
        override fun onAvailable(network: Network) { setUnderlyingNetworks(arrayOf(network)) }
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            setUnderlyingNetworks(arrayOf(network))
        }
        override fun onLost(network: Network) { setUnderlyingNetworks(null) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent matches no branch. START_NOT_STICKY stops the system from recreating the
        // service after it is killed. The engine start runs off the main thread because it does
        // file I/O, starts native code and sleeps.
        when (intent?.action) {
            ACTION_START -> {
                nodeName = intent.getStringExtra("name") ?: ""
                VpnState.nodeName = nodeName
                VpnState.markConnecting()
                startForegroundCompat()
                Thread { startVpn() }.start()
            }
            ACTION_STOP -> stopVpn(null)
        }
        return START_NOT_STICKY
    }

    private fun startForegroundCompat() {
        // Request codes 0 and 1 keep the open-app and disconnect PendingIntents distinct.
        val openPi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stopPi = PendingIntent.getService(
            this, 1, Intent(this, YcVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, YcApp.CHANNEL) else Notification.Builder(this)
        IconDisguise.notifLargeIcon(this)?.let { b.setLargeIcon(it) }
        val n = b.setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(if (IconDisguise.disguised(this)) "VPN 已连接" else "野草VPN浏览器 已连接")
            .setContentText(if (nodeName.isNotEmpty()) "当前节点：$nodeName" else "点击返回应用")
            .setContentIntent(openPi).setOngoing(true)
            .addAction(Notification.Action.Builder(null, "断开", stopPi).build())
            .build()
        // Android 14+ 以 specialUse 前台服务类型启动
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, n)
        }
    }

    // 一次性建立 TUN：两套引擎复用。含地址、路由、DNS、分应用代理。
    private fun establish(opts: JSONObject): ParcelFileDescriptor {
        // The default IPv4 route sends all traffic into the TUN. An IPv6 address or route failure
        // is only logged, which leaves an IPv4-only tunnel.
        val b = Builder().setSession("野草VPN").setMtu(MTU)
            .addAddress("10.10.14.1", 30)          // IPv4 /30
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
        try { b.addAddress("fdfe:dcba:9876::1", 126); b.addRoute("::", 0) } catch (e: Exception) { Log.w(TAG, "ipv6", e) }

        // Counts allow entries that actually applied. If none applied, for example because every
        // listed package is this app or fails to add, the code falls back to the disallow branch.
        // Android rejects mixing allowed and disallowed apps on one Builder, which is why the two
        // branches are exclusive.
        var appliedAllow = 0
        val pa = opts.optJSONObject("perApp")
        val mode = pa?.optString("mode", "off") ?: "off"
        val list = pa?.optJSONArray("list")
        if (mode == "allow" && list != null && list.length() > 0) {
            // 只有这些 App 走 VPN；其它直连
            for (i in 0 until list.length()) {
                val p = list.optString(i)
                // The app's own package is never added to the allow list.
                if (!p.isNullOrEmpty() && p != packageName) {
                    try { b.addAllowedApplication(p); appliedAllow++ } catch (e: Exception) { Log.w(TAG, "allow $p: ${e.message}") }
                }
            }
        }
        if (appliedAllow == 0) {
            try { b.addDisallowedApplication(packageName) } catch (_: Exception) {}   // 自身永远直连
            if (mode == "bypass" && list != null) {
                for (i in 0 until list.length()) {
                    val p = list.optString(i)
                    if (!p.isNullOrEmpty() && p != packageName) {
                        try { b.addDisallowedApplication(p) } catch (e: Exception) { Log.w(TAG, "bypass $p: ${e.message}") }
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false)
        b.setConfigureIntent(PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE))
        // A null result becomes an exception whose message contains the "VPN 权限" text; startVpn
        // matches that text to stop trying further engines.
        return b.establish() ?: throw IllegalStateException("VPN 权限被拒绝或被其他 VPN 占用")
    }

    /**
     * The callbacks only log core status and always return 0.
     */
    private fun newCore(): CoreController = Libv2ray.newCoreController(object : CoreCallbackHandler {
        override fun startup(): Long = 0
        override fun shutdown(): Long = 0
        override fun onEmitStatus(code: Long, msg: String?): Long { Log.i(TAG, "core: $code $msg"); return 0 }
    })

    // xray 原生 tun 入站
    private fun startXrayTun(fd: ParcelFileDescriptor) {
        val c = newCore()
        core = c
        // Success is judged by isRunning after startLoop returns.
        c.startLoop(File(filesDir, "config.json").readText(), fd.fd)
        if (!c.isRunning) throw IllegalStateException("内核启动失败")
    }

    // hev 兼容：xray 被动 SOCKS5 + hev 接管 TUN
    private fun startHev(fd: ParcelFileDescriptor, opts: JSONObject) {
        // getJSONObject throws if "socks" is absent, but startVpn already skips hev in that case.
        if (!TProxy.available()) throw IllegalStateException("兼容模式组件缺失")
        val socks = opts.getJSONObject("socks")
        val c = newCore()
        core = c
        c.startLoop(File(filesDir, "config_socks.json").readText(), 0)   // hev 路径不传 TUN fd
        if (!c.isRunning) throw IllegalStateException("内核启动失败")

        // YAML 单引号字符串内的单引号需写成两个
        val yml = File(filesDir, "hev.yml").also { f ->
            f.writeText(
                "tunnel:\n" +
                "  mtu: $MTU\n" +
                "  ipv4: 10.10.14.1\n" +
                "socks5:\n" +
                "  port: ${socks.getInt("port")}\n" +
                "  address: 127.0.0.1\n" +
                "  udp: 'udp'\n" +
                "  username: '${socks.getString("user").replace("'", "''")}'\n" +
                "  password: '${socks.getString("pass").replace("'", "''")}'\n" +
                "misc:\n" +
                "  task-stack-size: 81920\n" +
                "  log-level: warn\n"
            )
        }
        // 原生层按绝对路径读取配置
        if (!TProxy.TProxyStartService(yml.absolutePath, fd.fd))
            throw IllegalStateException("隧道启动失败")
        hevRunning = true
        // The short wait followed by a liveness check catches a tunnel that exits right after
        // starting. The flag is cleared before throwing so stopEngines does not stop a dead
        // tunnel.
        Thread.sleep(150)
        if (!TProxy.TProxyIsRunning()) { hevRunning = false; throw IllegalStateException("隧道启动后立即退出") }
    }

    @Synchronized
    private fun startVpn() {
        try {
            stopEngines()                          // 清掉上一次状态
            YcApp.initCore(this)
            // If connect.json is missing or unreadable, the options are empty. That means engine
            // "auto", no socks section, so only xray is tried, and per-app mode is off.
            val opts = try { JSONObject(File(filesDir, "connect.json").readText()) } catch (e: Exception) { JSONObject() }
            val pref = opts.optString("engine", "auto")
            // Example: "xray" gives xray then hev; "auto" or any other value gives hev then xray.
            val order = if (pref == "xray") listOf("xray", "hev") else listOf("hev", "xray")

            var lastErr: Throwable? = null
            for (eng in order) {
                if (eng == "hev" && !opts.has("socks")) continue   // 没有 socks 段时跳过 hev
                try {
                    // Every attempt gets a fresh TUN, because a failed attempt's stopEngines has
                    // already closed the previous one.
                    tun?.close(); tun = null
                    tun = establish(opts)
                    if (eng == "hev") startHev(tun!!, opts) else startXrayTun(tun!!)
                    // On success lastErr is reset and the loop ends. Otherwise the last failure is
                    // kept and rethrown below.
                    engine = eng; lastErr = null; break
                } catch (e: Throwable) {
                    lastErr = e; Log.e(TAG, "engine $eng failed", e); stopEngines()
                    if (e.message?.contains("VPN 权限") == true) break   // 权限问题不再尝试其它引擎
                }
            }
            // Rethrowing lands in the outer catch, which ends the service through stopVpn with the
            // error message.
            lastErr?.let { throw it }

            // 网络切换保活（API28+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !netCallbackRegistered) {
                try {
                    // The request asks for an internet-capable, unrestricted network. It is
                    // registered at most once per service lifetime.
                    cm.requestNetwork(NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).build(), netCallback)
                    netCallbackRegistered = true
                } catch (e: Exception) { Log.w(TAG, "requestNetwork", e) }
            }
            // "connected" is emitted only after an engine is running and the callback setup has
            // been attempted.
            VpnState.emit("connected")
        } catch (e: Throwable) {
            Log.e(TAG, "start failed", e)
            stopVpn(e.message ?: e.toString())
        }
    }

    /**
     * Stops the tunnel, then the core, then closes the TUN. Each step's failure is swallowed, so
     * the later steps still run.
     */
    private fun stopEngines() {
        if (hevRunning) {
            try { TProxy.TProxyStopService() } catch (e: Throwable) { Log.w(TAG, "hev stop", e) }
            hevRunning = false
        }
        try { core?.stopLoop() } catch (e: Exception) { Log.w(TAG, "stopLoop", e) }
        core = null
        try { tun?.close() } catch (_: Exception) {}
        tun = null
    }

    @Synchronized
    private fun stopVpn(error: String?) {
        // Called from the worker thread on a failed start and from the main thread on stop, revoke
        // or destroy. @Synchronized keeps it from interleaving with startVpn.
        stopEngines()
        engine = ""
        if (netCallbackRegistered) {
            try { cm.unregisterNetworkCallback(netCallback) } catch (_: Exception) {}
            netCallbackRegistered = false
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        // A non-null error is reported as "error"; otherwise the stop is reported as
        // "disconnected".
        if (error != null) VpnState.emit("error", error) else VpnState.emit("disconnected")
    }

    /**
     * Called when the system withdraws VPN permission, such as when another VPN takes over.
     */
    override fun onRevoke() { stopVpn(null) }
    /**
     * stopSelf inside stopVpn triggers onDestroy after core and tun are already null, so the guard
     * keeps "disconnected" from being emitted twice.
     */
    override fun onDestroy() { if (core != null || tun != null) stopVpn(null); super.onDestroy() }
}
