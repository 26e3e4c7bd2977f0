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
    @Test fun quotaDefaultsAndLowMark() {
        val q = Quota.parse(JSONObject().put("limit", 400).put("bonus", 100).put("remaining", 100).put("reward_mb", 0))!!
        assertTrue(q.low)
        assertEquals(5, q.rewardsMax)
        assertEquals(100, q.rewardMb)
        assertFalse(q.copy(exhausted = true).low)
        assertFalse(q.hourPassActive(1))
    }

    @Test fun rolloutIsStableAndBounded() {
        val fp = JSONObject().put("a", "device-a")
        assertEquals(Rollout.bucket(fp), Rollout.bucket(JSONObject().put("w", "").put("a", "device-a")))
        assertTrue(Rollout.bucket(fp) in 0..99)
        assertFalse(Rollout.enabled(0, 0))
        assertTrue(Rollout.enabled(100, 99))
    }
}
