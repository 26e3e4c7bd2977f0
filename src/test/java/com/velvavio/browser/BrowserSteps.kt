package com.velvavio.browser

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/** Lets the io thread finish its queue, then runs what it posted to the main thread. */
internal fun settle(a: BrowserActivity) {
    val l = CountDownLatch(1); a.io.execute { l.countDown() }; l.await(20, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps the first clickable view whose content description contains [label]. */
internal fun click(a: BrowserActivity, label: String) {
    val out = ArrayList<View>()
    a.window.decorView.findViewsWithText(out, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    out.first { it.hasOnClickListeners() }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** A GET request for [url] as the WebView hands it to its client. */
internal fun req(url: String, main: Boolean = false) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
