/*
 * Decodes a GIF file into a Movie once, then animates it by redrawing each frame, picking the
 * frame from time elapsed since construction.
 */
package com.velvavio.browser.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Movie
import android.os.SystemClock
import android.view.View
import java.io.File

/** GIF 播放：android.graphics.Movie 逐帧绘制。 */
class GifMovieView(ctx: Context, file: File, private val fill: Boolean) : View(ctx) {
    private val movie: Movie?

    init {
        // 解码失败(Throwable 也接住)→ movie=null
        movie = try {
            file.inputStream().buffered().use { Movie.decodeStream(it) }
        } catch (_: Throwable) { null }
    }

    /**
     * Captured at construction, so playback starts from creation time, not from the first draw.
     */
    private val t0 = SystemClock.uptimeMillis()

    init {
        // 硬件加速路径不支持 Movie.draw → 显式退到软件层
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /** 解码成功才有可显示内容；调用方据此降级到静图 */
    val ok: Boolean get() = movie != null && movie.width() > 0 && movie.height() > 0

    override fun onDraw(c: Canvas) {
        val mv = movie ?: return
        // A zero duration falls back to 1000 so the modulo below never divides by zero.
        val dur = if (mv.duration() > 0) mv.duration() else 1000
        // E.g. 2500 ms elapsed with a 1000 ms GIF shows time 500.
        mv.setTime((((SystemClock.uptimeMillis() - t0)) % dur).toInt())
        val sx = width.toFloat() / mv.width()
        val sy = height.toFloat() / mv.height()
        // For a 300x100 view and a 100x100 GIF, sx=3 and sy=1; fill picks 3 (cover and crop),
        // otherwise 1 (fit inside).
        val s = if (fill) maxOf(sx, sy) else minOf(sx, sy)
        c.save()
        // Centers the scaled frame; the offset goes negative when fill overflows the view.
        c.translate((width - mv.width() * s) / 2f, (height - mv.height() * s) / 2f)
        c.scale(s, s)
        mv.draw(c, 0f, 0f)
        c.restore()
        // Requests the next frame, so the view keeps redrawing as long as it draws.
        postInvalidateOnAnimation()
    }
}
