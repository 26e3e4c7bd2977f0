/*
 * Runs a VPN connect and disconnect from the page through MainActivity, the system consent and
 * YcVpnService, and checks BrowserHostService's binder through a marshalling proxy.
 * ShadowVpnBuilder replaces the system side of VpnService.Builder. It records per-app rules in a
 * shared static list, prefixed with + or -, and hands out a temp file as the TUN descriptor.
 * connect clears that list and the state events before each run and waits for the page's answer to
 * call id 1.
 */
package com.velvavio.app

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.velvavio.browser.IBrowserHost
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The OS side of VpnService.Builder, which Robolectric lacks: records the per-app lists, gives a file as the TUN. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * The builder being shadowed; each method returns it so that chained builder calls keep
     * working.
     */
    @RealObject lateinit var real: VpnService.Builder
    companion object { val apps = mutableListOf<String>() }
    @Implementation fun addAddress(a: String, p: Int) = real
    @Implementation fun addRoute(a: String, p: Int) = real
    @Implementation fun addDnsServer(a: String) = real
    /**
     * Recorded as "+package" for allowed and "-package" for disallowed, in call order.
     */
    @Implementation fun addAllowedApplication(p: String) = real.also { apps += "+$p" }
    @Implementation fun addDisallowedApplication(p: String) = real.also { apps += "-$p" }
    /**
     * A fresh temp file opened read-write gives the service a usable descriptor.
     */
    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

/** The system VPN through the page, and the host service's binder. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnHostTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls f, idling the main looper and sleeping 10 ms between tries, and fails with the given
     * text after 10 s.
     */
    private fun waitFor(what: String, f: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!f()) {
            if (System.currentTimeMillis() > end) throw AssertionError(what)
            ShadowLooper.idleMainLooper(); Thread.sleep(10)
        }
    }

    private fun serviceStarted(action: String): Intent {
        var i: Intent? = null
        // Started services are consumed while waiting, so any that come before the matching one
        // are dropped.
        waitFor(action) { i = shadowOf(app).nextStartedService; i?.action == action }
        return i!!
    }

    private val events = mutableListOf<String>()

    /** Connects from the page as the user does; returns what the page got back. */
    private fun connect(act: MainActivity, config: String, perApp: JSONObject): Pair<String, ServiceController<YcVpnService>> {
        // The list is static and so outlives a test; it is cleared before each connect.
        ShadowVpnBuilder.apps.clear()
        // States are recorded here instead of going to the page, so that the page's last script is the answer.
        events.clear(); VpnState.listener = { st, _ -> events += st }
        val web = shadowOf(act.web)
        val bridge = web.getJavascriptInterface("YcBridge") as Bridge
        // The call id is always 1, so the answer is matched by "window.__ycResolve(1,".
        bridge.call(1, "connect", JSONObject().put("config", config).put("engine", "auto").put("name", "n1")
            .put("perApp", perApp).toString())
        // The system's VPN consent: the user allows it.
        var ask: Intent? = null
        // The consent is asked through an activity started for a result; giving it RESULT_OK lets
        // MainActivity start the service.
        waitFor("consent") { ask = shadowOf(act).nextStartedActivityForResult?.intent; ask != null }
        shadowOf(act).receiveResult(ask, Activity.RESULT_OK, null)
        // The service is built from the start intent MainActivity sent, and startCommand runs its
        // start handling.
        val svc = Robolectric.buildService(YcVpnService::class.java, serviceStarted(YcVpnService.ACTION_START))
            .create().startCommand(0, 1)
        var r = ""
        waitFor("answer") { r = web.lastEvaluatedJavascript ?: ""; r.startsWith("window.__ycResolve(1,") }
        return r to svc
    }

    @Test
    fun connectAndDisconnectFromThePage() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The page's own listener is kept before connect replaces it, so it can be called at the
        // end.
        val page = VpnState.listener!!
        val (r, svc) = connect(act, "{\"outbounds\":[{\"protocol\":\"freedom\"}]}",
            JSONObject().put("mode", "bypass").put("list", JSONArray().put("com.other")))
        assertEquals("window.__ycResolve(1,true,true)", r)
        assertTrue(VpnState.connected)
        assertEquals("xray", YcVpnService.engine)   // no hev library, no socks section: the xray engine
        // Bypass mode disallows the app's own package first, then each listed one.
        assertEquals(listOf("-com.velvavio.app", "-com.other"), ShadowVpnBuilder.apps)
        assertEquals(listOf("connected"), events)

        val bridge = shadowOf(act.web).getJavascriptInterface("YcBridge") as Bridge
        bridge.call(2, "disconnect", "{}")
        // The stop intent is delivered to the same service controller, and the answer to call 2 is
        // awaited.
        svc.withIntent(serviceStarted(YcVpnService.ACTION_STOP)).startCommand(0, 2)
        waitFor("stopped") { shadowOf(act.web).lastEvaluatedJavascript == "window.__ycResolve(2,true,true)" }
        assertTrue(!VpnState.connected)
        assertEquals("", YcVpnService.engine)
        assertEquals(listOf("connected", "disconnected"), events)
        page("disconnected", null)
        ShadowLooper.idleMainLooper()
        val js = shadowOf(act.web).lastEvaluatedJavascript
        // Calling the kept listener posts a "vpn" event to the page carrying the state.
        assertTrue(js, js.startsWith("window.__ycEvent(\"vpn\",") && js.contains("disconnected"))
    }

    @Test
    fun aConfigTheCoreRefusesReachesThePageAsAnError() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val (r, _) = connect(act, "{}", JSONObject().put("mode", "allow").put("list", JSONArray().put("com.other")))
        // The empty config is refused, and the page gets a false flag.
        assertTrue(r, r.startsWith("window.__ycResolve(1,false,"))
        // Allow mode adds only the listed package and not the app's own.
        assertEquals(listOf("+com.other"), ShadowVpnBuilder.apps)
        assertTrue(!VpnState.connected)
    }

    @Test
    fun hostBinderAnswersAClientInAnotherProcess() {
        val b = Robolectric.buildService(BrowserHostService::class.java).create().get()
            .onBind(Intent("com.velvavio.browser.HOST"))
        // Without the local interface the client gets the AIDL proxy, which marshals every call through Parcels.
        val host = IBrowserHost.Stub.asInterface(object : IBinder by b { override fun queryLocalInterface(d: String) = null })
        assertTrue(host !is IBrowserHost.Stub)
        assertEquals("1.4.11", host.appVersion())
        assertEquals("{\"logged_in\":false,\"paid\":false,\"vpn_connected\":false}", host.accountHint())
        assertEquals(app.getDir("xray_assets", 0).absolutePath, host.prepareCore())
        assertTrue(File(host.prepareCore(), "geoip.dat").exists())
        // The VPN switch is for paid users only: an unpaid one is sent to the app screen.
        assertEquals(true, JSONObject(host.vpnCall("connect", "{}")).getBoolean("ui"))
        assertEquals("idle", JSONObject(host.updateCall("status", "")).getString("state"))
        assertEquals(null, host.accountAssert("00112233445566778899", false))
    }
}
