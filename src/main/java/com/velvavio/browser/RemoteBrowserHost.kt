/*
 * Forwards BrowserHost calls from this process to an IBrowserHost service bound by ACTION inside
 * the same package. bind() starts the connection, and the ServiceConnection fills svc and releases
 * latch. Every proxy method goes through call(), which waits for svc, retries once after a
 * RemoteException by resetting state and rebinding, and turns the service's JSON strings into
 * JSONObject or map results. svc and latch are shared between binder callbacks and worker threads,
 * so callers must stay off the main thread.
 */
package com.velvavio.browser

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** 壳进程内：连接宿主进程服务，把内核代理成 [BrowserHost]。
 *  连接未就绪时同步方法阻塞至多 8s，超时抛异常。*/
class RemoteBrowserHost(private val ctx: Context) : BrowserHost {
    /**
     * Null until connected and after any disconnect or failed call; call() checks it to decide
     * whether it must wait.
     */
    @Volatile private var svc: IBrowserHost? = null
    /**
     * Replaced with a fresh, uncounted latch on every loss of connection, so later waiters block
     * until the next onServiceConnected.
     */
    @Volatile private var latch = CountDownLatch(1)
    /**
     * Holds the result of bindService, so a failed bind lets the next bind() try again.
     */
    private var bound = false

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, b: IBinder?) {
            svc = IBrowserHost.Stub.asInterface(b); latch.countDown()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            svc = null; latch = CountDownLatch(1)
        }
        // 对端进程崩溃后绑定失效：主动重绑，恢复服务连接。
        override fun onBindingDied(name: ComponentName?) {
            svc = null; latch = CountDownLatch(1)
            rebind()
        }
    }

    private fun rebind() {
        try { ctx.unbindService(conn) } catch (e: Exception) {}
        bound = false
        // bind() is posted to the main looper because rebind can run on a worker thread inside
        // call().
        Handler(Looper.getMainLooper()).post { bind() }
    }

    fun bind() {
        if (bound) return
        val it = Intent(ACTION).setPackage(ctx.packageName)
        bound = try {
            ctx.bindService(it, conn, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            Log.w(TAG, "bind", e); false
        }
    }

    fun unbind() {
        if (bound) try { ctx.unbindService(conn) } catch (e: Exception) {}
        bound = false
    }

    // 同步调用，禁止主线程；RemoteException 时重绑并再试一次。
    private fun <T> call(f: (IBrowserHost) -> T): T {
        // Each attempt can block for up to 8 s, so a call from the main thread fails at once with
        // IllegalStateException.
        check(Looper.myLooper() != Looper.getMainLooper()) { "BrowserHost 不能在主线程调用" }
        var last: Throwable? = null
        // Two attempts. A RemoteException on the first clears svc and rebinds, so the second
        // attempt waits up to 8 s for the new connection. Other exceptions propagate at once.
        repeat(2) {
            val s = svc ?: run {
                latch.await(8L, TimeUnit.SECONDS)
                // If the wait times out, the call fails here without using the second attempt.
                svc ?: error("宿主服务未连接")
            }
            try { return f(s) } catch (e: RemoteException) {
                last = e; svc = null; latch = CountDownLatch(1); rebind()
            }
        }
        // Reached only after both attempts ended in RemoteException.
        error("宿主服务异常：${last?.message}")
    }

    override fun appVersion(): String = call { it.appVersion() }

    override fun fingerprint(): JSONObject = JSONObject(call { it.fingerprint() })

    override fun deviceSign(method: String, path: String, auth: String, body: String): Map<String, String> {
        val j = JSONObject(call { it.deviceSign(method, path, auth, body) })
        // Each top-level key of the returned JSON becomes one map entry, with its value read as a
        // string.
        return j.keys().asSequence().associateWith { j.getString(it) }
    }

    override fun accountAssert(did: String, force: Boolean): JSONObject =
        JSONObject(call { it.accountAssert(did, force) })

    override fun paidOutbound(): JSONObject =
        JSONObject(call { it.paidOutbound() })

    /**
     * Unlike the methods above, any failure here, including a call from the main thread, yields an
     * empty object.
     */
    override fun accountHint(): JSONObject =
        try { JSONObject(call { it.accountHint() }) } catch (e: Exception) { JSONObject() }

    override fun openUpgrade(from: String, did: String) {
        call { it.openUpgrade(from, did) }
    }

    override fun endpointsRaw(): String = call { it.endpointsRaw() }

    override fun prepareCore(): String = call { it.prepareCore() }

    override fun update(method: String, args: JSONObject): JSONObject = try {
        // A null reply becomes an empty object, and any failure is returned as an "error" field
        // instead of being thrown.
        JSONObject(call { it.updateCall(method, args.toString()) } ?: "{}")
    } catch (e: Exception) { JSONObject().put("error", e.message ?: "宿主服务异常") }

    override fun vpn(method: String): JSONObject = try {
        // vpnCall always receives "{}" as its arguments. Null replies and failures are handled as
        // in update().
        JSONObject(call { it.vpnCall(method, "{}") } ?: "{}")
    } catch (e: Exception) { JSONObject().put("error", e.message ?: "宿主服务异常") }

    override fun inviteCode(): String? = try {
        // A null reply, an empty string and any failure all map to null.
        call { it.inviteCode() }?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) { null }

    companion object {
        const val ACTION = "com.velvavio.browser.HOST"
        const val TAG = "YcBrowser"

        /** JSON 数组转非空字符串列表，空项丢弃。*/
        fun jsonList(a: JSONArray?): List<String> =
            (0 until (a?.length() ?: 0)).mapNotNull { i -> a?.optString(i)?.takeIf { it.isNotEmpty() } }
    }
}
