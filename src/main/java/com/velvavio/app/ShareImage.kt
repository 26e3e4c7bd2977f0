/*
 * Decodes a base64 image and writes it either into the shared Pictures collection or into the app
 * cache for a share sheet. Both paths first reduce the given name to a plain file name. Both
 * return the string "true" on success, and failures surface as exceptions.
 */
package com.velvavio.app

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File

/**
 * 分享海报原生能力:把 base64 图片存入相册或拉起系统分享。
 */
object ShareImage {

    /** 存到系统相册(Pictures/野草VPN)。Android 10+ 走 MediaStore,9 及以下落公共 Pictures(需存储权限,无则抛错)。 */
    fun save(ctx: Context, b64: String, name: String): String {
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        // Every character outside letters, digits, dot, underscore and hyphen becomes _, so "my
        // pic.png" turns into "my_pic.png". Only an empty name takes the default.
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "velvavio.png" }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, safe)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/野草VPN")
                // Pending 1 keeps the entry hidden from other apps until the bytes are written and
                // the update below resets it to 0.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("无法写入相册")
            ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0)
            ctx.contentResolver.update(uri, values, null, null)
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "野草VPN")
            dir.mkdirs()
            val out = File(dir, safe)
            out.writeBytes(bytes)
            // The scan broadcast lets the file appear in the gallery on older releases.
            ctx.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(out)))
        }
        return "true"
    }

    /** 拉起系统分享面板(带图+文案)。 */
    fun share(ctx: Context, b64: String, name: String, text: String): String {
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        val dir = File(ctx.cacheDir, "share"); dir.mkdirs()
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "velvavio.png" }
        val out = File(dir, safe)
        out.writeBytes(bytes)
        // The authority packageName + .share must match the registered FileProvider, and the file
        // must lie under its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".share", out)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            // Read permission lets the receiving app open the content URI, and NEW_TASK allows
            // starting from a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(Intent.createChooser(send, "分享邀请海报").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return "true"
    }
}
