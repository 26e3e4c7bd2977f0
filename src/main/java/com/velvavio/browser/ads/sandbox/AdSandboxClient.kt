/*
 * Runs the host side of an ad sandbox. Requests go to a bound service as Messages, and replies
 * come back on messenger, which routes events to per-render_id callbacks. Banners register a
 * SurfaceView, receive an embedded SurfacePackage, and have size changes and touches forwarded by
 * render_id. Fullscreen ads open AdSandboxActivity and end with "done" or a timeout. Messages sent
 * before connecting wait in pending until the service connects.
 */
package com.velvavio.browser.ads.sandbox

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.MotionEvent
import android.view.SurfaceControlViewHost
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * 宿主侧沙盒客户端：经 Messenger 与 AdSandboxService 通信。
 * 回调在主线程。
 */
class AdSandboxClient(private val act: Activity) {
    private val main = Handler(Looper.getMainLooper())
    private var svc: Messenger? = null
    private var bound = false
    /**
     * Holds one callback per render_id. A new request with the same id replaces the old one, and
     * removing the entry marks the render as finished.
     */
    private val cbs = HashMap<String, Cb>()
    private val surfaces = HashMap<String, SurfaceView>()
    private var selfCb: ((Int, Int) -> Unit)? = null
    private val bannerIds = HashSet<String>()  // 断连时需回 tag_crash 的 banner

    fun interface Cb { fun on(type: String, extra: Map<String, String>) }

    /** 接收沙盒回推：结果按 render_id 分派到 Cb，SurfacePackage 装嵌到宿主 SurfaceView，自测结果交 selfTest 回调。 */
    val messenger: Messenger = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(m: Message) {
            when (m.what) {
                AdSandboxActivity.MSG_SELFTEST -> {
                    selfCb?.let { cb -> cb(m.data.getInt("pass"), m.data.getInt("total")) }
                    // Cleared after the first result, so a duplicate message is ignored until
                    // selfTest sets it again.
                    selfCb = null  // 只回调一次
                }
                AdSandboxActivity.MSG_SURFACE -> {  // 沙盒推回 SurfacePackage → 嵌入宿主 SurfaceView（≥API30）
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
                    val rid = m.data.getString("render_id") ?: return
                    val pkg = m.data.getParcelable<SurfaceControlViewHost.SurfacePackage>("pkg") ?: return
                    val sv = surfaces[rid] ?: return
                    try {
                        sv.isClickable = true   // 让宿主 SurfaceView 接收触摸
                        sv.isFocusable = true; sv.isFocusableInTouchMode = true
                        sv.setChildSurfacePackage(pkg)
                        sv.requestFocus()
                        val w = sv.width; val h = sv.height
                        // Pushes the current size once the package is embedded; resize skips it if
                        // that size was already sent.
                        if (w > 0 && h > 0) resize(rid, w, h)
                    } catch (e: Exception) { cbs[rid]?.on("tag_error", mapOf("code" to "pkg")) }
                }
                AdSandboxActivity.MSG_EVENT -> {
                    val ex = SandboxSpecs.extrasOf(m.data)
                    val rid = ex["render_id"] ?: return
                    val type = ex["type"] ?: return
                    // done is terminal: removing the callback drops later events for that id and
                    // turns a pending fullscreen timeout into a no-op.
                    if (type == "done") { cbs.remove(rid)?.on(type, ex); return }
                    cbs[rid]?.on(type, ex)
                }
            }
        }
    })

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(n: ComponentName?, b: IBinder?) {
            svc = Messenger(b)
            // Copy, then clear, so messages that a failing send re-queues during the flush stay in
            // pending for the next connect.
            val q = pending.toList(); pending.clear()
            q.forEach { send(it) }
        }
        override fun onServiceDisconnected(n: ComponentName?) { svc = null
            // 沙盒进程断开：飞行中 banner 回 tag_crash，清空相关状态
            bannerIds.toList().forEach { rid -> cbs.remove(rid)?.on("tag_crash", mapOf("code" to "process")) }
            // Clearing lastSize and sizeWatch lets a later banner() with the same id resend its
            // size and attach new listeners.
            bannerIds.clear(); surfaces.clear(); lastSize.clear(); sizeWatch.clear()
        }
    }
    private val pending = ArrayList<Message>()

    private fun bind() { if (!bound) bound = try { act.bindService(Intent(act, AdSandboxService::class.java), conn, Context.BIND_AUTO_CREATE) } catch (_: Exception) { false } }
    fun unbind() { if (bound) try { act.unbindService(conn) } catch (_: Exception) {}; bound = false; svc = null }

    private fun send(m: Message) {
        m.replyTo = messenger
        val s = svc
        // Messages sent while disconnected queue in order and go out in onServiceConnected.
        if (s == null) { pending.add(m); bind(); return }
        try { s.send(m) } catch (_: Exception) { svc = null; pending.add(m); bound = false; bind() }  // 发送失败：视作服务已断，重绑后补发
    }

    fun fullscreen(spec: SandboxSpec, cb: Cb) {
        cbs[spec.renderId] = cb
        act.startActivity(AdSandboxActivity.intent(act, spec, messenger))
        act.overridePendingTransition(0, 0)
        // 超时兜底：超过 timeoutMs+展示时长+15s 仍无终态 → 回 done
        main.postDelayed({ cbs.remove(spec.renderId)?.on("done", emptyMap()) }, spec.timeoutMs + spec.displayS * 1000L + 15000)
    }

    fun banner(sv: SurfaceView, spec: SandboxSpec, cb: Cb) {
        // Without a host token nothing is registered and the error is reported at once.
        val host = sv.hostToken ?: run { cb.on("tag_error", mapOf("code" to "token")); return }
        cbs[spec.renderId] = cb
        surfaces[spec.renderId] = sv
        bannerIds.add(spec.renderId)
        sv.isClickable = true   // 让宿主 SurfaceView 接收触摸
        sv.isFocusable = true; sv.isFocusableInTouchMode = true
        send(Message.obtain(null, AdSandboxService.MSG_RENDER).apply {
            data = Bundle().apply {
                putBundle("spec", SandboxSpecs.toBundle(spec)); putBinder("host_token", host)
                putInt("display_id", sv.display?.displayId ?: 0); putString("render_id", spec.renderId)
                // A view not yet laid out reports 0, so at least 1 is sent; the real size follows
                // through watchSize.
                putInt("w", sv.width.coerceAtLeast(1)); putInt("h", sv.height.coerceAtLeast(1))
            }
        })
        watchSize(spec.renderId, sv)  // 初始尺寸随创建消息发送，之后的变化由 watchSize 跟进
    }

    /** 宿主 SurfaceView 尺寸跟投：记录已发送的尺寸。 */
    private val lastSize = HashMap<String, Pair<Int, Int>>()
    private val sizeWatch = HashSet<String>()  // 去重：重入 banner() 不堆叠 Callback
    fun resize(renderId: String, w: Int, h: Int) {
        // For example, 300x250 is sent once, a second 300x250 is skipped, and 320x250 goes out.
        if (w <= 0 || h <= 0 || lastSize[renderId] == (w to h)) return  // 去重：相同尺寸不跟投
        lastSize[renderId] = w to h
        send(Message.obtain(null, AdSandboxService.MSG_RESIZE).apply {
            data = Bundle().apply { putString("render_id", renderId); putInt("w", w); putInt("h", h) }
        })
    }
    private fun watchSize(renderId: String, sv: SurfaceView) {
        if (!sizeWatch.add(renderId)) return
        // Listeners stay attached after destroy, so the identity check keeps a removed or replaced
        // view from resizing the id.
        val push = { w: Int, h: Int -> if (surfaces[renderId] === sv) resize(renderId, w, h) }
        sv.addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ -> push(r - l, b - t) }
        sv.holder.addCallback(object : SurfaceHolder.Callback {  // Surface 创建/变化时也跟进尺寸
            override fun surfaceCreated(h: SurfaceHolder) { push(sv.width, sv.height) }
            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) { push(w, hh) }
            override fun surfaceDestroyed(h: SurfaceHolder) {}
        })
        // Catches a size that is already final when no later layout or surface change would report
        // it.
        sv.post { push(sv.width, sv.height) }
    }

    /** 宿主 SurfaceView 的触摸经 Messenger 转交沙盒：非本客户端的 SurfaceView、未连接或发送失败返回 false；不可转发的动作直接消耗。 */
    fun forwardTouch(sv: SurfaceView, ev: MotionEvent): Boolean {
        val rid = surfaces.entries.firstOrNull { it.value === sv }?.key ?: return false
        val s = svc ?: return false
        // Returns true even though nothing is sent, so the caller treats the event as handled.
        if (!TouchRelay.relayable(ev.actionMasked)) return true  // 消耗：不可转发的动作不发给沙盒
        val m = Message.obtain(null, AdSandboxService.MSG_TOUCH).apply {
            replyTo = messenger
            data = Bundle().apply { putString("render_id", rid); putBundle("t", TouchRelay.pack(ev, sv.width, sv.height)) }
        }
        // Unlike send(), a failure here is not queued or rebound; the touch is dropped and false
        // is returned.
        return try { s.send(m); true } catch (_: Exception) { false }
    }

    fun destroy(renderId: String) {
        cbs.remove(renderId); surfaces.remove(renderId); lastSize.remove(renderId); sizeWatch.remove(renderId)
        // Only banners have sandbox-side state to destroy; a fullscreen id just loses its
        // callback.
        if (bannerIds.remove(renderId))
            send(Message.obtain(null, AdSandboxService.MSG_DESTROY).apply { data = Bundle().apply { putString("render_id", renderId) } })
    }

    /** 请沙盒清除数据。 */
    fun clearData() { send(Message.obtain(null, AdSandboxService.MSG_CLEAR)) }

    /** 启动沙盒自测，结果 (pass, total) 经 cb 回调。 */
    fun selfTest(only: String? = null, cb: (Int, Int) -> Unit) {
        // A newer call replaces an earlier callback, so only the latest caller gets the result.
        selfCb = cb
        act.startActivity(AdSandboxActivity.selfTest(act, messenger, only))
    }

}
