/*
 * Rewrites an encrypted WebM in place so that it becomes seekable. VaultSource lets MediaExtractor
 * read the encrypted file at random positions. fix selects every audio and video track and copies
 * each sample into a MediaMuxer that writes an unencrypted temp file. It then encrypts that file
 * into seek.enc and renames it over the original. On any failure fix returns false, and its
 * finally block always removes both temp files.
 */
package com.velvavio.browser.video

import android.media.MediaCodec
import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Makes an encrypted WebM seekable: extracts its samples with MediaExtractor,
 * re-muxes them into a fresh WebM with MediaMuxer, then re-encrypts the result
 * over the original file.
 */
object WebmSeek {
    const val TAG = "YcWebmSeek"

    /** MediaDataSource over the encrypted vault file. */
    class VaultSource(f: File, key: ByteArray) : MediaDataSource() {
        private val r = VaultReader(f, key)
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            // Reading at or past the decrypted length returns -1, which MediaDataSource treats as
            // end of data.
            if (position >= r.length) return -1
            // seek and read share the reader's position, so the lock keeps each seek-and-read pair
            // together.
            synchronized(r) {
                r.seek(position); var n = 0
                // Loops until size bytes are read or a read returns zero or less, so a short count
                // can be returned.
                while (n < size) { val k = r.read(buffer, offset + n, size - n); if (k <= 0) break; n += k }
                return if (n <= 0) -1 else n
            }
        }
        override fun getSize(): Long = r.length
        override fun close() { r.close() }
    }

    @Throws(IOException::class)
    fun fix(file: File, key: ByteArray): Boolean {
        // These fixed names sit in the video's own directory, so two calls on the same directory
        // would share them.
        val tmp = File(file.parentFile, "seek.tmp")
        val enc = File(file.parentFile, "seek.enc")
        val src = VaultSource(file, key)
        val ex = MediaExtractor()
        var mux: MediaMuxer? = null
        try {
            ex.setDataSource(src)
            mux = MediaMuxer(tmp.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM)
            val map = HashMap<Int, Int>()
            // Starts at 256 KiB and is raised to the largest KEY_MAX_INPUT_SIZE; the buffer below
            // is at least 4 MiB, so a track declaring 6 MiB gets a 6 MiB buffer.
            var maxIn = 256 * 1024
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    if (f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                        maxIn = maxOf(maxIn, f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                    // Maps each extractor track index to its muxer track index; addTrack must run
                    // before start.
                    map[i] = mux.addTrack(f); ex.selectTrack(i)
                }
            }
            if (map.isEmpty()) return false
            mux.start()
            val buf = java.nio.ByteBuffer.allocate(maxOf(maxIn, 4 * 1024 * 1024))
            val info = MediaCodec.BufferInfo()
            val perTrack = HashMap<Int, Int>(); var samples = 0
            var lastTs = HashMap<Int, Long>()
            while (true) {
                val t = ex.sampleTrackIndex
                if (t < 0) break
                buf.clear()
                val sz = ex.readSampleData(buf, 0)
                if (sz < 0) break
                // Keep each track's timestamps strictly increasing.
                var ts = ex.sampleTime
                val prev = lastTs[t] ?: -1L
                // For example, times 1000, 1000 and 990 on one track become 1000, 1001 and 1002.
                if (ts <= prev) ts = prev + 1
                lastTs[t] = ts
                info.set(0, sz, ts, if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                val dst = map[t]
                if (dst != null) {
                    mux.writeSampleData(dst, buf, info)
                    samples++; perTrack[t] = (perTrack[t] ?: 0) + 1
                }
                ex.advance()
            }
            // Setting mux to null stops finally from releasing it a second time.
            mux.stop(); mux.release(); mux = null
            // Output with no samples or under 1000 bytes counts as a failure, and the original is
            // kept.
            if (samples == 0 || tmp.length() < 1000) { return false }
            enc.delete()
            VaultWriter(enc, key).use { w ->
                FileInputStream(tmp).use { f ->
                    val b = ByteArray(64 * 1024); var n: Int
                    while (f.read(b).also { n = it } >= 0) w.write(b, 0, n)
                }
            }
            // If the rename fails, the original encrypted file stays as it was.
            if (!enc.renameTo(file)) return false
            Log.i(TAG, "seekable ok samples=$samples per-track=$perTrack lastPts=$lastTs")
            return true
        } catch (e: Exception) { Log.w(TAG, "fix", e); return false }
        finally {
            try { mux?.release() } catch (_: Exception) {}
            try { ex.release() } catch (_: Exception) {}
            try { src.close() } catch (_: Exception) {}
            tmp.delete(); enc.delete()
        }
    }
}
