/*
 * Lets Media3 read decrypted bytes from vault files. open maps the URI to a file, opens a
 * VaultReader and seeks to the requested position. read then hands out bytes until the requested
 * or remaining length is used up, and close releases the reader.
 */
package com.velvavio.browser.video

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.IOException

/** 播放器读保险库：vault://<id>/<name> 指向 root/<id>/<name>，边读边解密，可任意定位。 */
@UnstableApi
class VaultDataSource(private val root: File, private val key: ByteArray) : BaseDataSource(false) {
    private var reader: VaultReader? = null
    private var uri: Uri? = null
    private var remaining = 0L

    override fun open(dataSpec: DataSpec): Long {
        val u = dataSpec.uri
        val id = u.host ?: throw IOException("bad vault uri $u")
        val name = u.path?.trimStart('/') ?: throw IOException("bad vault uri $u")
        transferInitializing(dataSpec)
        val r = VaultReader(File(File(root, id), name), key)
        // A position equal to the length is allowed; it leaves zero bytes remaining, so the first
        // read reports end of input.
        if (dataSpec.position > r.length) { r.close(); throw IOException("position past end") }
        reader = r; uri = u
        r.seek(dataSpec.position)
        // With no length in the DataSpec, everything from the position to the end of the file is
        // returned.
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else r.length - dataSpec.position
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        // The request is capped by remaining, so reads never run past the range set in open.
        val n = reader!!.read(buffer, offset, minOf(length.toLong(), remaining).toInt())
        if (n < 0) return C.RESULT_END_OF_INPUT
        remaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        // Returns early when nothing is open, so transferEnded runs once per successful open.
        val r = reader ?: return
        reader = null; uri = null
        r.close()
        transferEnded()
    }
}
