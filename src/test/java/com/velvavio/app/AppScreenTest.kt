/*
 * Drives MainActivity under Robolectric and checks it from the outside: the launcher falling back
 * to it, the page it loads, the methods its JavaScript bridge answers, and the switching of
 * launcher-icon aliases. Most checks go through the page helper. It calls the bridge object
 * directly and then reads back the script the activity evaluates in the WebView. Each assertion
 * therefore sees an answer in the form the page gets it, "flag,value". The helper idles the main
 * looper itself, so tests need not do so before reading an answer.
 */
package com.velvavio.app

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import com.velvavio.browser.Brand
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The app screen: launch fallback, the page and its bridge, icon disguise. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppScreenTest {
    /**
     * The Robolectric application whose package manager, assets, files directory and system
     * services the tests read and change.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Runs a page call through the JavaScript interface and returns what reaches the page. */
    private fun page(act: MainActivity, method: String, params: String = "{}"): String {
        val web = shadowOf(act.web)
        // A random id keeps this call's answer apart from a script left by an earlier call. With
        // id 4711 the helper waits for a script starting "window.__ycResolve(4711," and returns
        // what follows it, e.g. "true,\"v1\"".
        val id = (Math.random() * 1e6).toInt()
        // The name must be the one MainActivity registers the interface under; the cast fails the
        // test if that object is not a Bridge.
        val bridge = web.getJavascriptInterface("YcBridge") as Bridge
        bridge.call(id, method, params)
        val want = "window.__ycResolve($id,"
        // Bridge methods may answer from another thread, so this polls for up to 10 s. Each pass
        // idles the main looper so a posted script runs, then sleeps 10 ms.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            // Only the last evaluated script is checked. dropLast(1) removes the closing
            // parenthesis of the resolve call.
            web.lastEvaluatedJavascript?.takeIf { it.startsWith(want) }?.let { return it.removePrefix(want).dropLast(1) }
            Thread.sleep(10)
        }
        throw AssertionError("no answer to $method")
    }

    @Test
    fun launchFallsBackToTheAppScreenWhichShowsItsPage() {
        // BrowserActivity cannot start: the launcher opens MainActivity on the browser tab.
        shadowOf(app).checkActivities(true)
        // With activity checking on, starting a disabled component throws, as it would on a device
        // where the browser activity cannot start.
        app.packageManager.setComponentEnabledSetting(ComponentName(app, "com.velvavio.browser.BrowserActivity"),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        val launch = Robolectric.buildActivity(BrowserLaunch::class.java).setup().get()
        assertTrue(launch.isFinishing)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The fallback carries the browser tab as its "open" extra.
        assertEquals("tab:browser", next.getStringExtra("open"))

        // The started intent is handed on unchanged so MainActivity sees that extra.
        val act = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(MainActivity.PAGE, shadowOf(act.web).lastLoadedUrl)
        assertEquals("true,\"tab:browser\"", page(act, "entryTab"))
        // The second call answers empty text, so the entry tab is handed to the page only once.
        assertEquals("true,\"\"", page(act, "entryTab"))
    }

    @Test
    fun pageReachesEachBridgeGroup() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = ctl.get()
        val html = app.assets.open("app/index.html").reader().readText()
        // Each bridge method must appear single-quoted in the bundled page; the method name is the
        // assertion message, so a failure names the missing one.
        for (m in ("info apps status connect disconnect ping http copy share shareImage saveImage notify attrClip " +
            "guestEnsure installId trialReq updateStart updateInstall updateCancel updateCanInstall updatePerm " +
            "updateCleanup updSeen entryTab kvGet kvSet iconGet iconSet browserHome browserInfo openBrowser openUrl " +
            "homeAd anaInfo anaSet anaCrash anaOptOut").split(" ")) assertTrue(m, html.contains("'$m'"))
        assertTrue(page(act, "info").contains("\"version\":\"1.4.11\""))
        assertEquals("true,true", page(act, "kvSet", "{\"key\":\"k\",\"value\":\"v1\"}"))
        assertEquals("true,\"v1\"", page(act, "kvGet", "{\"key\":\"k\"}"))
        // The install id is 32 lowercase hex characters.
        assertTrue(page(act, "installId").matches(Regex("true,\"[0-9a-f]{32}\"")))
        page(act, "copy", "{\"text\":\"inv=ab12\"}")
        // attrClip reads back the clipboard text that copy just wrote, wrapped in an object.
        assertEquals("true,{\"text\":\"inv=ab12\"}", page(act, "attrClip"))
        File(act.filesDir, "ana_crash.json").writeText("{}")
        // The stored crash report is returned once; the next call answers empty text.
        assertEquals("true,\"{}\"", page(act, "anaCrash"))
        assertEquals("true,\"\"", page(act, "anaCrash"))
        // Errors reach the page as text.
        assertEquals("false,\"unknown method nope\"", page(act, "nope"))
        // A failing request answers a false flag instead of throwing out of the bridge.
        assertTrue(page(act, "http", "{\"url\":\"http://127.0.0.1/\"}").startsWith("false,"))
        // A later "open" (e.g. a notification tap) reaches the page as an event.
        ctl.newIntent(Intent(act, MainActivity::class.java).putExtra("open", "tab:vpn"))
        ShadowLooper.idleMainLooper()
        // The payload reaches the page as a JSON string inside the script, so the quotes of the
        // target object appear escaped twice.
        assertEquals("window.__ycEvent(\"open\",\"{\\\"target\\\":\\\"tab:vpn\\\"}\")", shadowOf(act.web).lastEvaluatedJavascript)
    }

    @Test
    fun pageOpensTheBrowserAndReadsItsState() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("true,true", page(act, "openBrowser", "{\"url\":\"https://a.example/x\"}"))
        val open = shadowOf(app).nextStartedActivity
        assertEquals("com.velvavio.browser.BrowserActivity", open.component?.className)
        // The url goes to BrowserActivity as an extra; only the two flags of the later calls are
        // checked.
        assertEquals("https://a.example/x", open.getStringExtra("url"))
        assertTrue(page(act, "browserInfo").startsWith("true,"))
        assertTrue(page(act, "browserHome").startsWith("true,"))
    }

    @Test
    fun iconChoiceSwitchesTheLauncherAlias() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Choosing "calc" enables the Calc alias and disables Default.
        assertEquals("true,true", page(act, "iconSet", "{\"id\":\"calc\"}"))
        val pm = app.packageManager
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            pm.getComponentEnabledSetting(ComponentName(app, "com.velvavio.app.icon.Calc")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            pm.getComponentEnabledSetting(ComponentName(app, "com.velvavio.app.icon.Default")))
        assertTrue(Brand.disguised(app))
        assertNotNull(IconDisguise.notifLargeIcon(app))
        assertEquals("", IconDisguise.brandPrefix(app))
        // A notification drops the brand from its title and takes the alias's icon.
        page(act, "notify", "{\"title\":\"野草VPN浏览器 新版\",\"text\":\"t\"}")
        // single() fails unless exactly one notification has been posted so far.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The title keeps only the text after the brand prefix.
        assertEquals("新版", n.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(n.getLargeIcon())
        // Each notification's tap opens its own target.
        page(act, "notify", "{\"id\":1,\"open\":\"vip\"}")
        page(act, "notify", "{\"id\":2,\"open\":\"msg\"}")
        // The first notification set no target, so its tap intent carries "". Distinct ids give
        // three separate notifications, each with its own tap target.
        assertEquals(setOf("", "vip", "msg"), shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { shadowOf(it.contentIntent).savedIntent.getStringExtra("open") }.toSet())
        val list = JSONArray(page(act, "iconGet").removePrefix("true,"))
        // Exactly one icon entry is on; single() fails if there are none or several.
        assertEquals("calc", (0 until list.length()).map { list.getJSONObject(it) }.single { it.getBoolean("on") }.getString("id"))
        // An unknown icon id is refused.
        assertTrue(page(act, "iconSet", "{\"id\":\"x\"}").startsWith("false,"))

        // Launched from the normal entry while the choice is stored: the stored alias is put back.
        pm.setComponentEnabledSetting(ComponentName(app, "com.velvavio.app.icon.Calc"), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0)
        // The Calc alias is reset to its default state first, so the disguise holds only because
        // syncBrand restores the stored choice.
        IconDisguise.syncBrand(app, "com.velvavio.app.icon.Default")
        assertTrue(Brand.disguised(app))
        IconDisguise.set(app, "default")
        assertTrue(!Brand.disguised(app))
        assertNull(IconDisguise.notifLargeIcon(app))
        // Going back to "default" leaves the Default alias in its default state, not explicitly
        // enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
            pm.getComponentEnabledSetting(ComponentName(app, "com.velvavio.app.icon.Default")))
    }
}
