package com.velvavio.browser

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Local history + bookmarks, one table each:
 *  - `bookmarks(url PK)` — the saved-bookmark list.
 *  - `history(url, title, ts, id AUTO)` — visit log, pruned to 90 days.
 */
class BrowserDb(ctx: Context) : SQLiteOpenHelper(ctx, "browser.db", null, 1) {

    /** Enables write-ahead logging; failures are ignored. */
    override fun onConfigure(db: SQLiteDatabase) {
        try { db.enableWriteAheadLogging() } catch (_: Exception) {}
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE bookmarks(url TEXT PRIMARY KEY, title TEXT, ts INTEGER)")
        // history is indexed on ts and url for pruning, ordering and per-URL lookups.
        db.execSQL("CREATE TABLE history(id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, title TEXT, ts INTEGER)")
        db.execSQL("CREATE INDEX history_ts ON history(ts)")
        db.execSQL("CREATE INDEX history_url ON history(url)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Records a visit of [url]. */
    fun addHistory(url: String, title: String) {
        // Only http(s) URLs are recorded.
        if (!url.startsWith("http")) return
        val now = System.currentTimeMillis()
        val d = writableDatabase
        // Drops visits of the same URL within the last 30 min so repeats collapse into one.
        d.delete("history", "url=? AND ts>?", arrayOf(url, (now - 1800000).toString()))
        d.insert("history", null, ContentValues().apply {
            put("url", url)
            put("title", title.take(200))
            put("ts", now)
        })
    }

    /** Sets the title of visits of [url] from the last 30 min. */
    fun updateTitle(url: String, title: String) {
        // Uses the same 30-minute window as addHistory, so it reaches the row that call just
        // inserted.
        writableDatabase.update(
            "history",
            ContentValues().apply { put("title", title.take(200)) },
            "url=? AND ts>?",
            arrayOf(url, (System.currentTimeMillis() - 1800000).toString()),
        )
    }

    /** Deletes history older than 90 days. */
    fun prune() {
        // Keep 90 days of visit history.
        val cutoff = System.currentTimeMillis() - 90L * 24 * 3600 * 1000
        // 90L keeps the arithmetic in Long, because 90 * 86,400,000 = 7,776,000,000 ms would
        // overflow Int.
        writableDatabase.delete("history", "ts<?", arrayOf(cutoff.toString()))
    }

    /** clear the history list. */
    fun clearHistory() {
        writableDatabase.delete("history", null, null)
    }

    /** Newest-first visits for the full history list. */
    fun history(limit: Int = 200): List<Item> = query(
        "SELECT url,title,ts FROM history ORDER BY ts DESC LIMIT $limit",
    )

    /** Distinct recently visited URLs, newest first. */
    fun recent(limit: Int = 8): List<Item> = query(
        "SELECT url,title,MAX(ts) AS ts FROM history GROUP BY url ORDER BY ts DESC LIMIT $limit",
    )

    /**
     * The cursor has a first row only when the URL is saved; use closes it.
     */
    fun isBookmarked(url: String): Boolean = readableDatabase
        .rawQuery("SELECT 1 FROM bookmarks WHERE url=?", arrayOf(url))
        .use { cursor -> cursor.moveToFirst() }

    /** Toggles the bookmark for [url]; returns true when it is now bookmarked. */
    fun toggleBookmark(url: String, title: String): Boolean {
        if (isBookmarked(url)) {
            writableDatabase.delete("bookmarks", "url=?", arrayOf(url))
            return false
        }
        // CONFLICT_REPLACE overwrites an existing row for this URL instead of failing on the
        // primary key.
        writableDatabase.insertWithOnConflict("bookmarks", null, ContentValues().apply {
            put("url", url)
            put("title", title.take(200))
            put("ts", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
        return true
    }

    /** The saved-bookmark list. */
    fun bookmarks(): List<Item> = query("SELECT url,title,ts FROM bookmarks ORDER BY ts DESC")

    /** Delete a local bookmark row. */
    fun removeBookmark(url: String) {
        writableDatabase.delete("bookmarks", "url=?", arrayOf(url))
    }

    /** Replaces all bookmarks with [items] in one transaction. */
    fun replaceBookmarks(items: List<Item>) {
        val db = writableDatabase
        // If any insert throws, endTransaction runs without setTransactionSuccessful and rolls
        // back, so the old bookmarks remain.
        db.beginTransaction()
        try {
            db.delete("bookmarks", null, null)
            // CONFLICT_REPLACE keeps the last entry when [items] repeats a URL instead of aborting
            // the transaction on the primary key.
            for (b in items) db.insertWithOnConflict("bookmarks", null, ContentValues().apply {
                put("url", b.url); put("title", b.title.take(200)); put("ts", b.ts)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** Matches url or title across history and bookmarks. */
    fun suggest(q: String, limit: Int = 6): List<Item> {
        if (q.isBlank()) return emptyList()
        // The user's % and _ are stripped so they cannot act as LIKE wildcards; "50%" searches for
        // "50".
        val like = "%" + q.replace("%", "").replace("_", "") + "%"
        // With MAX(ts) and GROUP BY url, SQLite takes the title from the newest row for each URL,
        // so a URL found in both tables appears once with its latest title.
        return query(
            "SELECT url,title,MAX(ts) AS ts FROM (SELECT url,title,ts FROM bookmarks UNION ALL " +
            "SELECT url,title,ts FROM history) WHERE url LIKE ? OR title LIKE ? " +
            "GROUP BY url ORDER BY ts DESC LIMIT $limit",
            like, like,
        )
    }

    private fun query(sql: String, vararg args: String): List<Item> =
        readableDatabase.rawQuery(sql, args).use { c ->
            buildList {
                // Every query must select url, title and ts in that order; a null title becomes
                // "".
                while (c.moveToNext()) add(Item(c.getString(0), c.getString(1) ?: "", c.getLong(2)))
            }
        }

    data class Item(val url: String, val title: String, val ts: Long)
}
