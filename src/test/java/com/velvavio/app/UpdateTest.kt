/*
 * Exercises the update path against a local HttpServer that serves an APK built by ApkCertTest.
 * Updater.download fetches the file and checks it against an UpdateManifest.Info, and
 * UpdateHub.install opens a PackageInstaller session. Install results come back through
 * UpdateReceiver's broadcast, which the test fires the way the system would. Progress lives in
 * Updater's static fields and in UpdateHub.status(), so stop() clears Updater.last and
 * Updater.ready after each test. Without that, one test's ready file would carry into the next.
 */
package com.velvavio.app

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The update flow: download and checks, install session, install status through UpdateReceiver. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port; base reads it once the server exists.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @After fun stop() { server.stop(0); Updater.last = null; Updater.ready = null }

    /**
     * Lowercase hex of the SHA-256 digest, two characters per byte.
     */
    private fun hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * Every path under /download/ answers 200 with the whole body; each test starts the server
     * with its own bytes.
     */
    private fun serve(body: ByteArray) = server.apply {
        createContext("/download/") { ex ->
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        start()
    }

    /**
     * The cert hash defaults to the SHA-256 of the same bytes the APK is signed with in
     * ApkCertTest.apk. Overriding sha or cert, or serving fewer bytes than the size given, makes a
     * check fail.
     */
    private fun info(f: ByteArray, sha: String = hex(f), cert: String = hex("cert".toByteArray())) = UpdateManifest.Info(
        "1.4.12", 1921, "1.0.0", "", app.packageName, cert,
        UpdateManifest.Apk("universal", "yc-1.4.12-universal.apk", f.size.toLong(), sha, 1921), 1, Long.MAX_VALUE)

    private fun status(session: Int, st: Int, ui: Intent? = null, msg: String? = null) {
        // Looks up the status sender the session registered, with the session id as its request
        // code. FLAG_NO_CREATE gives null if there is none, so !! fails the test when the session
        // did not register one.
        PendingIntent.getBroadcast(app, session, Intent(app, UpdateReceiver::class.java).setAction(UpdateReceiver.ACTION_STATUS),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, st).putExtra(Intent.EXTRA_INTENT, ui)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, msg))
        // Idling delivers the broadcast to UpdateReceiver before the hub is read.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun downloadInstallAndTheStatusTheHubReports() {
        val f = ApkCertTest.apk(app.filesDir, "cert".toByteArray()).readBytes()
        serve(f)
        // Updater.start checks the manifest against UpdateManifest.KEYS, whose only key is empty: the start reports the error.
        val e = runCatching { Updater.start(app, "{}", JSONArray()) }.exceptionOrNull()
        assertTrue(e is SecurityException)
        assertEquals("error", UpdateHub.status().getString("state"))

        // A dead base first, then a name pinned to an address by the entry's ip.
        val tries = JSONArray().put(JSONObject().put("base", "http://127.0.0.1:1"))
            .put(JSONObject().put("base", "http://upd.invalid:${server.address.port}").put("ip", "127.0.0.1"))
        val states = mutableListOf<String>()
        Updater.download(app, info(f), tries) { states += it.getString("state") }
        // The callback reports each stage once, in this order.
        assertEquals(listOf("downloading", "verifying", "ready"), states)
        assertEquals("ready", UpdateHub.status().getString("state"))

        // No install permission yet: the hub asks for it.
        assertEquals("perm", UpdateHub.install(app, "session").getString("state"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val st = UpdateHub.install(app, "session")
        assertEquals("installing", st.getString("state"))
        assertEquals("session", st.getString("via"))
        // The system answers on the session's status sender with the result in its extras.
        val session = app.packageManager.packageInstaller.allSessions.single().sessionId
        // A pending user action sets state "confirm" and starts the confirmation intent carried in
        // the extras.
        status(session, PackageInstaller.STATUS_PENDING_USER_ACTION, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        assertEquals("confirm", UpdateHub.status().getString("state"))
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
        status(session, PackageInstaller.STATUS_SUCCESS)
        assertEquals("installed", UpdateHub.status().getString("state"))
        status(session, PackageInstaller.STATUS_FAILURE_STORAGE, msg = " x")
        // A storage failure's message is a fixed text with the system's message appended.
        assertEquals("手机存储空间不足 x", UpdateHub.status().getString("message"))
        // Parsing checks that cleanup returns valid JSON; cleanup also clears the ready file.
        JSONObject(Updater.cleanup(app))
        assertNull(Updater.ready)
    }

    @Test
    fun aFileFailingACheckIsNeverReady() {
        val f = ApkCertTest.apk(app.filesDir, "cert".toByteArray()).readBytes()
        serve(f)
        val tries = JSONArray().put(JSONObject().put("base", base))
        // Wrong hash, wrong cert and a truncated file each fail with their own message. None
        // leaves a ready file or anything in the update cache.
        for ((bad, msg) in listOf(info(f, sha = hex(ByteArray(1))) to "安装包校验失败",
                info(f, cert = hex(ByteArray(1))) to "安装包签名不符",
                info(f.copyOf(f.size - 1)) to "安装包大小不符")) {
            assertEquals(msg, runCatching { Updater.download(app, bad, tries) {} }.exceptionOrNull()?.message)
            assertNull(Updater.ready)
            assertTrue(app.cacheDir.resolve("update").list()!!.isEmpty())
        }
        // Installing with no verified file asks for a new download.
        assertEquals("error", UpdateHub.install(app, "session").getString("state"))
        assertTrue(UpdateHub.status().getString("message").contains("重新下载"))
    }
}
