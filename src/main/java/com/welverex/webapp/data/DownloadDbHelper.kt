/*
 * Keeps download tasks in one SQLite table and maps rows to DownloadTask and back. values turns a
 * task into column values for both insert and update. read turns the current cursor row into a
 * task, with NULL cells becoming null. Each call takes the readable or writable database from
 * SQLiteOpenHelper, so callers need no open or close order.
 */
package com.welverex.webapp.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** SQLite store of the download tasks, so they survive a restart. */
class DownloadDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "welverex_downloads.db"
        private const val DB_VERSION = 1
        private const val TABLE = "downloads"
    }

    /**
     * The columns mirror DownloadTask's fields, and only the fields that are nullable there lack
     * NOT NULL. Ids come from AUTOINCREMENT.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, " +
                "file_name TEXT NOT NULL, display_path TEXT NOT NULL, storage_ref TEXT NOT NULL, " +
                "mime_type TEXT, total_bytes INTEGER NOT NULL, downloaded_bytes INTEGER NOT NULL, " +
                "status INTEGER NOT NULL, speed INTEGER NOT NULL, error_message TEXT, cookie TEXT, " +
                "user_agent TEXT, created_at INTEGER NOT NULL, finished_at INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Rows come newest first by created_at. toList runs inside use, so every row is read before
     * the cursor closes, and an empty table gives an empty list.
     */
    fun all(): List<DownloadTask> =
        readableDatabase.query(TABLE, null, null, null, null, null, "created_at DESC").use { c ->
            generateSequence { if (c.moveToNext()) read(c) else null }.toList()
        }

    /**
     * Returns null when no row has that id.
     */
    fun findById(id: Long): DownloadTask? =
        readableDatabase.query(TABLE, null, "id = ?", arrayOf(id.toString()), null, null, null).use { c ->
            if (c.moveToFirst()) read(c) else null
        }

    /** @return the new row's id */
    fun insert(task: DownloadTask): Long = writableDatabase.insertOrThrow(TABLE, null, values(task))

    /**
     * Rewrites every column of the row that matches the task's id. If no row has that id, nothing
     * changes.
     */
    fun update(task: DownloadTask) {
        writableDatabase.update(TABLE, values(task), "id = ?", arrayOf(task.id.toString()))
    }

    fun delete(id: Long) {
        writableDatabase.delete(TABLE, "id = ?", arrayOf(id.toString()))
    }

    /**
     * id is left out, so insert ignores the task's id and gets a new one, while update uses the id
     * only in its where clause.
     */
    private fun values(t: DownloadTask) = ContentValues().apply {
        put("url", t.url); put("file_name", t.fileName); put("display_path", t.displayPath)
        put("storage_ref", t.storageRef); put("mime_type", t.mimeType)
        put("total_bytes", t.totalBytes); put("downloaded_bytes", t.downloadedBytes)
        put("status", t.status); put("speed", t.speed); put("error_message", t.errorMessage)
        put("cookie", t.cookie); put("user_agent", t.userAgent)
        put("created_at", t.createdAt); put("finished_at", t.finishedAt)
    }

    private fun read(c: Cursor): DownloadTask {
        // getColumnIndexOrThrow throws on an unknown column name. A NULL cell reads as null rather
        // than 0 or an empty string.
        fun str(col: String) = c.getColumnIndexOrThrow(col).let { if (c.isNull(it)) null else c.getString(it) }
        fun long(col: String) = c.getColumnIndexOrThrow(col).let { if (c.isNull(it)) null else c.getLong(it) }
        // The !! fields come from NOT NULL columns. status is stored as INTEGER, read as a Long
        // and narrowed to Int.
        return DownloadTask(
            id = long("id")!!,
            url = str("url")!!,
            fileName = str("file_name")!!,
            displayPath = str("display_path")!!,
            storageRef = str("storage_ref")!!,
            mimeType = str("mime_type"),
            totalBytes = long("total_bytes")!!,
            downloadedBytes = long("downloaded_bytes")!!,
            status = long("status")!!.toInt(),
            speed = long("speed")!!,
            errorMessage = str("error_message"),
            cookie = str("cookie"),
            userAgent = str("user_agent"),
            createdAt = long("created_at")!!,
            finishedAt = long("finished_at"),
        )
    }
}
