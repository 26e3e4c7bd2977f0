/*
 * Hosts ad views in a bound service and hands each one to the client as a SurfacePackage, keyed by
 * render id. Requests arrive on a main-looper Handler, and handle dispatches render, resize,
 * destroy, touch and clear. A render waits for the ads process's proxy setup, then builds the host
 * and view, sends back the surface and starts the view. Events go back through the reply Messenger
 * captured at render time. Destroy releases a single entry, and onDestroy releases all of them.
 */
package com.velvavio.browser.ads.sandbox

import android.app.Service
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log
import android.view.SurfaceControlViewHost
import androidx.annotation.RequiresApi

/** Hosts the ad views, attaching each rendered view to a SurfaceControlViewHost so it
 * composites without an activity window. Clients talk to it through a Messenger. */
class AdSandboxService : Service() {

    /**
     * host is held as Any? and is cast to SurfaceControlViewHost only where the SDK is at least R.
     */
    private class Render(val view: SandboxView, val host: Any?, val reply: Messenger?)

    /**
     * Keyed by render id and changed only from handler messages or from work posted to the main
     * looper.
     */
    private val renders = HashMap<String, Render>()
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // An exception from any request is logged with its what code and swallowed, so one bad
            // message does not end the service.
            try { handle(msg) } catch (e: Exception) { Log.w(AdsProcess.TAG, "svc ${msg.what}", e) }
        }
    }
    private val messenger = Messenger(handler)
    /**
     * Set before teardown, so a render still waiting in ensureDirect creates nothing after
     * onDestroy.
     */
    private var destroyed = false

    override fun onCreate() {
        super.onCreate()
        AdsProcess.clearIfDue(this)
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        destroyed = true
        // The keys are copied first because destroy removes entries from the map during the loop.
        renders.keys.toList().forEach { destroy(it) }
        super.onDestroy()
    }

    private fun handle(msg: Message) {
        val d = msg.data
        when (msg.what) {
            MSG_RENDER -> {
                // Below API 30 the client gets a tag_error event with code api instead of a
                // surface, and a missing id is sent as an empty string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) render(d, msg.replyTo)
                else event(msg.replyTo, d.getString("render_id").orEmpty(), "tag_error", mapOf("code" to "api"))
            }
            MSG_RESIZE -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Unknown ids are ignored, and a missing w or h reads as 0.
                val r = renders[d.getString("render_id")]
                (r?.host as? SurfaceControlViewHost)?.relayout(d.getInt("w"), d.getInt("h"))
            }
            MSG_DESTROY -> destroy(d.getString("render_id").orEmpty())
            MSG_TOUCH -> touch(d, msg.replyTo)
            MSG_CLEAR -> { renders.keys.toList().forEach { destroy(it) }; AdsProcess.clearData(this) }
        }
    }

    /** Unpacks a forwarded touch and injects it into the rendered ad's view. */
    private fun touch(d: Bundle, reply: Messenger?) {
        val id = d.getString("render_id") ?: return
        val r = renders[id] ?: return
        val packed = d.getBundle("t") ?: return
        val view = r.view
        // If unpacking throws or returns null, the touch is dropped without a reply; the view's
        // current size is passed to unpack.
        val ev = try { TouchRelay.unpack(packed, view.width, view.height) } catch (e: Exception) { null } ?: return
        try { view.injectForwardedTouch(ev) } catch (e: Exception) { Log.w(AdsProcess.TAG, "touch", e) }
    }

    @RequiresApi(30)
    private fun render(d: Bundle, reply: Messenger?) {
        // A missing spec, token or display ends the request without any event to the client.
        val spec = SandboxSpecs.fromBundle(d.getBundle("spec")) ?: return
        val hostToken = d.getBinder("host_token") ?: return
        val display = getSystemService(DisplayManager::class.java)
            .getDisplay(d.getInt("display_id")) ?: return
        // Rendering an id that already exists first tears down its old view and host.
        destroy(spec.renderId)
        val w = d.getInt("w")
        val h = d.getInt("h")

        AdsProcess.ensureDirect {
            // A service destroyed while the override was pending creates no view or host, since
            // nothing would release them.
            if (destroyed) return@ensureDirect
            val context = createDisplayContext(display)
            val svcHost = SurfaceControlViewHost(context, display, hostToken)
            val view = SandboxView(context, spec, SandboxView.Listener { wv, type, info ->
                event(reply, spec.renderId, type, info)
                // Failed or closed renders are torn down, unless the id was rendered again meanwhile.
                if (SbEvent.FAIL.contains(type) || type == "closed") {
                    // Teardown is posted out of the listener, and the identity check skips it if
                    // the id now belongs to a newer view.
                    handler.post { if (renders[spec.renderId]?.view === wv) destroy(spec.renderId) }
                }
            })
            renders[spec.renderId] = Render(view, svcHost, reply)
            @Suppress("RestrictedApi") svcHost.setView(view, w, h)
            // Send the client the SurfacePackage of the new render (message 2).
            Message.obtain(null, AdSandboxActivity.MSG_SURFACE).apply {
                data = Bundle().apply {
                    putString("render_id", spec.renderId)
                    putParcelable("pkg", svcHost.surfacePackage)
                }
            }.also { if (reply != null) try { reply.send(it) } catch (_: Exception) {} }
            // The view starts only after the surface package has been sent.
            view.start()
        }
    }

    private fun destroy(id: String) {
        // An unknown id is a no-op, so render can call this before every new render.
        val r = renders.remove(id) ?: return
        r.view.destroy()
        // Release errors are ignored, so teardown of the remaining renders continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) try { (r.host as? SurfaceControlViewHost)?.release() } catch (_: Exception) {}
    }

    /** Sends an event (message 1) with the given extras, type and render id to the client. */
    private fun event(reply: Messenger?, id: String, type: String, extra: Map<String, String> = emptyMap()) {
        Message.obtain(null, AdSandboxActivity.MSG_EVENT).apply {
            // type and render_id are added last, so they replace any same-named keys in extra.
            data = SandboxSpecs.extras(extra + mapOf("type" to type, "render_id" to id))
        }.also { if (reply != null) try { reply.send(it) } catch (_: Exception) {} }
    }

    companion object {
        /**
         * Request codes from the client; replies use AdSandboxActivity's MSG_SURFACE and
         * MSG_EVENT.
         */
        const val MSG_RENDER = 10
        const val MSG_RESIZE = 11
        const val MSG_DESTROY = 12
        const val MSG_CLEAR = 13
        const val MSG_TOUCH = 14
    }
}
