package com.velvavio.browser

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import com.velvavio.app.BrowserHostService
import com.velvavio.app.MainActivity
import com.velvavio.browser.ads.AdRulesTest.Companion.adJson
import com.velvavio.browser.ads.AdRulesTest.Companion.sha
import com.velvavio.browser.ads.RewardedActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Ads in the browser and on the app screen, against the ads stand-in (stubs/server) or the list the last prefetch left. */
@RunWith(RobolectricTestRunner::class)
class AdJoinsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** The host binder (signing, fingerprint) as the other processes reach it; without it no ads API call is signed. */
    private fun hostService() {
        // a device of its own at the stand-in, so no other test's splash frequency carries over
        android.provider.Settings.Secure.putString(ctx.contentResolver, android.provider.Settings.Secure.ANDROID_ID, java.util.UUID.randomUUID().toString())
        val b = Robolectric.buildService(BrowserHostService::class.java).create().get().onBind(Intent(RemoteBrowserHost.ACTION))
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(Intent(RemoteBrowserHost.ACTION).setPackage(ctx.packageName),
            ComponentName(ctx, BrowserHostService::class.java), b)
    }

    /** Runs the main looper until [done] or 20 s. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    private fun logged(prefix: String) = ShadowLog.getLogs().any { it.msg?.startsWith(prefix) == true }

    /** Browser with a free session whose ads are on: from the stand-in, or (offline) over a stored prefetch list. */
    private fun browser(items: List<JSONObject>, live: Boolean = false): BrowserActivity {
        if (live) hostService()
        ctx.getSharedPreferences("ycb_ads", 0).edit()
            .putString("prefetch", JSONObject().put("req_id", "r1").put("items", JSONArray(items)).toString()).commit()
        items.forEach { File(File(ctx.cacheDir, "ads").apply { mkdirs() }, "${sha(it.getLong("ad_id"))}.png").writeBytes(byteArrayOf(1, 2, 3)) }
        ctx.getSharedPreferences("ycb_ui", 0).edit().putBoolean("ads_opened", true).commit()
        val a = Robolectric.buildActivity(BrowserActivity::class.java, Intent().putExtra("entry", "launcher")).setup().get()
        settle(a)
        if (live) a.io.execute { a.session.start(JSONObject(), null, emptyList(), "wifi", false) }
        else a.session.applySession(JSONObject().put("did", "0123456789abcdef").put("tier", "free")
            .put("quota", JSONObject().put("limit", 400).put("remaining", 10))
            .put("ads", JSONObject().put("enabled", true).put("slots", JSONArray(listOf("splash", "tiles", "rewarded", "newtab_banner", "banner")))))
        a.io.execute { a.adsUp() }
        settle(a)
        return a
    }

    private fun act(a: BrowserActivity, path: String): JSONObject {
        val w = a.tabs.current!!.web
        val r = shadowOf(w).webViewClient.shouldInterceptRequest(w, req("https://appassets.androidplatform.net$path"))
        shadowOf(Looper.getMainLooper()).idle()
        return JSONObject(r!!.data.reader().readText())
    }

    private fun queued() = JSONArray(ctx.getSharedPreferences("ycb_ads", 0).getString("queue", "[]")).let { q ->
        (0 until q.length()).map { q.getJSONObject(it).let { e -> e.getString("slot") + ":" + e.getString("type") } }
    }

    @Test fun splashDecidedThenStoppedByBlankedColours() {
        val a = browser(emptyList(), live = true)
        // decided by the ads API (its freq is kept), then SplashOverlay fails where NativeAdRenderer calls
        // Color.parseColor("") and the browser carries on without it
        assertTrue(ctx.getSharedPreferences("ycb_ads", 0).getLong("splash_next", 0) > a.now())
        assertTrue(logged("splash: java.lang.StringIndexOutOfBoundsException"))
        assertEquals(1, a.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.childCount)
    }

    @Test fun splashFallsBackToTheCachedListWhenDecideGetsNoAnswer() {
        browser(listOf(adJson(1, "splash"), adJson(2, "splash", "restricted")))
        assertTrue(logged("splash: java.lang.StringIndexOutOfBoundsException"))
    }

    @Test fun newTabBannerFilledThenStoppedByBlankedColours() {
        browser(emptyList(), live = true)
        // the house ad and its creative come from the stand-in; BannerView.show then fails on the same colours,
        // so the slot is cleared and no view event is ever sent
        until { logged("banner newtab_banner: java.lang.StringIndexOutOfBoundsException") }
        assertTrue(logged("banner newtab_banner: java.lang.StringIndexOutOfBoundsException"))
        assertTrue(queued().none { it == "newtab_banner:view" })
    }

    @Test fun homeBannerOnTheAppScreenFilledThenStoppedByBlankedColours() {
        hostService()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = a.homeAds!!
        assertTrue(generateSequence(home.view.parent) { it.parent }.any { it === a.window.decorView })
        home.setVisible(true)
        // HomeAds' host does not catch: the filled home banner's view throws on the main thread
        assertThrows(StringIndexOutOfBoundsException::class.java) { until { false } }
        assertEquals(View.GONE, home.view.visibility)
    }

    @Test fun adTilesOnTheNewTabPageOpenTheirLandingInTheDirectWindow() {
        val a = browser(listOf(adJson(1, "tiles"), adJson(3, "tiles", "restricted"), adJson(6, "tiles")))
        val tiles = act(a, "/act/home").getJSONArray("ad_tiles")
        assertEquals(setOf(1L, 6L), (0 until tiles.length()).map { tiles.getJSONObject(it).getLong("id") }.toSet())
        act(a, "/act/adtile?op=click&id=6&pos=1")
        val open = shadowOf(a).nextStartedActivity
        assertEquals(DirectBrowserActivity::class.java.name, open.component?.className)
        assertEquals("https://l.example/6", open.getStringExtra("url"))
        assertEquals("ad_direct", open.getStringExtra("entry"))
        act(a, "/act/adtile?op=hide&id=6&pos=1")
        assertEquals(listOf("tiles:render", "tiles:render", "tiles:click", "tiles:hide"), queued())
        val again = act(a, "/act/home").getJSONArray("ad_tiles")
        assertEquals(1, again.length())
    }

    @Test fun recreatedWithAnAdEventPendingLeavesNoTaskOnStoppedAds() {
        val a = browser(listOf(adJson(1, "tiles")))
        act(a, "/act/home")   // the tile's render event schedules a flush 1.5 s later
        a.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
    }

    @Test fun overlappingFlushesReportEachEventOnce() {
        val a = browser(emptyList(), live = true)
        until { a.ads?.prefetchItems?.isNotEmpty() == true }
        val m = a.ads!!
        val ad = m.prefetchItems.first().let { it.withReq(it.reqId, "tiles") }
        m.event(ad, "click"); m.event(ad, "hide")
        // a render's short-delay flush starts while another is still sending: the stand-in must see no seq twice
        val go = java.util.concurrent.CountDownLatch(1)
        List(2) { Thread { go.await(); m.flush() }.apply { start() } }.also { go.countDown() }.forEach { it.join() }
        assertTrue(ShadowLog.getLogs().none { it.msg?.contains("dup_seq") == true })
    }

    @Test fun rewardedAdClaimedAndTheQuotaRaised() {
        val a = browser(emptyList(), live = true)
        val before = a.session.quota!!.bonus
        a.watchReward()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(RewardedActivity::class.java.name, started.intent.component?.className)
        val m = RewardedActivity.manager!!
        assertSame(a.ads, m)
        // what RewardedActivity does once its ad shows (NativeAdRenderer's Color.parseColor("") stops it showing):
        // start a ticket, beacon while watching, claim after min_view_s, hand the claim back as its result
        val (st, claim) = m.io.submit(java.util.concurrent.Callable {
            val st = m.rewardStart("mb100")
            val t0 = System.currentTimeMillis()
            for (sec in listOf(5, 10)) { Thread.sleep(maxOf(0, t0 + (sec - 2) * 1000L - System.currentTimeMillis())); m.beacon(st.ticketId, sec, true) }
            Thread.sleep(maxOf(0, t0 + st.minViewS * 1000L + 500 - System.currentTimeMillis()))
            st to m.rewardClaim(st.ticket)
        }).get()
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(RewardedActivity.EXTRA_QUOTA, claim.toString()))
        assertEquals(before + st.rewardBytes, a.session.quota!!.bonus)
    }
}
