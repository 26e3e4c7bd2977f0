/*
 * Checks two small rules under Robolectric. A quota parsed from JSON reports itself low at a fifth
 * of its total, but not once it is exhausted. The rollout bucket ignores an empty extra field and
 * lands in 0..99.
 */
package com.velvavio.browser

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun quotaIsLowAtAFifthOfTheTotalUnlessExhausted() {
        // Limit 400 plus bonus 100 makes a total of 500, so a remaining 100 is exactly one fifth.
        val q = Quota.parse(JSONObject().put("limit", 400).put("bonus", 100).put("remaining", 100))!!
        assertTrue(q.low)
        assertFalse(q.copy(exhausted = true).low)
    }

    @Test fun rolloutIsStableAndBounded() {
        val fp = JSONObject().put("a", "device-a")
        assertEquals(Rollout.bucket(fp), Rollout.bucket(JSONObject().put("w", "").put("a", "device-a")))
        assertTrue(Rollout.bucket(fp) in 0..99)
        // At 0 percent even bucket 0 is off, and at 100 percent the top bucket 99 is on.
        assertFalse(Rollout.enabled(0, 0))
        assertTrue(Rollout.enabled(100, 99))
    }
}
