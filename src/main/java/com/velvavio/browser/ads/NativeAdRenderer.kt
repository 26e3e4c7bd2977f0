/*
 * Builds the view for one ad from its downloaded file and reports through onReady whether the ad
 * can be shown. Video ads get a muted, non-looping VideoView. GIFs are decoded with ImageDecoder
 * on API 28+ and GifMovieView on older versions. Other files are decoded as RGB_565 bitmaps, and a
 * house ad with no usable image falls back to a gradient card showing its title. The returned
 * Media holds the view, and for video the player once prepared, plus the resumeAt and autoplay
 * settings that the prepared listener reads.
 */
package com.velvavio.browser.ads

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import kotlin.math.max

object NativeAdRenderer {
    /**
     * player stays null until the video is prepared.
     */
    class Media(val view: View, val video: VideoView?, var player: MediaPlayer? = null) {
        /**
         * The prepared listener reads this once and resets it to 0, so the seek happens only on
         * the next preparation after it is set.
         */
        @Volatile var resumeAt = 0L
        /**
         * When false, the video is parked 100 ms before its end instead of playing; for a 15,000
         * ms clip that is 14,900, and max keeps clips shorter than 100 ms at 0.
         */
        @Volatile var autoplay = true
    }

    fun render(ctx: Context, ad: Ad, file: File?, fill: Boolean,
               onReady: (Boolean) -> Unit, onDone: (() -> Unit)? = null): Media {
        if (ad.type == "video" && file != null) {
            val vv = VideoView(ctx)
            val m = Media(vv, vv)
            vv.setOnPreparedListener { mp ->
                m.player = mp
                try { mp.setVolume(0f, 0f) } catch (e: Exception) {}
                mp.isLooping = false
                val pos = m.resumeAt; m.resumeAt = 0L
                if (pos > 0) {
                    // SEEK_CLOSEST (API 26+) seeks to the exact frame; older versions fall back to
                    // VideoView's Int seek.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mp.seekTo(pos, MediaPlayer.SEEK_CLOSEST)
                    else vv.seekTo(pos.toInt())
                }
                if (m.autoplay) vv.start() else vv.seekTo(max(0, mp.duration - 100))
                onReady(true)
            }
            // Returning true marks the error as handled, so VideoView shows no default error
            // dialog.
            vv.setOnErrorListener { _, _, _ -> onReady(false); true }
            vv.setOnCompletionListener { onDone?.invoke() }
            vv.setVideoPath(file.absolutePath)
            return m
        }

        val iv = ImageView(ctx).apply {
            scaleType = if (fill) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        }
        var anim: AnimatedImageDrawable? = null
        var bmp: Bitmap? = null
        // A file counts as a GIF by asset extension, MIME type or file name.
        if (file != null && (ad.asset?.ext == "gif" || ad.asset?.mime == "image/gif" || file.name.endsWith(".gif"))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val dr = runCatching {
                    ImageDecoder.decodeDrawable(ImageDecoder.createSource(file))
                }.getOrNull()
                if (dr != null) {
                    // A non-animated result is still shown; only an animated one is started and
                    // looped forever.
                    iv.setImageDrawable(dr); anim = dr as? AnimatedImageDrawable
                    if (anim != null) { anim.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE; anim.start() }
                    // Posted so the callback runs after render has returned its Media.
                    iv.post { onReady(true) }
                    return Media(iv, null)
                }
            } else {
                // A failed decode here or in ImageDecoder falls through to the plain bitmap path
                // below.
                val mv = runCatching { GifMovieView(ctx, file, fill) }.getOrNull()
                if (mv != null && mv.ok) { mv.post { onReady(true) }; return Media(mv, null) }
            }
        }
        if (file != null)
            bmp = runCatching {
                // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha.
                val o = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
                BitmapFactory.decodeFile(file.absolutePath, o)
            }.getOrNull()

        if (bmp != null) { iv.setImageBitmap(bmp); iv.post { onReady(true) } }
        else if (ad.isHouse) {
            return Media(houseCard(ctx, ad), null).also { it.view.post { onReady(true) } }
        } else iv.post { onReady(false) }
        return Media(iv, null)
    }

    fun houseCard(ctx: Context, ad: Ad): View {
        val fl = FrameLayout(ctx).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.parseColor(""), Color.parseColor("")))
        }
        fl.addView(TextView(ctx).apply {
            text = ad.title ?: ""
            setTextColor(Color.WHITE); textSize = 18f; gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        return fl
    }

    fun adBadge(ctx: Context, text: String = ""): TextView = TextView(ctx).apply {
        this.text = text; textSize = 10f; setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            setColor(Color.parseColor("")); cornerRadius = dp(ctx, 3f).toFloat()
        }
        setPadding(dp(ctx, 4f), dp(ctx, 1f), dp(ctx, 4f), dp(ctx, 1f))
    }

    /**
     * Truncates toward zero; for example, 3 dp at density 2.75 is 8.25, which gives 8 px.
     */
    fun dp(ctx: Context, v: Float): Int =
        (v * ctx.resources.displayMetrics.density).toInt()
}
