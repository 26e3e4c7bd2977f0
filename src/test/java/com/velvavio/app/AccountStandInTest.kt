/*
 * Tests guest account setup and the free membership path. One test checks that GuestBoot creates
 * an account on its first call and reports logged_in on the next. The other binds
 * BrowserHostService under Robolectric and wraps its binder as a BrowserHost. It then checks that
 * a FreeSession started over that host ends up free.
 */
package com.velvavio.app

import android.content.Intent
import com.velvavio.browser.BrowserHost
import com.velvavio.browser.BrowserNet
import com.velvavio.browser.FreeSession
import com.velvavio.browser.IBrowserHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Guest account and membership assert against the stand-in panel (stubs/server), through the host service. */
@RunWith(RobolectricTestRunner::class)
class AccountStandInTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The second call must find the account saved by the first rather than creating another.
     */
    @Test fun guestAccountIsCreatedThenRememberedForTheInstall() {
        val first = GuestBoot.ensure(app, false)
        assertTrue(first.toString(), first.getBoolean("created"))
        assertEquals("logged_in", GuestBoot.ensure(app, false).getString("code"))
    }

    @Test fun assertAnswersUnpaidAndTheBrowserSessionStaysFree() {
        GuestBoot.ensure(app, false)
        // onBind with the host action returns the binder, and Stub.asInterface turns it into the
        // IBrowserHost calls used below.
        val svc = IBrowserHost.Stub.asInterface(
            Robolectric.setupService(BrowserHostService::class.java).onBind(Intent(com.velvavio.browser.RemoteBrowserHost.ACTION)))
        assertFalse(JSONObject(svc.accountHint()).getBoolean("paid"))
        // Each override forwards to the bound service and parses its JSON string replies where a
        // JSONObject is returned.
        val host = object : BrowserHost {
            override fun endpointsRaw(): String = svc.endpointsRaw()
            override fun accountAssert(did: String, force: Boolean) = JSONObject(svc.accountAssert(did, force))
            override fun accountHint() = JSONObject(svc.accountHint())
            override fun appVersion(): String = svc.appVersion()
            override fun paidOutbound() = JSONObject(svc.paidOutbound())
            // The JSON reply from deviceSign becomes a map from each key to its string value.
            override fun deviceSign(method: String, path: String, auth: String, body: String) =
                JSONObject(svc.deviceSign(method, path, auth, body)).let { j -> j.keys().asSequence().associateWith { j.getString(it) } }
            override fun fingerprint() = JSONObject(svc.fingerprint())
            override fun prepareCore(): String = svc.prepareCore()
            override fun openUpgrade(from: String, did: String) = svc.openUpgrade(from, did)
        }
        val session = FreeSession(app, BrowserNet(app, host), host)
        session.start(JSONObject(), null, emptyList(), "wifi", true)
        // A successful assert with paid false should leave the tier free and vdlUnlimited off.
        assertEquals("ok", session.assertStatus)
        assertEquals("free", session.tier)
        assertFalse(session.vdlUnlimited)
    }
}
