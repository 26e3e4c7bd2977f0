/*
 * Produces a cover bitmap for a finished item on a background thread. It decodes the stored
 * encrypted thumbnail if one exists. Otherwise it pulls a frame from the item's first playable
 * file through MediaMetadataRetriever, saves it as a JPEG thumbnail and returns it.
 */
package com.velvavio.browser.video

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream

/** 封面：已有 thumb.enc 就解出来；没有时从保险库里的视频取一帧存成 thumb.enc。回调在主线程。 */
object VideoCover {
    fun ensureAsync(item: VideoItem, cb: (Bitmap?) -> Unit) {
        Thread {
            // Any exception becomes a null bitmap, so the callback always runs.
            val bmp = try { ensure(item) } catch (_: Exception) { null }
            Handler(Looper.getMainLooper()).post { cb(bmp) }
        }.start()
    }

    private fun ensure(item: VideoItem): Bitmap? {
        val store = VideoDl.store
        // Bytes that fail to decode fall through, and a new thumbnail is generated.
        store.getBytes(item.id, "thumb.enc")?.let { b -> BitmapFactory.decodeByteArray(b, 0, b.size)?.let { return it } }
        val src = WebmSeek.VaultSource(store.file(item.id, firstFile(item) ?: return null), store.key())
        val mmr = MediaMetadataRetriever()
        val frame = try {
            mmr.setDataSource(src)
            // Asks for the frame at one second (the time is in microseconds) and falls back to the
            // retriever's default frame.
            mmr.getFrameAtTime(1_000_000L) ?: mmr.frameAtTime
        } finally {
            // Runs even when setDataSource throws, so the retriever and the source are always
            // released.
            mmr.release(); src.close()
        } ?: return null
        val out = ByteArrayOutputStream()
        frame.compress(Bitmap.CompressFormat.JPEG, 80, out)
        store.putBytes(item.id, "thumb.enc", out.toByteArray())
        return frame
    }

    /** 播放用的第一个文件：整文件看 play.f，分段看第一条轨的 f。 */
    private fun firstFile(item: VideoItem): String? {
        val play = item.play
        play?.optJSONArray("f")?.let { if (it.length() > 0) return it.getString(0) }
        val t = item.tracks
        // An empty f on the first track counts as no file.
        return if (t.length() > 0) t.getJSONObject(0).optString("f").ifEmpty { null } else null
    }
}
