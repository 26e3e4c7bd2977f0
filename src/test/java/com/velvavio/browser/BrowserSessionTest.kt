/*
 * Exercises BrowserActivity's session features against a BrowserHostService that runs in the same
 * process and is bound through the shadow application. The features are the quota chip, check-in,
 * the shield and line retry, the VPN handoff, the update check, endpoint caching, assert refresh
 * and analytics. Each test calls open, which first sets a random ANDROID_ID, so the server side
 * sees a new device with fresh quota. Most steps queue work on a.io and then call this class's own
 * settle, which waits for the io queue while keeping the main looper turning.
 */
package com.velvavio.browser

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.velvavio.app.BrowserHostService
import com.velvavio.app.GuestBoot
import com.velvavio.app.VpnState
import com.velvavio.browser.ana.Ana
import com.velvavio.browser.ana.AnaBrowser
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** 浏览器会话：额度、签到、盾牌、VPN 开关、更新检查与统计，经真实的宿主服务（BrowserHostService）与替身服务器。 */
@RunWith(RobolectricTestRunner::class)
class BrowserSessionTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One MB in bytes (1,048,576), used to turn MB counts into reported bytes and to compare
     * quota.used.
     */
    private val mb = 1024L * 1024

    /**
     * Kept so a test can pause and resume the same activity after open.
     */
    private lateinit var ctl: org.robolectric.android.controller.ActivityController<BrowserActivity>

    private fun open(): BrowserActivity {
        // 每个测试一台新设备：替身按指纹认设备、记额度
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, java.util.UUID.randomUUID().toString().take(16))
        val svc = Robolectric.setupService(BrowserHostService::class.java)
        // Makes bindService for BrowserHostService return this service's binder, so the activity's
        // host calls reach it in the same process.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BrowserHostService::class.java), svc.onBind(Intent()))
        ctl = Robolectric.buildActivity(BrowserActivity::class.java, Intent().putExtra("entry", "launcher")).setup()
        return ctl.get().also { settle(it) }
    }

    /** 主线程照常运转，直到 io 队列清空。 */
    private fun settle(a: BrowserActivity) = repeat(2) {
        // The latch task runs after everything already queued on io. Meanwhile the main looper is
        // idled every 20 ms, so io work that waits on main-thread work can finish. The second pass
        // catches io work posted by main-thread callbacks from the first.
        val l = CountDownLatch(1); a.io.execute { l.countDown() }
        while (!l.await(20, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun views(a: BrowserActivity, text: String) =
        ArrayList<View>().also { a.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }

    /**
     * The quota chip is the TextView whose text starts with "剩 ", searched by both text and
     * content description.
     */
    private fun chip(a: BrowserActivity) = views(a, "剩 ").filterIsInstance<TextView>().first { it.text.startsWith("剩 ") }.text.toString()

    /** 替身按上报事件里的 bytes 记已用流量（它没有免费节点可计）。 */
    private fun use(a: BrowserActivity, n: Long) = a.session.event("traffic", JSONObject().put("bytes", n * mb))

    /**
     * Only onPageFinished is replayed. In the quota test the chip changes only after this step, so
     * a finished page makes the activity read the quota again.
     */
    private fun finishPage(a: BrowserActivity, url: String) {
        val w = a.tabs.current!!.web
        a.tabs.load(a.tabs.current!!, url)
        shadowOf(w).webViewClient.onPageFinished(w, url)
        settle(a)
    }

    @Test fun quotaShownAndCountingDownAfterLoads() {
        val a = open()
        // Starts at 100 MB; after 40 MB is reported as traffic and a page finishes, 60 MB is left.
        assertEquals("剩 100 MB", chip(a))
        use(a, 40)
        finishPage(a, "https://example.org/")
        assertEquals("剩 60 MB", chip(a))
    }

    @Test fun exhaustedCountdownRefetchesAtZero() {
        val a = open()
        use(a, 100)
        // flushEvents sends the queued traffic before refreshQuota reads the quota; both run on
        // io, in that order.
        a.io.execute { a.session.flushEvents(); a.refreshQuota() }; settle(a)
        assertEquals("quota_out", a.menu.tag)
        // Using all 100 MB switches the menu panel to quota_out, which holds the countdown text.
        val tv = views(a, "明天 00:00 自动恢复").first() as TextView
        assertTrue(tv.text.contains("还剩"))
        use(a, 5); a.io.execute { a.session.flushEvents() }; settle(a)
        // resetAt one millisecond before now puts the countdown at zero on its first run. It then
        // fetches again, and used becomes 100 + 5 MB, which is 105 * mb.
        ExhaustedCountdown(a.session.quota!!.copy(resetAt = a.now() - 1), a, tv).run(); settle(a)
        assertEquals(105 * mb, a.session.quota!!.used)   // 到点重新拉取
    }

    @Test fun checkinWithoutAccountIsTurnedAway() {
        val a = open()
        // Without an account, check-in opens its panel with the login prompt instead of adding
        // quota.
        a.action("checkin"); settle(a)
        assertEquals("checkin", a.menu.tag)
        assertTrue(views(a, "登录账号后可每日签到").isNotEmpty())
    }

    @Test fun guestSignInIsPickedUpOnResumeThenCheckInAddsQuota() {
        val a = open()
        assertEquals("anon", a.session.tier)
        // The guest sign-in happens outside the activity. Only the pause/resume cycle makes the
        // activity check the session again, moving the tier from anon to free and the quota from
        // 100 to 200 MB.
        assertTrue(GuestBoot.ensure(app, false).optBoolean("ok"))
        ctl.pause().resume(); settle(a)   // 回到前台：复核权益
        assertEquals("free", a.session.tier)
        assertEquals("剩 200 MB", chip(a))
        a.action("checkin"); settle(a)
        // Among the views carrying that text, the clickable one is the button; check-in adds 50
        // MB, from 200 to 250.
        views(a, "立即签到").first { it.hasOnClickListeners() }.performClick(); settle(a)
        assertEquals("剩 250 MB", chip(a))
    }

    /**
     * The route downloads would take now, from whether the core has an inbound and whether it is
     * in direct mode.
     */
    private fun dlRoute() = BrowserCore.downloadRoute(BrowserCore.inbound != null, BrowserCore.directMode)

    @Test fun shieldOffAfterAFailedLineRetriesItAndNamesTheNode() {
        val a = open()
        finishPage(a, "https://example.org/p")
        // 会话没有可用的免费节点：线路起不来，盾牌按直连显示，网页与下载都直连
        assertEquals(VpnShieldText.tipText(false), ShadowToast.getTextOfLatestToast())
        assertEquals(BrowserCore.Route.DIRECT, dlRoute())
        // 付费档（测试里直接给会话）：宿主按 kv 里的节点与延迟给出站；OFF 上点按即重试，其间加载挂起
        app.getSharedPreferences("yc", 0).edit().putString("delays", JSONObject().put("hk", 88).toString())
            .putString("nodes", JSONArray().put(JSONObject().put("key", "hk").put("name", "Node HK").put("host", "127.0.0.1").put("port", 9)).toString()).commit()
        // Setting the paid tier directly on the session lets the shield tap try a proxied line,
        // using the node and delay written to the "yc" preferences just above.
        a.session.applySession(JSONObject().put("tier", "paid"))
        views(a, VpnShieldText.desc(VpnShieldText.St.OFF, false)).first { it.hasOnClickListeners() }.performClick()
        // While the line starts, holdLoad holds the next page; it loads once settle lets the line
        // come up.
        assertTrue(a.holdLoad(a.tabs.current!!, "https://example.org/q"))
        settle(a)
        // The finally block stops the core even if an assertion fails.
        try {
            assertEquals("auto", a.getSharedPreferences("ycb_ui", 0).getString("line", "auto"))
            assertEquals("https://example.org/q", shadowOf(a.tabs.current!!.web).lastLoadedUrl)
            assertEquals(BrowserCore.Route.PROXY, dlRoute())
            // Long-pressing the ON shield shows a toast with the node name and its delay of 88
            // from the preferences.
            views(a, VpnShieldText.desc(VpnShieldText.St.ON, false)).single().performLongClick()
            assertTrue(ShadowToast.getTextOfLatestToast().let { it.contains("Node HK") && it.contains("88") })
        } finally { BrowserCore.stop() }
    }

    @Test fun vpnSwitchSendsFreeUserToTheAppScreen() {
        val a = open()
        // For a free user, the vpnset action starts MainActivity with open=vpn:connect, and the
        // floating button starts it with tab:vpn.
        a.action("vpnset"); settle(a)
        val i = shadowOf(a).nextStartedActivity
        assertEquals("com.velvavio.app.MainActivity", i.component?.className)
        assertEquals("vpn:connect", i.getStringExtra("open"))
        // 悬浮按钮同样打开 App 界面；面板打开时隐藏
        views(a, DisguiseText.fabDesc(false)).single().performClick()
        assertEquals("tab:vpn", shadowOf(a).nextStartedActivity.getStringExtra("open"))
        // idleFor runs the panel's posted work, after which the floating button is hidden while
        // the menu shows.
        a.showMenu(); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertTrue(views(a, DisguiseText.fabDesc(false)).isEmpty())
        // 系统 VPN 已连：菜单的 VPN 行发断开，提示跟着断开（宿主回的状态还是已连）
        VpnState.connected = true
        // The finally block resets the static flag so later tests see VPN as disconnected.
        try { a.action("vpnset"); settle(a) } finally { VpnState.connected = false }
        assertEquals("已断开", ShadowToast.getTextOfLatestToast())
    }

    @Test fun upgradeTapOpensTheAppScreenAndMenuFeaturesAreCounted() {
        // Clears Ana's cached tracker by reflection, so the tracker created during open starts
        // without earlier state and can have debugLog switched on.
        Ana::class.java.getDeclaredField("tracker").apply { isAccessible = true }.set(null, null)
        val a = open()
        Ana.tracker(app).debugLog = true
        // Events are detected from the "track <name> " log lines that debugLog produces.
        fun tracked(name: String) = ShadowLog.getLogs().any { it.msg?.startsWith("track $name ") == true }
        views(a, "剩 ").first { it.hasOnClickListeners() }.performClick()
        assertTrue(tracked("browser_upsell_show"))
        views(a, "升级会员").first { it.hasOnClickListeners() }.performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals("com.velvavio.app.MainActivity", i.component?.className)
        assertEquals("upgrade", i.getStringExtra("open"))
        assertTrue(tracked("upgrade_click"))
        // browser_feature is not logged for the upsell and upgrade taps, only once a menu feature
        // such as find is used after a page has finished.
        assertFalse(tracked("browser_feature"))
        finishPage(a, "https://example.org/p")
        a.action("find")
        assertTrue(tracked("browser_feature"))
    }

    @Test fun updateCheckReachesUpdateHubAndTheMenu() {
        val a = open()
        // 启动时必查更新：先记下查询时刻，再经宿主问 UpdateHub
        assertTrue(a.getSharedPreferences("ycb_ui", 0).getLong("upd_at", 0) > 0)
        a.showMenu(); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(views(a, "下载与视频").isNotEmpty())
        // 强制更新页的「用浏览器下载安装包」交给系统浏览器，不在本浏览器里开标签页
        a.action("upd:web")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertTrue(i.dataString!!.startsWith("https://"))
        // The download link goes to the system browser, so the tab count stays at 1.
        assertEquals(1, a.tabs.tabs.size)
    }

    @Test fun builtinEndpointsAreKeptForHalfAnHour() {
        val a = open()
        var asked = 0
        // Delegates everything to the activity's host except endpointsRaw, which returns an empty
        // string and counts each call.
        val net = BrowserNet(app, object : BrowserHost by a.host { override fun endpointsRaw() = "".also { asked++ } }, "_t")
        net.refreshEndpoints(); net.refreshEndpoints()   // 各来源都不可用 → 内置兜底，30 分钟内不再逐个重查
        assertEquals("builtin", net.epSource)
        // Two refreshes ask the host once, because the builtin fallback is kept after the first.
        assertEquals(1, asked)
    }

    @Test fun rejectedAssertIsRefetchedWithForce() {
        val a = open()
        val forces = ArrayList<Boolean>()
        val h = object : BrowserHost by a.host {   // 断言过期：替身回 assert_* 错误
            // Returns an assert on every call and records the force flag; the first one is
            // rejected, so start asks again with force=true, giving [false, true].
            override fun accountAssert(did: String, force: Boolean) = JSONObject().put("kid", "a1").also { forces.add(force) }
        }
        // Runs start on the io thread, then waits for it through settle.
        a.io.execute { FreeSession(app, a.net, h).start(JSONObject(), null, emptyList(), "wifi", true) }; settle(a)
        assertEquals(listOf(false, true), forces)
    }

    @Test fun aSessionStartedOnResumeCountsOnlyItsOwnPages() {
        Ana::class.java.getDeclaredField("tracker").apply { isAccessible = true }.set(null, null)
        AnaBrowser.init(app, "1", null)
        AnaBrowser.browserOpen("launcher", true); AnaBrowser.page(true); AnaBrowser.sessionEnd("auto")
        // 30 分钟无活动后回到前台：新会话
        Ana.Tracker::class.java.getDeclaredField("lastActive").apply { isAccessible = true }.setLong(Ana.tracker(app), 0L)
        AnaBrowser.resume()
        // pagesOk is read by reflection: the page counted before the resume does not carry into
        // the new session.
        assertEquals(0, AnaBrowser::class.java.getDeclaredField("pagesOk").apply { isAccessible = true }.getInt(null))
    }

    @Test fun analyticsBatchReachesTheStandInAndStopsAfterOptOut() {
        Ana::class.java.getDeclaredField("tracker").apply { isAccessible = true }.set(null, null)
        val a = open()
        // ana_q_b.json in filesDir is the queue file; queued() returns its length, or -1 when the
        // file is missing or unreadable.
        val q = File(a.filesDir, "ana_q_b.json")
        fun queued() = try { JSONArray(q.readText()).length() } catch (_: Exception) { -1 }
        // Polls up to 200 times, 50 ms apart (about 10 s), because sending happens off the test
        // thread.
        fun waitFor(c: () -> Boolean) { repeat(200) { if (c()) return; Thread.sleep(50) }; assertTrue(c()) }
        a.action("saver")   // A 档事件：连同 browser_open 立即成批发出
        waitFor { queued() == 0 }
        AnaBrowser.tileClick(1, "tile", "News")   // B 档：留在队列等下次
        waitFor { queued() == 1 }
        // After opt-out, the queue file is removed and a later event plus flush does not queue
        // anything.
        Ana.setOptOut(app, true)
        a.action("saver"); AnaBrowser.flush()
        waitFor { !q.exists() }   // 退出后队列清掉，不再发送
    }
}
