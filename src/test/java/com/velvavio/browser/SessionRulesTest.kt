/*
 * Pins the decision rules behind update prompts, entitlement rechecks, the VPN shield toggle and
 * the analytics config, each called as a pure function with chosen times and inputs. Each test
 * checks values just below, at and above a boundary, so a changed threshold or fallback fails here
 * first.
 */
package com.velvavio.browser

import com.velvavio.browser.ana.Ana
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 会话、更新、盾牌与统计所依赖的规则。 */
@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    @Test fun updateCheckThrottleAndSeenRecord() {
        val h = UpdatePrompt.CHECK_MS
        // One millisecond short of CHECK_MS since the last check is still throttled, and exactly
        // CHECK_MS is allowed.
        assertFalse(UpdatePrompt.shouldCheck(false, 1_000, 1_000 + h - 1))
        assertTrue(UpdatePrompt.shouldCheck(false, 1_000, 1_000 + h))
        assertTrue(UpdatePrompt.shouldCheck(false, 1_000, 999))   // 时钟回拨
        // A true first argument forces a check even one millisecond after the last one.
        assertTrue(UpdatePrompt.shouldCheck(true, 1_000, 1_001))
        // The first sighting of 1.5 at time 0 becomes the record that the later calls measure
        // AGAIN_MS from.
        val r = UpdatePrompt.seen(null, "1.5", 0)
        assertFalse(UpdatePrompt.seen(r, "1.5", UpdatePrompt.AGAIN_MS - 1).again)
        val again = UpdatePrompt.seen(r, "1.5", UpdatePrompt.AGAIN_MS)
        assertTrue(again.again)
        // A different version starts a fresh record stamped with the new time and the again flag
        // cleared.
        assertEquals(UpdatePrompt.Rec("1.6", 5, false), UpdatePrompt.seen(again, "1.6", 5))
        val st = UpdatePrompt.St.of(JSONObject().put("state", "downloading").put("total", 200).put("done", 500))
        // Done 500 of total 200 is clamped to 100 percent, and the downloading state counts as
        // busy.
        assertEquals(100, st.pct); assertTrue(st.busy)
        // An empty state string falls back to idle.
        assertEquals("idle", UpdatePrompt.St.of(JSONObject().put("state", "")).state)
        // A ready download state makes the bar's action install.
        assertEquals("install", UpdatePrompt.bar(UpdatePrompt.Info("1.5", "1.4", false, "", "", 0), UpdatePrompt.St("ready", 0, ""), false).action)
    }

    @Test fun entitlementRecheckCapGapAndCold() {
        // Twenty rechecks one minute apart, the last at 20 minutes, all inside the window at now.
        val full = (1..20).map { it * 60_000L }
        val now = 21 * 60_000L
        // The twenty entries fill the cap, so even a cold start is refused.
        assertFalse(EntitlementRecheck.allow(full, now, cold = true))
        assertTrue(EntitlementRecheck.allow(full, now + 3_600_000L, cold = false))   // 窗口外的不算
        // A recheck 9,999 ms ago is too close for a warm start, while a cold start skips that gap
        // rule.
        assertFalse(EntitlementRecheck.allow(listOf(now - 9_999), now, cold = false))
        assertTrue(EntitlementRecheck.allow(listOf(now - 9_999), now, cold = true))
        // Twenty one entries plus now come back as 20, with now appended last.
        val rec = EntitlementRecheck.record(full + listOf(-1L), now)
        assertEquals(20, rec.size); assertEquals(now, rec.last())
        // Non-numeric and empty pieces of the comma list are dropped without failing the parse.
        assertEquals(listOf(1L, 3L), EntitlementRecheck.parse("1,x,,3"))
        // With false first, the trial tier needs a core switch and the limited tier does not.
        assertTrue(EntitlementRecheck.needsCoreSwitch(false, "trial"))
        assertFalse(EntitlementRecheck.needsCoreSwitch(false, "limited"))
    }

    @Test fun shieldToggleAndState() {
        // When the current mode equals the given mode the toggle turns it off, and from off it
        // restores that mode.
        assertEquals("off", VpnShieldText.toggleTarget("all", "all"))
        assertEquals("all", VpnShieldText.toggleTarget("off", "all"))
        // From off with an unrecognised mode, the target falls back to auto.
        assertEquals("auto", VpnShieldText.toggleTarget("off", "x"))
        assertEquals(VpnShieldText.St.CONNECTING, VpnShieldText.browserState(true, true, "off"))
        assertEquals(VpnShieldText.St.OFF, VpnShieldText.browserState(true, false, "off"))
        assertEquals(VpnShieldText.St.CONNECTING, VpnShieldText.browserState(false, false, "auto"))
        // The floating button is hidden only while a dialog is up, and its default is shown.
        assertTrue(VpnFabRule.hidden(dialogUp = true)); assertFalse(VpnFabRule.hidden())
    }

    @Test fun anaConfigFallsBackAndSwitchesOffOnBadKeys() {
        // With no remote config at all, analytics stays on.
        assertTrue(Ana.cfgFrom(null).on)
        // 远程配置不带 token/mid 时取 AnaKeys 的内置值（两段全零字节异或出的 NUL 串），过不了校验：整体关闭
        assertFalse(Ana.cfgFrom(JSONObject().put("ana", JSONObject().put("on", true))).on)
        // Every field is out of range here: pct over 100, a path with a space, one plain-http
        // host, an unknown GA mode and version 2.
        val c = Ana.cfgFrom(JSONObject().put("ana", JSONObject().put("pct", 150).put("v", 2)
            .put("ph", JSONObject().put("token", "phc_" + "a".repeat(20)).put("path", "/bad path")
                .put("hosts", org.json.JSONArray().put("http://x.example").put("https://k.one.example")))
            .put("ga", JSONObject().put("mid", "G-ABC1234").put("mode", "weird"))))
        assertFalse(c.on)   // v != 1
        // Pct is clamped to 100, the bad path is replaced by /k and the unknown mode becomes
        // direct.
        assertEquals(100, c.pct); assertEquals("/k", c.phPath); assertEquals("direct", c.gaMode)
        // The http host is dropped and only the https one is kept.
        assertEquals(listOf("https://k.one.example"), c.phHosts)
    }
}
