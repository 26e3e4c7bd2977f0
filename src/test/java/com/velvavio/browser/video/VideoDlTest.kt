/*
 * Drives the VideoDl download engine end to end against a Served loopback server. Tests cover
 * progressive MP4, encrypted HLS, DASH, live recording, page capture, pause and resume, the
 * foreground service, and the free daily limit. Each test creates an item in VideoDl.store,
 * enqueues it and polls until it settles, then decrypts the vault files to compare them with the
 * served bytes. ready must run before each test because VideoDl keeps process-wide state.
 */
package com.velvavio.browser.video

import android.util.Base64
import com.velvavio.browser.BrowserVideo
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The download jobs through VideoDl, against files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class VideoDlTest {
    companion object {
        /** VideoDl keeps its first init for the process; its start-up sweep runs once. */
        fun ready() {
            // Reading store fails before init, which is how this detects a first run in the
            // process.
            if (runCatching { VideoDl.store }.isFailure) {
                // The pause gives the start-up sweep time to finish before a test adds items.
                VideoDl.init(RuntimeEnvironment.getApplication()); Thread.sleep(300)
            }
            VideoDl.clientOverride = Served.client
            // Every test starts from default config as a free user with an empty tier, even when
            // an earlier test changed them.
            VideoDl.cfg = VideoCfg(); VideoDl.free = true; VideoDl.tier = ""
        }

        /**
         * Polls every 20 ms for up to 20 s until the predicate holds (by default, until the item
         * is no longer active), then fails showing the item's meta.
         */
        fun await(id: String, until: (VideoItem) -> Boolean = { !it.active }): VideoItem {
            val end = System.currentTimeMillis() + 20000
            while (System.currentTimeMillis() < end) {
                val it = VideoDl.store.get(id)!!
                if (until(it)) return it
                Thread.sleep(20)
            }
            throw AssertionError("timeout: " + VideoDl.store.get(id)?.m)
        }

        fun job(kind: String, src: String) = JSONObject().put("kind", kind).put("src", src)
            .put("page", "http://127.0.0.1/watch").put("title", "clip")

        /**
         * Decrypts a whole vault file back to plain bytes, so assertions can compare it with what
         * was served.
         */
        fun plain(id: String, f: String) = VaultReader(VideoDl.store.file(id, f), VideoDl.store.key()).use { it.readAll() }
    }

    @Before fun setUp() = ready()

    @Test fun progressiveFileIntoVaultReadsBackEqual() = Served().use { s ->
        val body = Served.bytes(300_000); s.files["/v.mp4"] = body
        val it = VideoDl.store.create(job("mp4", s.url("/v.mp4")))
        VideoDl.enqueue(it)
        val done = await(it.id)
        assertEquals("done", done.state)
        // The total must be the full 300,000 bytes of the served body.
        assertEquals(300_000L, done.total)
        assertArrayEquals(body, plain(it.id, "v.enc"))
    }

    @Test fun hlsDownloadDecryptsSegmentsAndWritesLocalPlaylist() = Served().use { s ->
        val seg0 = Served.bytes(5000, 3); val seg1 = Served.bytes(7000, 5); val key = Served.bytes(16, 9)
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // No IV attribute: the IV is the media sequence number (here 1).
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(Hls.seqIv(1)))
        // With maxH 720, the 1280x720 variant is picked over the 640x360 one.
        s.files["/m.m3u8"] = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlo.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhi.m3u8\n").toByteArray()
        // The key tag comes after s0, so only s1 is encrypted and s0 is served as plain bytes.
        s.files["/hi.m3u8"] = ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\ns0.ts\n" +
            "#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\"\n#EXTINF:4,\ns1.ts\n#EXT-X-ENDLIST\n").toByteArray()
        s.files["/s0.ts"] = seg0; s.files["/s1.ts"] = c.doFinal(seg1); s.files["/k.bin"] = key
        val it = VideoDl.store.create(job("hls", s.url("/m.m3u8")).put("maxH", 720))
        VideoDl.enqueue(it)
        val done = await(it.id)
        assertEquals("done", done.state)
        assertEquals("720p", done.m.getString("res"))
        // Both segments are stored decrypted and back to back in one file.
        assertArrayEquals(seg0 + seg1, plain(it.id, "v.enc"))
        val pl = String(VideoDl.store.getBytes(it.id, "v.m3u8")!!)
        // The second segment sits at offset 5,000 with a length of 7,000 inside v.enc.
        assertTrue(pl, pl.contains("#EXT-X-BYTERANGE:7000@5000\nvault://${it.id}/v.enc"))
        assertEquals("v.m3u8", done.play!!.getString("f"))
    }

    /**
     * Each 16 KiB chunk is followed by a 15 ms sleep, so 1.5 MB takes about 92 chunks, roughly 1.4
     * s, leaving time to pause mid-transfer.
     */
    @Test fun pauseAndResumeContinueFromTheByteWhereItStopped() = Served(slowMs = 15).use { s ->
        val body = Served.bytes(1_500_000); s.files["/big.mp4"] = body
        val it = VideoDl.store.create(job("mp4", s.url("/big.mp4")))
        VideoDl.enqueue(it)
        await(it.id) { x -> x.done > 0 }
        VideoDl.pause(it.id)
        assertEquals("paused", await(it.id).state)
        // The plain length already in the vault file is where the resumed download must start.
        val at = VaultWriter.plainLength(VideoDl.store.file(it.id, "v.enc"))
        assertTrue(at in 1 until body.size)
        VideoDl.resume(it.id)
        assertEquals("done", await(it.id).state)
        // The server saw exactly one Range request, which started at that byte.
        assertEquals(listOf("bytes=$at-"), s.ranges.toList())
        assertArrayEquals(body, plain(it.id, "v.enc"))
    }

    @Test fun pageCaptureFinalizesFromDiskAlone() {
        val it = VideoDl.store.create(job("live", "").put("mode", "cap"))
        val webm = Served.bytes(4000, 7)
        // The session token gates which bridge chunks are accepted.
        val sess = PageRec.open(it.id, PageRec.newToken())
        PageRec.Bridge.chunk(sess.tok, Base64.encodeToString(webm.copyOf(1500), Base64.NO_WRAP))
        PageRec.Bridge.chunk("other", Base64.encodeToString(webm, Base64.NO_WRAP))   // 令牌不符：忽略
        PageRec.Bridge.chunk(sess.tok, Base64.encodeToString(webm.copyOfRange(1500, 4000), Base64.NO_WRAP))
        PageRec.close(it.id)
        // As after a restart: only what is on disk (meta.enc, cap.webm).
        val back = VideoItem(it.id, JSONObject(String(VideoDl.store.getBytes(it.id, "meta.enc")!!)))
        assertTrue(PageRec.finalize(back))
        // The two accepted chunks make 1,500 + 2,500 = 4,000 bytes.
        assertEquals(4000L, back.total)
        assertEquals(PageRec.FILE, back.play!!.getJSONArray("f").getString(0))
        // WebmSeek.fix cannot remux these bytes: the original stays, playable.
        assertArrayEquals(webm, plain(it.id, PageRec.FILE))
        // Cleanup, since VideoDl's store is shared by all tests in the process.
        VideoDl.store.delete(it.id)
    }

    /**
     * Each set has one representation, with 4-second segments numbered from 1 and a named init
     * file.
     */
    @Test fun dashManifestDownloadsBothTracksAndJoinsThemForPlayback() = Served().use { s ->
        fun set(k: String, mime: String, attrs: String) = "<AdaptationSet mimeType=\"$mime\"><Representation id=\"$k\" $attrs>" +
            "<SegmentTemplate timescale=\"1\" duration=\"4\" startNumber=\"1\" initialization=\"${k}i.mp4\" media=\"$k\$Number\$.m4s\"/>" +
            "</Representation></AdaptationSet>"
        // 8 s divided into 4-second segments gives segments 1 and 2 for each track.
        s.files["/d.mpd"] = ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT8S\"><Period>" +
            set("v", "video/mp4", "bandwidth=\"500000\" codecs=\"avc1.4d401e\" width=\"640\" height=\"360\"") +
            set("a", "audio/mp4", "bandwidth=\"64000\" codecs=\"mp4a.40.2\"") + "</Period></MPD>").toByteArray()
        var seed = 0
        // Six 700-byte files, each with its own seed, so any mix-up between tracks fails the
        // comparison.
        for (k in listOf("v", "a")) for (n in listOf("i.mp4", "1.m4s", "2.m4s")) s.files["/$k$n"] = Served.bytes(700, ++seed)
        val it = VideoDl.store.create(job("dash", s.url("/d.mpd")))
        VideoDl.enqueue(it)
        val done = await(it.id)
        assertEquals("done", done.state)
        for (k in listOf("v", "a"))
            // Each track's file is its init segment followed by segments 1 and 2 in order.
            assertArrayEquals(s.files["/${k}i.mp4"]!! + s.files["/${k}1.m4s"]!! + s.files["/${k}2.m4s"]!!, plain(it.id, "$k.enc"))
        assertEquals("master.m3u8", done.play!!.getString("f"))
        // The master playlist points at the audio playlist inside the vault.
        assertTrue(String(VideoDl.store.getBytes(it.id, "master.m3u8")!!).contains("URI=\"vault://${it.id}/a.m3u8\""))
    }

    @Test fun liveRecordingStopsOnRequestAndKeepsWhatItRecorded() = Served().use { s ->
        s.files["/live.m3u8"] = ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:7\n" +
            (0..3).joinToString("") { n -> "#EXTINF:1,\nl$n.ts\n" }).toByteArray()
        // Four 900-byte segments, l0 to l3, with the playlist's media sequence starting at 7.
        for (n in 0..3) s.files["/l$n.ts"] = Served.bytes(900, n)
        val it = VideoDl.store.create(job("live", s.url("/live.m3u8")))
        VideoDl.enqueue(it)
        await(it.id) { x -> x.done > 0 }
        VideoDl.stopLive(it.id)
        val done = await(it.id)
        assertEquals("done", done.state)
        assertEquals("user", done.m.getString("live_end"))
        // 从直播边缘（最后 3 段）开始，停在请求停止时
        val got = plain(it.id, "v.enc"); val k = got.size / 900
        assertTrue(k in 1..3)
        // Recording starts at l1, the first of the last three segments, and continues in order.
        assertArrayEquals((1..k).map { n -> s.files["/l$n.ts"]!! }.reduce { x, y -> x + y }, got)
        // The stopped recording's playlist is closed with an end tag.
        assertTrue(String(VideoDl.store.getBytes(it.id, "v.m3u8")!!).contains("#EXT-X-ENDLIST"))
    }

    @Test fun serviceStaysInTheForegroundWhileTasksRun() {
        // An empty src keeps the item queued, so the service has an active task.
        val it = VideoDl.store.create(job("mp4", ""))   // queued: active
        val svc = Robolectric.buildService(VideoDlService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(svc).lastForegroundNotification != null && !shadowOf(svc).isStoppedBySelf)
        // Marking the item done and notifying every listener makes the service stop itself.
        it.state = "done"; VideoDl.store.save(it)
        VideoDl.listeners.forEach { l -> l() }
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }

    @Test fun freeDailyLimitRefusesTheThird() = Served().use { s ->
        s.files["/a.mp4"] = Served.bytes(1000)
        // Starts already counted today are read first, so the limit is set relative to them.
        val base = VideoDl.todayCount(); val had = VideoDl.store.all().map { it.id }
        VideoDl.cfg = VideoCfg(freeDaily = base + 2, freeMaxSaved = 0)
        repeat(2) { assertEquals(VideoGate.Verdict.Ok, BrowserVideo.start(job("mp4", s.url("/a.mp4")), "127.0.0.1")) }
        val third = BrowserVideo.start(job("mp4", s.url("/a.mp4")), "127.0.0.1")
        // The third start is refused with an upsell, and the refusal does not add to today's
        // count.
        assertTrue(third is VideoGate.Verdict.Deny && third.upsell)
        assertEquals(base + 2, VideoDl.todayCount())
        VideoDl.free = false   // 会员不受免费次数限制
        assertEquals(VideoGate.Verdict.Ok, BrowserVideo.start(job("mp4", s.url("/a.mp4")), "127.0.0.1"))
        // Waits for every item this test created to finish, so none is still running when the next
        // test starts.
        VideoDl.store.all().filter { x -> x.id !in had }.forEach { x -> assertEquals("done", await(x.id).state) }
    }
}
