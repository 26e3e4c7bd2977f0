/*
 * Keeps each video's metadata encrypted in its own directory under a vault root, with an in-memory
 * cache of VideoItems. all() scans the disk only once and fills the cache, and create, save,
 * delete and wipe then update the cache and the files together. Every metadata and blob read or
 * write goes through VaultReader or VaultWriter with the key from VaultKeys. wipe empties the
 * cache and the files and then destroys the key.
 */
package com.velvavio.browser.video

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.UUID

/** Encrypted video vault: each video is a directory of encrypted files plus an
 *  encrypted metadata blob, all written with the master vault key. */
class VideoStore(private val ctx: Context) {
    val root: File = File(ctx.filesDir, "vault").apply { mkdirs() }

    /**
     * The getter calls VaultKeys.master on every access, so the key is never held in a field here.
     */
    private val key: ByteArray get() = VaultKeys.master(ctx)
    fun dir(id: String) = File(root, id)
    fun file(id: String, name: String) = File(dir(id), name)
    fun key() = key

    private val cache = LinkedHashMap<String, VideoItem>()
    @Volatile private var loaded = false

    @Synchronized fun all(): List<VideoItem> {
        if (!loaded) {
            // A directory whose meta.enc fails to open, decrypt or parse as JSON is deleted with
            // all its files.
            root.listFiles()?.filter { it.isDirectory }?.forEach { d ->
                val id = d.name
                try {
                    VaultReader(File(d, "meta.enc"), key).use { r ->
                        val meta = JSONObject(String(r.readAll(), Charsets.UTF_8))
                        cache[id] = VideoItem(id, meta)
                    }
                } catch (e: Exception) { d.deleteRecursively() }
            }
            loaded = true
        }
        // Builds a new list sorted newest first by created on every call; the cache keeps
        // insertion order.
        return cache.values.sortedByDescending { it.created }
    }
    fun get(id: String): VideoItem? = all().firstOrNull { it.id == id }

    @Synchronized fun create(m: JSONObject): VideoItem {
        all()   // ensure loaded
        // Strips the dashes from a random UUID and keeps the first 16 hex characters.
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        dir(id).mkdirs()
        m.put("created", System.currentTimeMillis()).put("state", "queued")
        val item = VideoItem(id, m)
        cache[id] = item
        save(item); return item
    }

    @Synchronized fun save(it: VideoItem) {
        // Returns without writing if the directory is gone, for example after delete.
        val d = dir(it.id); if (!d.exists()) return
        val tmp = File(d, "meta.tmp"); tmp.delete()
        VaultWriter(tmp, key).use { it2 -> it2.write(it.m.toString().toByteArray()) }
        // Writing to meta.tmp first means a half-written file never sits under the meta.enc name.
        tmp.renameTo(File(d, "meta.enc"))
    }

    @Synchronized fun delete(id: String) { cache.remove(id); dir(id).deleteRecursively() }

    /** Store/read small blobs in the same encrypted dir. */
    fun putBytes(id: String, name: String, b: ByteArray) {
        val f = file(id, name); f.delete()
        VaultWriter(f, key).use { it.write(b) }
    }
    fun getBytes(id: String, name: String): ByteArray? = try {
        VaultReader(file(id, name), key).use { it.readAll() }
    } catch (e: Exception) { null }

    fun usedBytes(): Long = root.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    fun freeBytes(): Long = try { ctx.filesDir.usableSpace } catch (e: Exception) { -1L }
    fun savedCount(): Int = all().size

    @Synchronized fun wipe() {
        // Resetting loaded makes the next all() rescan the emptied root.
        cache.clear(); loaded = false
        root.deleteRecursively(); root.mkdirs()
        VaultKeys.destroy(ctx)
    }
}
