/*
 * Covers ad selection and policy. An AdManager is rebuilt from a prefetch list stored in the
 * ycb_ads preferences, with asset files written into cache/ads to mark which ads are cached.
 * Splash and tile choices are checked against age gating, expiry, frequency caps, hides and
 * revocations. Separate tests pin AdPolicy and TagPolicy verdicts, the Waterfall ordering, the
 * Bloom-filter blocklist in AdsProcess, and WatchClock's counting of rewarded-video time.
 */
package com.velvavio.browser.ads

import android.util.Base64
import com.velvavio.browser.Blocklist
import com.velvavio.browser.BrowserNet
import com.velvavio.browser.FreeSession
import com.velvavio.browser.RemoteBrowserHost
import com.velvavio.browser.ads.AdPolicy.Verdict.OK
import com.velvavio.browser.ads.AdPolicy.Verdict.UNSUPPORTED
import com.velvavio.browser.ads.AdPolicy.Verdict.VIOLATION
import com.velvavio.browser.ads.sandbox.AdsProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Ad rules: local splash/tiles from the prefetched list, policy, plan, blocklist. */
@RunWith(RobolectricTestRunner::class)
class AdRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Midnight in UTC+8: 1,800,000,000 plus 28,800 leaves 57,600 modulo 86,400, so now is
     * 1,799,942,400, and a day later starts a new local day.
     */
    private val now = 1_800_000_000L - (1_800_000_000L + 28800) % 86400   // 00:00 in UTC+8

    companion object {
        /**
         * The id is padded to 64 hex digits so it looks like a SHA-256 and names the cached asset
         * file.
         */
        fun sha(id: Long) = "%064x".format(id)
        /**
         * Every ad is an image in the adult category with weight 1 and a 3-byte asset, which
         * matches the files that manager writes.
         */
        fun adJson(id: Long, slots: String, cls: String = "general", url: String = "https://l.example/$id") =
            JSONObject().put("ad_id", id).put("type", "image").put("class", cls).put("category", "adult")
                .put("slots", JSONArray(slots.split(","))).put("landing_url", url).put("weight", 1)
                .put("asset", JSONObject().put("path", "/c/${sha(id)}.png").put("sha256", sha(id)).put("mime", "image/png").put("bytes", 3))
    }

    /** AdManager restored from a stored prefetch list (what prefetch() keeps), with the given cached ids. */
    private fun manager(items: List<JSONObject>, cached: List<Long>, ageOk: Boolean?, revoked: List<Long> = emptyList()): AdManager {
        // commit writes synchronously, so the stored list is in place before AdManager reads it.
        ctx.getSharedPreferences("ycb_ads", 0).edit()
            .putString("prefetch", JSONObject().put("req_id", "r1").put("items", JSONArray(items)).put("revoked", JSONArray(revoked)).toString()).commit()
        // Only ids in cached get a file, and an ad without a file on disk counts as not cached.
        cached.forEach { File(File(ctx.cacheDir, "ads").apply { mkdirs() }, "${sha(it)}.png").writeBytes(byteArrayOf(1, 2, 3)) }
        val host = RemoteBrowserHost(ctx)
        val net = BrowserNet(ctx, host)
        // The Env lambda hands the given age-gate result to the manager, and the other values stay
        // fixed.
        return AdManager(ctx, net, FreeSession(ctx, net, host)) { AdManager.Env(ageOk, listOf("gambling"), JSONObject(), "wifi", "1.4.11") }
    }

    @Test fun restrictedAdRefusedWithoutAgeGate() {
        val items = listOf(adJson(2, "splash", "restricted"))
        // A restricted splash is withheld while the age gate is unanswered, and served once it
        // returns true.
        assertNull(manager(items, listOf(2), null).localSplash(now))
        assertEquals(2L, manager(items, listOf(2), true).localSplash(now)!!.adId)
        val r = Ad.parse(adJson(2, "splash", "restricted"))
        // A false age answer makes the restricted splash a policy violation.
        assertEquals(VIOLATION, AdPolicy.check("splash", r, false, emptySet()))
        assertEquals("restricted_no_age", AdPolicy.violationReason("splash", r, null))
        // never in banners or tiles, even with the age gate passed; never in a hidden category
        assertEquals("restricted_in_newtab_banner", AdPolicy.violationReason("newtab_banner", r, true))
        // The tiles slot refuses a restricted ad even after the age gate has passed.
        assertEquals(VIOLATION, AdPolicy.check("tiles", r, true, emptySet()))
        // Passing the ad's own category, adult, in the set turns it into a violation.
        assertEquals(VIOLATION, AdPolicy.check("splash", r, true, setOf("adult")))
        // The rewarded slot accepts a restricted ad once the age gate has passed.
        assertEquals(OK, AdPolicy.check("rewarded", r, true, emptySet()))
    }

    @Test fun policyNeedsAssetsAndCapabilities() {
        val img = Ad.parse(adJson(1, "banner"))
        // Tiles need no asset, but a banner without one is unsupported rather than a violation.
        assertEquals(OK, AdPolicy.check("tiles", img.copy(asset = null), null, emptySet()))
        assertEquals(UNSUPPORTED, AdPolicy.check("banner", img.copy(asset = null), null, emptySet()))
        // Video ads are unsupported in banners, and in a splash when videoOk is false.
        assertEquals(UNSUPPORTED, AdPolicy.check("banner", img.copy(type = "video"), null, emptySet()))
        assertEquals(UNSUPPORTED, AdPolicy.check("splash", img.copy(type = "video"), null, emptySet(), videoOk = false))
        val h5 = img.copy(type = "html5", html5Path = "/h/${sha(1)}/index.html")
        // An html5 ad needs both sandbox and scvh before a banner accepts it.
        assertEquals(UNSUPPORTED, AdPolicy.check("banner", h5, null, emptySet(), sandbox = true))
        assertEquals(OK, AdPolicy.check("banner", h5, null, emptySet(), sandbox = true, scvh = true))
        val tag = AdTag.parse(JSONObject().put("path", "/t/7").put("class", "restricted"), "r", "splash")!!
        // A tag reclassified as general still counts as a violation in the rewarded slot.
        assertEquals(VIOLATION, TagPolicy.check("rewarded", tag.copy(cls = "general"), true, emptySet()))
        assertEquals("restricted_no_age", TagPolicy.reason("splash", tag, null))
        assertEquals(OK, TagPolicy.check("splash", tag, true, emptySet()))
        // A requested 9,000 ms tag timeout comes back as 3,000.
        assertEquals(3000L, AdTag.parse(JSONObject().put("path", "/t/7").put("timeout_ms", 9000), "r", "splash")!!.timeoutMs)
    }

    @Test fun splashFrequencyRules() {
        // Ad 4's valid_to equals now and ad 5 has no cached file, which leaves ad 1.
        val m = manager(listOf(adJson(1, "splash"), adJson(4, "splash").put("valid_to", now), adJson(5, "splash")), listOf(1, 4), null)
        assertEquals(1L, m.localSplash(now)!!.adId)   // 4 expired, 5 not cached
        // Six splashes 30 minutes apart are each allowed and recorded.
        for (i in 0 until 6) { assertTrue(m.splashAllowed(now + i * 1800)); m.markSplashShown(now + i * 1800) }
        assertFalse(m.splashAllowed(now + 5 * 1800 + 1799))   // min interval
        assertFalse(m.splashAllowed(now + 6 * 1800))          // daily cap 6
        // At now + 86,400 a new local day begins and the count starts over.
        assertTrue(m.splashAllowed(now + 86400))
        // A negative minimum interval is clamped to 0 and a daily cap of 5,000 to 1,000, and
        // resumeAfter defaults to 1,800 s.
        assertEquals(0L, SplashRules.minInterval(JSONObject().put("min_interval_s", -5)))
        assertEquals(1000, SplashRules.dailyCap(JSONObject().put("daily_cap", 5000)))
        assertEquals(1800L, SplashRules.resumeAfter(JSONObject()))
    }

    @Test fun tilesSkipRestrictedHiddenAndSameLanding() {
        // Ad 2 shares ad 1's landing URL and ad 3 is restricted, so asking for five tiles yields
        // two.
        val m = manager(listOf(adJson(1, "tiles"), adJson(2, "tiles", url = "https://l.example/1"),
            adJson(3, "tiles", "restricted"), adJson(6, "tiles")), emptyList(), true)
        val tiles = m.localTiles(now, 5)
        assertEquals(2, tiles.size)
        // Ad 3 is out and ad 6 is in, so the second tile is one of ads 1 and 2.
        assertTrue(tiles.none { it.adId == 3L } && tiles.any { it.adId == 6L })
        // an unstamped tile sends no event; stamped with its slot the hide is queued
        val q = { JSONArray(ctx.getSharedPreferences("ycb_ads", 0).getString("queue", "[]")) }
        m.hideTile(tiles.first { it.adId == 6L }, now)
        assertEquals(0, q().length())
        m.hideTile(tiles.first { it.adId == 6L }.withReq("r1", "tiles"), now)
        assertEquals("tiles", q().getJSONObject(0).getString("slot"))
        assertEquals("hide", q().getJSONObject(0).getString("type"))
        // A hidden tile stays out a minute later and returns once more than seven days have
        // passed.
        assertTrue(m.localTiles(now + 60, 5).none { it.adId == 6L })
        assertTrue(m.localTiles(now + 7 * 86400 + 1, 5).any { it.adId == 6L })
        // an ad the stored response also lists as revoked stays out after a restart
        assertEquals(listOf(1L), manager(listOf(adJson(1, "tiles"), adJson(6, "tiles")), emptyList(), true, listOf(6)).prefetchItems.map { it.adId })
    }

    @Test fun waterfallOrdersDirectThenTagsThenHouse() {
        // The house copy is the same ad with only its id and kind changed.
        val a = Ad.parse(adJson(1, "splash")); val house = a.copy(adId = 9, kind = "house")
        val t = AdTag.parse(JSONObject().put("path", "/t/1"), "r", "splash")!!
        // The house ad is listed first, but the plan puts the direct ad first, one tag next and
        // the house ad last, so the splash takes only one of the two tags.
        val plan = Waterfall.plan("splash", listOf(house, a), listOf(t, t.copy(tagId = 2)), { true }, { true }, true)
        assertEquals(listOf(Waterfall.Step.Native(a), Waterfall.Step.Tag(t), Waterfall.Step.Native(house)), plan)
        // A banner takes both tags, which gives four steps.
        assertEquals(4, Waterfall.plan("banner", listOf(a, house), listOf(t, t), { true }, { true }, true).size)
        // With the first predicate rejecting house ads, one tag and the last flag false, the plan
        // has a single step.
        assertEquals(1, Waterfall.plan("banner", listOf(a, house), listOf(t), { !it.isHouse }, { true }, false).size)
    }

    @Test fun adsProcessReadsItsBlocklistFile() {
        // With no blocklist file yet, nothing is blocked.
        assertFalse(AdsProcess.blocked(ctx, "ads.evil.example"))
        // The filter has 4,096 bits and 4 hashes and holds only evil.example, yet its subdomain
        // ads.evil.example is matched.
        val m = 4096L
        File(ctx.filesDir, AdsProcess.BLOCKLIST_FILE).writeText(JSONObject()
            .put("bloom", Base64.encodeToString(Blocklist.build(listOf("evil.example"), m, 4), Base64.NO_WRAP))
            .put("m", m).put("k", 4).put("ver", "v1").toString())
        assertFalse(AdsProcess.blocked(ctx, "ads.evil.example"))   // re-read at most every 10 min
        // Resetting the private blocklistAt timestamp through reflection forces the next call to
        // re-read the file.
        val f = AdsProcess::class.java.getDeclaredField("blocklistAt").apply { isAccessible = true }
        f.setLong(AdsProcess, 0L)
        assertTrue(AdsProcess.blocked(ctx, "ads.evil.example"))
        assertFalse(AdsProcess.blocked(ctx, "good.example"))
    }

    @Test fun watchClockCountsOnlyVisibleForwardPlay() {
        val c = WatchClock(15_000)
        // Only the 0 to 2,500 step counts: the 2,600 ms jump, the report made while not visible,
        // and the move back to 1,000 add nothing.
        c.onVideoPos(0, 0, true); c.onVideoPos(2_500, 1_000, true); c.onVideoPos(5_100, 1_000, true)
        c.onVideoPos(6_000, 1_000, false); c.onVideoPos(1_000, 1_000, true)
        assertEquals(2_500L, c.watchedMs)
        // 15,000 minus 2,500 leaves 12,500 ms, reported as 13 whole seconds.
        assertEquals(13, c.leftSeconds())
        // The completion report marks the clock done after a later position update.
        c.onVideoPos(14_500, 20_000, true); c.onVideoCompleted(15_000)
        assertTrue(c.done)
    }
}
