package com.velvavio.browser

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import com.velvavio.browser.video.Served
import com.velvavio.browser.video.VideoDl
import com.velvavio.browser.video.VideoDlTest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The menu's video hero as BrowserActivity joins it: detection, chips, download into the library. */
@RunWith(RobolectricTestRunner::class)
class BrowserVideoTest {
    @Test fun heroFindsTheStreamOffersQualitiesAndDownloadsThePickedOne() = Served().use { s ->
        s.files["/m.m3u8"] = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlo.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhi.m3u8\n").toByteArray()
        for (v in listOf("lo", "hi")) {
            s.files["/$v.m3u8"] = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\n$v.ts\n#EXT-X-ENDLIST\n".toByteArray()
            s.files["/$v.ts"] = Served.bytes(3000, v.length + v[0].code)
        }
        val a = Robolectric.buildActivity(BrowserActivity::class.java, Intent()).setup().get()
        VideoDlTest.ready()
        val w = a.tabs.current!!.web
        val page = s.url("/watch")
        shadowOf(w).webViewClient.onPageStarted(w, page, null)
        shadowOf(w).webChromeClient.onReceivedTitle(w, "A clip")
        shadowOf(w).webViewClient.shouldInterceptRequest(w, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(s.url("/m.m3u8"))
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        })
        val had = VideoDl.store.all().map { it.id }
        click(a, "⋮")
        val l = CountDownLatch(1); a.io.execute { l.countDown() }; l.await(20, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        click(a, "画质 360p")
        click(a, "下载视频")
        val item = VideoDl.store.all().single { it.id !in had }
        assertEquals("A clip", item.title)
        assertEquals("done", VideoDlTest.await(item.id).state)
        assertArrayEquals(s.files["/lo.ts"], VideoDlTest.plain(item.id, "v.enc"))
    }

    private fun click(a: BrowserActivity, label: String) {
        val out = ArrayList<View>()
        a.window.decorView.findViewsWithText(out, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        out.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
