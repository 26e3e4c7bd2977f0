package com.velvavio.browser.video

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.IOException

/** 从金库里边解密边播：ExoPlayer 自定义数据源。 */
object VaultPlayer {

    fun source(it: VideoItem): MediaSource {
        val root = VideoDl.store.root
        val key = VideoDl.store.key()
        // The store root and key are read once per source() call and are shared by every
        // VaultDataSource the factory creates.
        val factory = DataSource.Factory { VaultDataSource(root, key) }
        // A null play field means the download is not finished; this IOException reaches player(),
        // which releases its player before rethrowing.
        val play = it.play ?: throw IOException("还没下载完成")
        return if (play.optString("type") == "hls") {
            val m3u8 = play.getString("f")
            HlsMediaSource.Factory(factory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(
                    MediaItem.Builder()
                        .setUri("vault://${it.id}/$m3u8")
                        .setMimeType(MimeTypes.APPLICATION_M3U8)
                        .build()
                )
        } else {
            // Non-HLS items list one or more file names under f, and each name becomes its own
            // progressive source.
            val arr = play.getJSONArray("f")
            val parts = (0 until arr.length()).map { i ->
                ProgressiveMediaSource.Factory(factory)
                    .createMediaSource(MediaItem.fromUri("vault://${it.id}/${arr.getString(i)}"))
            }
            // MergingMediaSource plays the parts together as parallel tracks, not one after
            // another.
            if (parts.size == 1) parts[0] else MergingMediaSource(true, *parts.toTypedArray())
        }
    }

    fun player(ctx: Context, it: VideoItem): ExoPlayer {
        val p = ExoPlayer.Builder(ctx).build()
        // When the source cannot be built, as for an unfinished download, the player is released
        // before the error goes to the caller.
        try { p.setMediaSource(source(it)) } catch (e: Exception) { p.release(); throw e }
        p.prepare()
        return p
    }
}
