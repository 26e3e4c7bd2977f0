/*
 * Tests the menu's video panel inside a live BrowserActivity against a local HTTP server from
 * Served. A stream the page requests, or a player answer for a watch page, becomes quality chips,
 * and picking 360p creates a download job in VideoDl.store. download360 opens the menu, waits for
 * the qualities, taps 360p and download, then returns the one job that was not in the store
 * before. Downloaded bytes are compared with the served files through VideoDlTest.plain.
 */
package com.velvavio.browser

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvavio.browser.video.Served
import com.velvavio.browser.video.VideoDl
import com.velvavio.browser.video.VideoDlTest
import com.velvavio.browser.video.VideoItem
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The menu's video hero as BrowserActivity joins it: detection, chips, download into the library. */
@RunWith(RobolectricTestRunner::class)
class BrowserVideoTest {
    /**
     * The master playlist lists 640x360 at 800000 bandwidth and 1280x720 at 2000000, so picking
     * 360p must fetch lo.ts and not hi.ts.
     */
    @Test fun heroFindsTheStreamOffersQualitiesAndDownloadsThePickedOne() = Served().use { s ->
        s.files["/m.m3u8"] = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlo.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhi.m3u8\n").toByteArray()
        for (v in listOf("lo", "hi")) {
            s.files["/$v.m3u8"] = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\n$v.ts\n#EXT-X-ENDLIST\n".toByteArray()
            // Segment bytes differ per variant: the seed is v.length + v[0].code, which gives 110
            // for lo and 106 for hi.
            s.files["/$v.ts"] = Served.bytes(3000, v.length + v[0].code)
        }
        val a = Robolectric.buildActivity(BrowserActivity::class.java, Intent()).setup().get()
        VideoDlTest.ready()
        val w = a.tabs.current!!.web
        val page = s.url("/watch")
        shadowOf(w).webViewClient.onPageStarted(w, page, null)
        shadowOf(w).webChromeClient.onReceivedTitle(w, "A clip")
        // The tab learns of the stream when the playlist request passes through
        // shouldInterceptRequest; the title arrives just before it.
        shadowOf(w).webViewClient.shouldInterceptRequest(w, req(s.url("/m.m3u8")))
        val item = download360(a)
        assertEquals("A clip", item.title)
        assertEquals("done", VideoDlTest.await(item.id).state)
        assertArrayEquals(s.files["/lo.ts"], VideoDlTest.plain(item.id, "v.enc"))
    }

    @Test fun youtubePlayerAnswerGivesChipsAndAChunkedTwoTrackDownload() = Served().use { s ->
        s.files["/yv"] = Served.bytes(5000, 2); s.files["/ya"] = Served.bytes(2000, 4)
        fun fmt(itag: Int, path: String, mime: String, h: Int, len: Int) = JSONObject().put("itag", itag)
            .put("url", "https://media.example$path?id=1").put("mimeType", mime).put("height", h).put("contentLength", "$len")
        // The player answer offers a 360p video format (itag 134) and an audio format (itag 140).
        // Both are fetched, and the item's play type is merge.
        s.files["/youtubei/v1/player"] = JSONObject().put("playabilityStatus", JSONObject().put("status", "OK"))
            .put("videoDetails", JSONObject().put("title", "YT clip").put("lengthSeconds", "12"))
            .put("streamingData", JSONObject().put("adaptiveFormats", JSONArray()
                .put(fmt(134, "/yv", "video/mp4; codecs=\"avc1.4d401e\"", 360, 5000))
                .put(fmt(140, "/ya", "audio/mp4; codecs=\"mp4a.40.2\"", 0, 2000)))).toString().toByteArray()
        val a = Robolectric.buildActivity(BrowserActivity::class.java, Intent()).setup().get()
        VideoDlTest.ready()
        // 所有主机都指向本机的测试服务
        val port = s.url("/").toHttpUrl().port
        VideoDl.clientOverride = OkHttpClient.Builder().addInterceptor { c ->
            c.proceed(c.request().newBuilder().url(c.request().url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build())
        }.build()
        val w = a.tabs.current!!.web
        // Only onPageStarted for the watch URL is replayed; the player answer served above
        // supplies the title and formats.
        shadowOf(w).webViewClient.onPageStarted(w, "https://www.youtube.com/watch?v=abcdefghijk", null)
        val item = download360(a)
        assertEquals("YT clip", item.title)
        assertEquals("done", VideoDlTest.await(item.id).state)
        assertArrayEquals(s.files["/yv"], VideoDlTest.plain(item.id, "v.enc"))
        assertArrayEquals(s.files["/ya"], VideoDlTest.plain(item.id, "a.enc"))
        assertEquals("merge", item.play!!.getString("type"))
    }

    @Test fun libraryFromTheMenuListsTheItem() {
        val a = Robolectric.buildActivity(BrowserActivity::class.java, Intent()).setup().get()
        VideoDlTest.ready()
        val it = VideoDl.store.create(VideoDlTest.job("mp4", "").put("title", "Library clip"))
        // A paused job at 1,000,000 of 4,000,000 bytes shows as "已暂停 25%".
        it.state = "paused"; it.done = 1_000_000; it.total = 4_000_000; VideoDl.store.save(it)
        click(a, "⋮")
        click(a, "下载与视频")
        val texts = ArrayList<String>()
        fun walk(v: View) { if (v is TextView) texts += v.text.toString(); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(a.video.library.layer)
        assertTrue(texts.toString(), texts.containsAll(listOf("Library clip", "已暂停 25%", "继续")))
        // Back closes the library layer.
        a.onBackPressed()
        assertFalse(a.video.library.isOpen)
        // Removes the job this test created from the store.
        VideoDl.store.delete(it.id)
    }

    /** 菜单 → 等画质读完 → 选 360p → 下载；返回新建的任务 */
    private fun download360(a: BrowserActivity): VideoItem {
        // Records the IDs present before the tap, so the new job is the single one not among them.
        val had = VideoDl.store.all().map { it.id }
        click(a, "⋮")
        // Lets the qualities be read before the 360p chip is tapped.
        settle(a)
        click(a, "画质 360p")
        click(a, "下载视频")
        return VideoDl.store.all().single { it.id !in had }
    }
}
