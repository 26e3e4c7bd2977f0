/*
 * Tests the encrypted vault layer. Files are written by VaultWriter and read back through
 * VaultDataSource at arbitrary offsets. VaultCrypto's offset cipher is compared against one
 * AES-CTR stream. The tests also check that the master key is reloaded from storage when the
 * in-memory copy is cleared, and that VideoStore discards item folders it cannot decrypt.
 */
package com.velvavio.browser.video

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun playbackSourceReadsTheRightBytesAtAnOffset() {
        val root = File(ctx.cacheDir, "v"); val key = VaultKeys.master(ctx)
        val body = Served.bytes(20_000)
        File(root, "abc").mkdirs()
        // Written by two writers, as a resumed download is.
        VaultWriter(File(root, "abc/x.enc"), key).use { it.write(body, 0, 1001) }
        // The second writer continues the same file, and the reader must still see one continuous
        // stream.
        VaultWriter(File(root, "abc/x.enc"), key).use { it.write(body, 1001, body.size - 1001) }
        val ds = VaultDataSource(root, key)
        // A 300-byte window starting at 12,345 crosses no writer boundary, but it does sit at an
        // offset that is not block aligned.
        assertEquals(300L, ds.open(DataSpec.Builder().setUri(Uri.parse("vault://abc/x.enc")).setPosition(12_345).setLength(300).build()))
        val got = ByteArray(300); var o = 0
        // read may return fewer bytes than asked for, so this loop keeps reading until all 300
        // arrive.
        while (o < 300) o += ds.read(got, o, 300 - o)
        // Once the requested length has been read, the next read reports end of input.
        assertEquals(C.RESULT_END_OF_INPUT, ds.read(got, 0, 10))
        ds.close()
        assertArrayEquals(body.copyOfRange(12_345, 12_645), got)
    }

    @Test fun openingAnUnfinishedItemLeavesNoPlayerRunning() {
        // Playback threads are found by their thread name, to compare against the threads that
        // existed before the call.
        fun players() = Thread.getAllStackTraces().keys.filter { it.name == "ExoPlayer:Playback" }.toSet()
        // VaultPlayer depends on VideoDl having been initialised.
        VideoDlTest.ready()
        val before = players()
        val item = VideoItem("x", JSONObject())   // 还没下载完：没有 play
        // Any playback thread that the failed open started must end within five seconds.
        assertThrows(IOException::class.java) { VaultPlayer.player(ctx, item) }
        (players() - before).forEach { it.join(5000); assertFalse(it.isAlive) }
    }

    @Test fun cipherAtAnyOffsetMatchesOneStreamEvenWhenTheCounterWraps() {
        // An all-0xFF IV overflows the counter after the first block, so offsets 16 and 37
        // exercise the wrap as well as unaligned starts.
        val key = Served.bytes(32); val iv = ByteArray(16) { -1 }
        val plain = Served.bytes(100, 4)
        val whole = Cipher.getInstance("AES/CTR/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(plain)
        for (pos in listOf(0, 5, 16, 37)) {
            // The cipher started at pos must produce the same bytes as the whole-stream ciphertext
            // from pos onward.
            val part = VaultCrypto.cipherAt(key, iv, pos.toLong()).doFinal(plain.copyOfRange(pos, 100))
            assertArrayEquals("pos $pos", whole.copyOfRange(pos, 100), part)
        }
    }

    @Test fun oneKeyAcrossProcessesAndTheStoreDropsWhatItCannotRead() {
        // A new process (or run) has no cached key: it reads the same file.
        val fresh = { VaultKeys::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(VaultKeys, null) }
        // The key is copied so the comparison below cannot be affected by the array that master
        // returns.
        fresh(); val k1 = VaultKeys.master(ctx).copyOf()
        fresh(); assertArrayEquals(k1, VaultKeys.master(ctx))
        val store = VideoStore(ctx)
        val good = store.create(JSONObject().put("title", "ok"))
        // A folder whose meta.enc holds random bytes cannot be read.
        File(store.root, "junk").mkdirs(); File(store.root, "junk/meta.enc").writeBytes(Served.bytes(64))
        assertEquals(listOf(good.id), VideoStore(ctx).all().map { it.id })
        // Listing the store drops the unreadable item and deletes its folder.
        assertFalse(File(store.root, "junk").exists())
    }
}
