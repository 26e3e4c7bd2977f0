/*
 * Drives BrowserActivity under Robolectric through its address bar, menus, tab list, back key and
 * WebView client callbacks. It then checks what the shadow WebView was last told to load,
 * intercept or evaluate. Each test builds a fresh activity with start or open, which adds
 * "entry"="launcher" and waits for the io queue and main looper to drain before returning. Page
 * loads are simulated by calling tabs.load and replaying the callbacks a real WebView would fire,
 * so anything the activity records on those callbacks (history, titles) exists only after visit or
 * a similar sequence. Request handling is probed by calling shouldInterceptRequest directly with
 * GET requests built by req.
 */
package com.velvavio.browser

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.velvavio.browser.ads.AdLandingActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    /**
     * Runs the full create/start/resume lifecycle with setup(), then settles so io work and
     * main-thread posts from startup have finished. Extras are put after "entry", so an extra with
     * that key replaces "launcher".
     */
    private fun <T : BrowserActivity> start(cls: Class<T>, vararg extras: Pair<String, String>): ActivityController<T> {
        val i = Intent().putExtra("entry", "launcher")
        extras.forEach { i.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(cls, i).setup().also { settle(it.get()) }
    }

    /**
     * Returns the activity rather than the controller; tests that need newIntent or pause/resume
     * call start directly.
     */
    private fun open(vararg extras: Pair<String, String>) = start(BrowserActivity::class.java, *extras).get()

    /**
     * Both helpers assume a current tab exists; the !! throws if tabs.current is null.
     */
    private fun web(a: BrowserActivity) = a.tabs.current!!.web
    /**
     * lastLoadedUrl holds the URL of the last loadUrl on the tab's WebView, or null if nothing was
     * loaded, which the direct-window test relies on.
     */
    private fun loaded(a: BrowserActivity) = shadowOf(web(a)).lastLoadedUrl

    /** What the WebView reports when a page has loaded. */
    private fun visit(a: BrowserActivity, url: String, title: String) {
        // The order is load, started, title, finished, as in a normal navigation; the history test
        // replays its own order when the title must arrive after the page finished.
        a.tabs.load(a.tabs.current!!, url)
        val w = web(a)
        shadowOf(w).webViewClient.onPageStarted(w, url, null)
        shadowOf(w).webChromeClient.onReceivedTitle(w, title)
        shadowOf(w).webViewClient.onPageFinished(w, url)
    }

    /**
     * A null result means the request goes to the network untouched; a non-null response is what
     * the activity serves or blocks itself.
     */
    private fun intercept(a: BrowserActivity, url: String) = shadowOf(web(a)).webViewClient.shouldInterceptRequest(web(a), req(url))

    /**
     * A fresh activity starts on NEWTAB_URL, and a URL typed into the bar loads into that same
     * tab, so the tab count stays at 1.
     */
    @Test fun addressBarLoadsIntoCurrentTab() {
        val a = open()
        assertEquals(BrowserConst.NEWTAB_URL, loaded(a))
        a.urlBar.setText("https://example.org/a")
        // Fires the bar's editor-action handling with IME_ACTION_GO, as pressing Go on the
        // keyboard would.
        a.urlBar.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://example.org/a", loaded(a))
        assertEquals(1, a.tabs.tabs.size)
    }

    /**
     * The launch intent's url fills the first tab, and a later intent delivered through newIntent
     * opens a second tab instead of replacing the first.
     */
    @Test fun laterIntentOpensItsUrlInNewTab() {
        val c = start(BrowserActivity::class.java, "url" to "https://example.org/first")
        assertEquals("https://example.org/first", loaded(c.get()))
        c.newIntent(Intent().putExtra("url", "https://example.org/second"))
        assertEquals(2, c.get().tabs.tabs.size)
        assertEquals("https://example.org/second", loaded(c.get()))
    }

    @Test fun newTabPageAssetsActAndFav() {
        val a = open()
        visit(a, "https://example.org/seen", "Seen")
        // The /act/ endpoints answer only while the current tab shows the new-tab page, so the tab
        // is moved back there before they are requested.
        a.tabs.load(a.tabs.current!!, BrowserConst.NEWTAB_URL)
        val page = intercept(a, BrowserConst.NEWTAB_URL)!!
        assertTrue(page.data.reader().readText().contains("/act/home"))
        val home = JSONObject(intercept(a, "https://appassets.androidplatform.net/act/home")!!.data.reader().readText())
        // The first "recent" entry is the page visited just before.
        assertEquals("https://example.org/seen", home.getJSONArray("recent").getJSONObject(0).getString("url"))
        // need_age starts true; the /act/age?ok=1 request below clears it, so the next /act/home
        // reports false.
        assertTrue(home.getBoolean("need_age"))
        intercept(a, "https://appassets.androidplatform.net/act/age?ok=1")
        assertFalse(JSONObject(intercept(a, "https://appassets.androidplatform.net/act/home")!!.data.reader().readText()).getBoolean("need_age"))
        // Any other page gets 403 from /act/ and /fav.
        a.tabs.load(a.tabs.current!!, "https://example.org/x")
        assertEquals(403, intercept(a, "https://appassets.androidplatform.net/act/home")!!.statusCode)
        assertEquals(403, intercept(a, "https://appassets.androidplatform.net/fav?h=example.org")!!.statusCode)
        // the adult tiles' built-in icons (img "<name>.png") are served beside the page
        AdultTiles.ICONS.filter { it.isNotEmpty() }.forEach {
            // Only non-empty names in AdultTiles.ICONS are requested, and each must be served with
            // the image/png type.
            assertEquals("image/png", intercept(a, "https://appassets.androidplatform.net/browser/$it.png")!!.mimeType)
        }
    }

    @Test fun historyTakesLateTitlesAndKeepsNinetyDays() {
        // 100L * 86_400_000 is 100 days in milliseconds (86,400,000 ms per day), older than the 90
        // days the test expects to be kept.
        BrowserDb(RuntimeEnvironment.getApplication()).writableDatabase.execSQL("INSERT INTO history(url,title,ts) VALUES(?,?,?)",
            arrayOf<Any>("https://old.example/", "Old", System.currentTimeMillis() - 100L * 86_400_000))
        val a = open()
        // The old row is already gone when open() returns, so pruning runs during startup.
        assertTrue(a.db.history().none { it.url == "https://old.example/" })
        visit(a, "https://example.org/zebra", "Why zebras have stripes")
        val u = "https://quiet-notes.example.org/"
        a.tabs.load(a.tabs.current!!, u)
        val w = web(a)
        // Unlike visit, no title arrives before onPageFinished; the title comes only after
        // progress reaches 100. The history row must therefore take a title that arrives late.
        shadowOf(w).webViewClient.onPageStarted(w, u, null)
        shadowOf(w).webViewClient.onPageFinished(w, u)
        shadowOf(w).webChromeClient.onProgressChanged(w, 100)
        shadowOf(w).webChromeClient.onReceivedTitle(w, "Quiet notes")
        // Lets the io write of the late title land before the suggestion query reads it.
        settle(a)
        assertEquals("Quiet notes", a.db.suggest("quiet").single().title)
    }

    @Test fun newAndCloseTabsFromTheMenuAndTabList() {
        val a = open()
        a.showMenu(); click(a, "新标签页")
        // The menu's "新标签页" entry adds a second tab.
        assertEquals(2, a.tabs.tabs.size)
        a.showMenu(); click(a, "无痕")
        // "无痕" opens a new incognito tab and makes it current. Closing one from the tab list
        // leaves two, so this step added a third tab.
        assertTrue(a.tabs.current!!.incognito)
        a.showTabs(); click(a, "关闭标签页")
        assertEquals(2, a.tabs.tabs.size)
        val count = ArrayList<View>()
        // The tab counter is found by its content description "2", and its visible text must match
        // it.
        a.window.decorView.findViewsWithText(count, "2", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        assertTrue(count.any { it.contentDescription == "2" && (it as TextView).text == "2" })
        // Twelve more tabs on top of two would make 14, so the count stopping at MAX_TABS shows
        // the cap. The toast text names the limit as 10.
        repeat(12) { a.action("newtab") }
        assertEquals(TabManager.MAX_TABS, a.tabs.tabs.size)
        assertEquals("最多 10 个标签页", ShadowToast.getTextOfLatestToast())
    }

    @Test fun defaultIncognitoOpensEveryNewTabIncognito() {
        val c = start(BrowserActivity::class.java)
        val a = c.get()
        // Default incognito is switched on through the lock. Each way of making a tab is then
        // checked: the newtab action, the tab list's add button and a new intent with a url. The
        // first tab plus these three make four.
        a.lock.setDefaultIncog(true)
        a.action("newtab")
        assertTrue(a.tabs.current!!.incognito)
        a.showTabs(); click(a, "＋ 新标签页")
        assertTrue(a.tabs.current!!.incognito)
        c.newIntent(Intent().putExtra("url", "https://example.org/x"))
        assertTrue(a.tabs.current!!.incognito)
        assertEquals(4, a.tabs.tabs.size)
    }

    @Test fun bookmarkThenOpenItFromTheList() {
        val a = open()
        visit(a, "https://example.org/read", "Read me")
        // star bookmarks the current page's URL, checked through isBookmarked.
        a.action("star")
        assertTrue(a.db.isBookmarked("https://example.org/read"))
        a.tabs.load(a.tabs.current!!, BrowserConst.NEWTAB_URL)
        // The bookmark list row is found by the page title.
        a.action("bookmarks"); click(a, "Read me")
        assertEquals("https://example.org/read", loaded(a))
        a.tabs.load(a.tabs.current!!, BrowserConst.NEWTAB_URL)
        a.urlBar.requestFocus(); a.urlBar.setText("read")
        // Idling the main looper runs the suggestion work that typing posted, before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // Reaches the suggestion list as the fourth child of the bar's grandparent, so this
        // depends on the view order the activity builds.
        val sug = (a.urlBar.parent.parent as android.view.ViewGroup).getChildAt(3) as android.widget.ListView
        // The page is both bookmarked and in history, yet it yields a single suggestion.
        assertEquals(1, sug.adapter.count)
        sug.performItemClick(null, 0, 0)
        assertEquals("https://example.org/read", loaded(a))
        assertEquals("https://example.org/read", a.db.history().first().url)
    }

    @Test fun readerRendersWhatReadabilityExtracts() {
        val a = open()
        visit(a, "https://example.org/story", "Story")
        a.action("reader")
        val sw = shadowOf(web(a))
        // The reader action evaluates a script that contains the Readability function; the test
        // then answers its callback itself.
        assertTrue(sw.lastEvaluatedJavascript.contains("function Readability("))
        // The value evaluateJavascript hands back: the JSON text as a JS string literal.
        val art = JSONObject().put("t", "A story").put("c", "<p>Body text</p>").put("b", "").put("s", "").put("n", 300).put("d", "")
        sw.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(art.toString()))
        val d = sw.lastLoadDataWithBaseURL
        // The article is loaded with the page URL as its base, so relative links and images
        // resolve against the original page.
        assertEquals("https://example.org/story", d.baseUrl)
        assertTrue(d.data.contains("<h1>A story</h1>") && d.data.contains("<p>Body text</p>"))
        // A literal "null" result means nothing was extracted, and the activity shows a toast
        // instead of loading anything.
        sw.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals("本页没有可阅读的正文", ShadowToast.getTextOfLatestToast())
    }

    @Test fun blockerAndDataSaver() {
        val a = open()
        visit(a, "https://example.org/p", "P")
        // Requests to tracker hosts get a 403 response from the client, while an ordinary page
        // script below returns null and goes to the network.
        assertEquals(403, intercept(a, "https://www.google-analytics.com/collect")!!.statusCode)
        assertEquals(403, intercept(a, "https://stats.g.doubleclick.net/x.js")!!.statusCode)
        assertNull(intercept(a, "https://example.org/app.js"))
        // Data saver: off for an unknown tier until switched on from the menu, then the page script
        // gets its __ycS config ahead of datasaver.js.
        val t = a.tabs.current!!
        assertTrue(a.extraScripts(t).isEmpty())
        a.showMenu(); click(a, "省流量")
        val js = a.extraScripts(t).single()
        // The one extra script starts with the __ycS config object, with img enabled, and also
        // contains the saver code that calls setPlaybackQualityRange.
        assertTrue(js.startsWith("var __ycS={") && js.contains("\"img\":true") && js.contains("setPlaybackQualityRange"))
    }

    @Test fun blockedHostAsksBeforeLoading() {
        val a = open()
        a.blocklist = Blocklist(Blocklist.build(listOf("bad.example"), 1024, 3), 1024, 3, "t")
        val w = web(a)
        // typed into the address bar: nothing loads until the user says so
        a.go("https://www.bad.example/")
        assertEquals(BrowserConst.NEWTAB_URL, loaded(a))
        // Pressing the dialog's positive button lets the held load go ahead once the main looper
        // idles.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://www.bad.example/", loaded(a))
        // After that confirmation, a further main-frame URL on the same host is not overridden;
        // false lets the WebView load it.
        assertFalse(shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, req("https://www.bad.example/2", main = true)))
        // a link to another listed host asks too
        assertTrue(shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, req("https://m.bad.example/", main = true)))
    }

    @Test fun privacyLockHoldsUntilThePin() {
        val c = start(BrowserActivity::class.java)
        val a = c.get()
        // With a timeout of 0, the lock shows on the very next resume; pause().resume() simulates
        // leaving the app and coming back.
        a.lock.setPin("2468"); a.lock.setEnabled(true); a.lock.setTimeout(0)
        c.pause().resume()
        assertEquals(View.VISIBLE, a.lockView.visibility)
        // The PIN field is the first EditText among the lock view's direct children.
        val pin = (0 until a.lockView.childCount).map { a.lockView.getChildAt(it) }.first { it is android.widget.EditText } as android.widget.EditText
        pin.setText("1111"); click(a, "解锁")
        // A wrong PIN leaves the lock visible; only the PIN set above hides it.
        assertEquals(View.VISIBLE, a.lockView.visibility)
        pin.setText("2468"); click(a, "解锁")
        assertEquals(View.GONE, a.lockView.visibility)
    }

    @Test fun privacyLockSwitchedFromSettings() {
        val a = open()
        fun lockRow() = ArrayList<View>().also { a.window.decorView.findViewsWithText(it, "隐私锁", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
            .first { it.contentDescription == "隐私锁" } as android.view.ViewGroup
        // Infix and binds tighter than !=, so this tests whether the FLAG_SECURE bit is set on the
        // window.
        fun secure() = a.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_SECURE != 0
        // With the lock off, tapping the "隐私锁" row asks for a PIN in a dialog. Confirming it turns
        // the lock on, shows "开" in the row's second child and sets FLAG_SECURE. A second tap
        // clears both.
        a.showSettings(); lockRow().performClick()
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dlg).view as android.widget.EditText).setText("2468")
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("开", (lockRow().getChildAt(1) as TextView).text)
        assertTrue(secure())
        lockRow().performClick()
        assertEquals("关", (lockRow().getChildAt(1) as TextView).text)
        assertFalse(secure())
    }

    @Test fun backLeavesThePageThenTheApp() {
        val a = open()
        visit(a, "https://example.org/p", "P")
        shadowOf(web(a)).setCanGoBack(true)
        // While the WebView can go back, back steps through its history instead of closing
        // anything.
        a.onBackPressed()
        assertEquals(1, shadowOf(web(a)).goBackInvocations)
        shadowOf(web(a)).setCanGoBack(false)
        a.onBackPressed()   // not on the new-tab page: the tab closes and a new one opens
        assertEquals(BrowserConst.NEWTAB_URL, loaded(a))
        // On the new-tab page, the first back only shows BackExit.HINT, and the second one
        // finishes the activity.
        a.onBackPressed()
        assertEquals(BackExit.HINT, ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun downloadsFollowVerdictAndRoute() {
        val a = open()
        // directMode is forced off so the proxied download route applies. The calls are checked in
        // turn: an APK is refused, a zip over the free size limit is refused, and then a small zip
        // fails on the route.
        BrowserCore.directMode = false
        a.onDownload(a.tabs.current!!, "https://example.org/app.apk", "ua", "", "application/vnd.android.package-archive", 10)
        assertEquals("为了安全，不支持下载安装包", ShadowToast.getTextOfLatestToast())
        // 60L * 1024 * 1024 is 62,914,560 bytes, above the 50 MB (52,428,800 bytes) the toast
        // names for free users.
        a.onDownload(a.tabs.current!!, "https://example.org/a.zip", "ua", "", "application/zip", 60L * 1024 * 1024)
        assertEquals("免费用户单个文件限 50 MB", ShadowToast.getTextOfLatestToast())
        // Without the core's inbound the proxied route has nothing to download through.
        a.onDownload(a.tabs.current!!, "https://example.org/a.zip", "ua", "", "application/zip", 1000)
        assertEquals("当前线路暂不支持下载此文件", ShadowToast.getTextOfLatestToast())
    }

    @Test fun directWindowRefusesToLoadWhenDirectBlockingFails() {
        // Launched with a url, this window loads nothing and is already finishing after setup.
        val a = start(DirectBrowserActivity::class.java, "url" to "https://example.org/ad").get()
        assertNull(loaded(a))
        assertTrue(a.isFinishing)
        // holdLoad still holds that URL, and the next started activity is AdLandingActivity.
        assertTrue(a.holdLoad(a.tabs.current!!, "https://example.org/ad"))
        assertEquals(AdLandingActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
