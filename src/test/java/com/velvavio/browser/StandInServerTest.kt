package com.velvavio.browser

import android.content.Context
import com.velvavio.app.TrialSigner
import com.velvavio.browser.ads.AdManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * 浏览器一侧各任务经内置域名打到替身服务器（stubs/server，测试 JVM 用 jdk.net.hosts.file 与信任库指到本机）。
 * 宿主只做 BrowserHostService 会做的签名与指纹（app 的 TrialSigner），没有账号。
 */
@RunWith(RobolectricTestRunner::class)
class StandInServerTest {
    private class SignedHost(private val ctx: Context) : BrowserHost {
        override fun endpointsRaw() = ""
        override fun accountAssert(did: String, force: Boolean): JSONObject = throw IllegalStateException("no account")
        override fun accountHint(): JSONObject = JSONObject().put("logged_in", false).put("paid", false)
        override fun appVersion() = "1.4.11"
        override fun paidOutbound(): JSONObject = throw IllegalStateException("unpaid")
        override fun deviceSign(method: String, path: String, auth: String, body: String): Map<String, String> =
            TrialSigner.signBrowser(method, path, auth, body).let { j -> j.keys().asSequence().associateWith { j.getString(it) } }
        override fun fingerprint(): JSONObject = TrialSigner.fingerprint(ctx)
        override fun prepareCore() = ""
        override fun openUpgrade(from: String, did: String) {}
    }

    private val ctx = RuntimeEnvironment.getApplication()
    private val host = SignedHost(ctx)
    private val net = BrowserNet(ctx, host)
    private val session = FreeSession(ctx, net, host)

    @Test
    fun sessionThenQuotaCountsDownWhatWasReported() {
        session.start(JSONObject(), null, emptyList(), "wifi", false)
        assertTrue(session.did.matches(Regex("^[0-9a-f]{32}$")))
        assertEquals("anon", session.tier)
        val before = session.quota!!.remaining
        session.event("page_ok", JSONObject().put("bytes", 5_000_000))
        session.flushEvents()
        session.refreshQuota()
        assertEquals(before - 5_000_000, session.quota!!.remaining)
    }

    @Test
    fun documentsSignedByTheStandInAreRejected() {
        assertNull(net.refreshEndpoints(force = true))
        assertEquals("builtin", net.epSource)
        assertTrue(net.epDiag, net.epDiag.contains("fetch:host-e.example=sig"))
        assertEquals(0L, session.loadConfig().seq)
    }

    private fun ads(): AdManager {
        session.start(JSONObject(), null, emptyList(), "wifi", false)
        return AdManager(ctx, net, session) { AdManager.Env(null, emptyList(), JSONObject(), "wifi", "1.4.11") }
    }

    @Test
    fun houseAdsArePrefetchedAndTheirCreativesCached() {
        val ads = ads()
        ads.prefetch(force = true)
        assertTrue(ads.prefetchItems.isNotEmpty() && ads.prefetchItems.all { it.isHouse })
        assertEquals(ads.prefetchItems.map { it.adId }, ads.cachedIds())
    }

    @Test
    fun rewardClaimedRightAfterStartIsRefusedAsTooEarly() {
        val ads = ads()
        val start = ads.rewardStart("quota")
        assertTrue(start.ad.isHouse)
        val e = assertThrows(AdManager.RewardErr::class.java) { ads.rewardClaim(start.ticket) }
        assertEquals("too_early", e.code)
    }
}
