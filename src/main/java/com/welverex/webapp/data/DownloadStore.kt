/*
 * Decides where downloaded files go and hides three storage back ends behind one string reference.
 * createTarget picks a MediaStore Downloads row on API 29+ when no custom folder is saved, a
 * document under the saved SAF tree when one is, and a plain file under the public Downloads
 * folder otherwise, then encodes the choice as a prefixed storageRef. Every later call
 * (openOutputStream, currentSize, existsAndCompleted, delete, finalizeTask, openableUri)
 * dispatches on that prefix alone, so a ref does not depend on the current folder setting. The
 * shared state is the process-wide singleton and the SharedPreferences entries holding the custom
 * tree uri and the tip flag.
 */
package com.welverex.webapp.data

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Centralized download storage:
 * - Android 10+ default: MediaStore.Downloads (Downloads/Welverex)
 * - Legacy default: Environment.DIRECTORY_DOWNLOADS/Welverex
 * - Custom: SAF tree uri (persistable permission)
 *
 * All task rows store a stable "storageRef" string:
 * - PREFIX_MEDIASTORE + MediaStore id
 * - PREFIX_FILE + absolute path
 * - PREFIX_SAF + document uri
 */
class DownloadStore(private val app: Application) {

    companion object {
        private const val PREFS = "welverex_download_store"
        private const val KEY_CUSTOM_TREE_URI = "custom_tree_uri"
        private const val KEY_FIRST_TIP_SHOWN = "first_tip_shown"

        /**
         * A ref is one of these prefixes followed by a MediaStore row id, an absolute file path or
         * a document uri string, and the methods below tell them apart with startsWith.
         */
        const val PREFIX_MEDIASTORE = "mediastore:"
        const val PREFIX_FILE = "file:"
        const val PREFIX_SAF = "saf:"

        @Volatile private var instance: DownloadStore? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the store exists, and the
         * second check inside synchronized stops two threads from each building one. Only the
         * application context is kept, so a passed-in Activity is not retained.
         */
        fun get(context: Context): DownloadStore =
            instance ?: synchronized(this) {
                instance ?: DownloadStore(context.applicationContext as Application).also { instance = it }
            }
    }

    private val prefs: SharedPreferences =
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val isCustomDir: Boolean
        get() = getCustomTreeUri() != null

    /**
     * A blank stored value counts as no custom folder, so isCustomDir is false and createTarget
     * falls back to the default locations.
     */
    private fun getCustomTreeUri(): String? {
        val s = prefs.getString(KEY_CUSTOM_TREE_URI, null)
        return if (s.isNullOrBlank()) null else s
    }

    var firstTipShown: Boolean
        get() = prefs.getBoolean(KEY_FIRST_TIP_SHOWN, false)
        set(v) { prefs.edit().putBoolean(KEY_FIRST_TIP_SHOWN, v).apply() }

    /**
     * For a custom tree the document id is split at its first colon: "primary:Download/Foo" gives
     * volume "" and path "Download/Foo", shown as "/Download/Foo"; "SDCARD:Music" gives
     * "SDCARD/Music". An id with no colon yields the volume alone.
     */
    fun humanReadablePath(): String {
        val uriStr = getCustomTreeUri()
        return if (uriStr != null) {
            val treeDocId = DocumentsContract.getTreeDocumentId(Uri.parse(uriStr))
            val split = treeDocId.split(':', limit = 2)
            val volume = if (split[0] == "primary") "" else split[0]
            val path = split.getOrNull(1) ?: ""
            if (path.isNotBlank()) "$volume/$path" else volume
        } else {
            // With MediaStore there is no app-visible absolute path, so a relative Downloads label
            // is shown instead.
            if (Build.VERSION.SDK_INT >= 29) {
                Environment.DIRECTORY_DOWNLOADS + "/Welverex（默认）"
            } else {
                defaultLegacyDir().absolutePath
            }
        }
    }

    /**
     * Only future targets are affected; refs already stored keep pointing at the custom folder,
     * and the persisted permission is not released.
     */
    fun useDefaultDir() {
        prefs.edit().remove(KEY_CUSTOM_TREE_URI).apply()
    }

    /**
     * When the flags are zero no permission is taken, and a failing take is swallowed; the uri is
     * saved in every case.
     */
    fun setCustomTreeUri(treeUri: Uri) {
        val takeFlags = IntentUtils.currentTakeFlags
        if (takeFlags != 0) {
            runCatching { app.contentResolver.takePersistableUriPermission(treeUri, takeFlags) }
        }
        prefs.edit().putString(KEY_CUSTOM_TREE_URI, treeUri.toString()).apply()
    }

    /**
     * Callers persist only this string, which every other method here accepts.
     */
    data class Target(
        val storageRef: String
    )

    /** Create/prepare a file target basing on current config. */
    fun createTarget(fileName: String, mimeType: String?): Target {
        val treeUriStr = getCustomTreeUri()
        /**
         * Branch order matters: a saved tree wins on every API level, MediaStore is used only on
         * 29+ without one, and the legacy file path is left for older devices without a tree. Each
         * branch receives the sanitized name.
         */
        return when {
            Build.VERSION.SDK_INT >= 29 && treeUriStr == null -> createMediaStoreTarget(sanitize(fileName), mimeType)
            treeUriStr != null -> {
                val tree = Uri.parse(treeUriStr)
                createSafTarget(tree, sanitize(fileName), mimeType)
            }
            else -> createLegacyTarget(sanitize(fileName), mimeType)
        }
    }

    /** Open an output stream for writing; append for resume support. */
    @Throws(FileNotFoundException::class)
    fun openOutputStream(storageRef: String, append: Boolean): OutputStream {
        // A malformed MediaStore id, a stream that cannot be opened or an unknown prefix raises
        // IllegalStateException through error, not FileNotFoundException.
        return when {
            storageRef.startsWith(PREFIX_MEDIASTORE) -> {
                val id = storageRef.removePrefix(PREFIX_MEDIASTORE).toLongOrNull()
                    ?: error("Bad MediaStore ref: $storageRef")
                val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
                openResolverOutputStream(uri, append) ?: error("无法打开 MediaStore OutputStream")
            }
            storageRef.startsWith(PREFIX_SAF) -> {
                val uri = Uri.parse(storageRef.removePrefix(PREFIX_SAF))
                openResolverOutputStream(uri, append) ?: error("无法打开 SAF OutputStream")
            }
            // Parent folders are created first; append continues after the bytes already on disk,
            // otherwise the file is truncated.
            storageRef.startsWith(PREFIX_FILE) -> {
                val f = File(storageRef.removePrefix(PREFIX_FILE))
                f.parentFile?.mkdirs()
                FileOutputStream(f, append)
            }
            else -> error("Unknown storageRef: $storageRef")
        }
    }

    private fun openResolverOutputStream(uri: Uri, append: Boolean): OutputStream? {
        // Mode "wa" appends and "w" truncates; any failure becomes null, which openOutputStream
        // turns into an error.
        return if (Build.VERSION.SDK_INT >= 29) {
            runCatching { app.contentResolver.openOutputStream(uri, if (append) "wa" else "w") }.getOrNull()
        } else {
            // MediaStore refs are only created on API 29+, so this branch serves SAF refs. The
            // whole partial file is held in memory and written back before the stream is returned,
            // so the caller's bytes land after it.
            runCatching {
                if (append) {
                    // no append mode here: read the existing content, reopen and write it back first.
                    // A failed read opens nothing, so the bytes on disk are not truncated away.
                    val existing = app.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                    val realOut = app.contentResolver.openOutputStream(uri)
                    if (existing.isNotEmpty()) realOut?.write(existing)
                    realOut
                } else {
                    app.contentResolver.openOutputStream(uri)
                }
            }.getOrNull()
        }
    }

    /**
     * Zero stands for every failure: an unknown prefix, a bad id, a missing document or any
     * exception all return 0L.
     */
    fun currentSize(storageRef: String): Long {
        return runCatching {
            when {
                storageRef.startsWith(PREFIX_MEDIASTORE) -> {
                    val id = storageRef.removePrefix(PREFIX_MEDIASTORE).toLong()
                    val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
                    app.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L
                }
                storageRef.startsWith(PREFIX_SAF) -> {
                    val u = Uri.parse(storageRef.removePrefix(PREFIX_SAF))
                    DocumentFile.fromSingleUri(app, u)?.length() ?: 0L
                }
                storageRef.startsWith(PREFIX_FILE) -> File(storageRef.removePrefix(PREFIX_FILE)).length()
                else -> 0L
            }
        }.getOrDefault(0L)
    }

    /**
     * With totalBytes 1000 and 1000 bytes stored the result is true; an unknown total of 0 or a
     * smaller size gives false.
     */
    fun existsAndCompleted(storageRef: String, totalBytes: Long): Boolean {
        if (totalBytes <= 0) return false
        val size = currentSize(storageRef)
        return size > 0 && size == totalBytes
    }

    /**
     * Every failure is swallowed and an unknown prefix does nothing.
     */
    fun delete(storageRef: String) {
        runCatching {
            when {
                storageRef.startsWith(PREFIX_MEDIASTORE) -> {
                    val id = storageRef.removePrefix(PREFIX_MEDIASTORE).toLong()
                    val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
                    app.contentResolver.delete(uri, null, null)
                }
                storageRef.startsWith(PREFIX_SAF) -> {
                    val u = Uri.parse(storageRef.removePrefix(PREFIX_SAF))
                    DocumentFile.fromSingleUri(app, u)?.delete()
                }
                storageRef.startsWith(PREFIX_FILE) -> File(storageRef.removePrefix(PREFIX_FILE)).delete()
            }
        }
    }

    /**
     * Clears IS_PENDING so the MediaStore row set pending at creation becomes visible to other
     * apps; file and SAF refs need no final step. Errors are ignored.
     */
    fun finalizeTask(storageRef: String) {
        when {
            storageRef.startsWith(PREFIX_MEDIASTORE) -> {
                runCatching {
                    val id = storageRef.removePrefix(PREFIX_MEDIASTORE).toLong()
                    val uri = if (Build.VERSION.SDK_INT >= 29) MediaStore.Downloads.getContentUri("external")
                    else MediaStore.Downloads.EXTERNAL_CONTENT_URI
                    val mediaUri = ContentUris.withAppendedId(uri, id)
                    val values = ContentValues().apply {
                        if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Downloads.IS_PENDING, 0)
                    }
                    app.contentResolver.update(mediaUri, values, null, null)
                }
            }
            else -> {}
        }
    }

    /**
     * Returns null for a bad MediaStore id, a missing file or an unknown prefix. File refs go
     * through the package's FileProvider authority, and a plain file uri is returned when
     * getUriForFile throws, for example for a path outside its configured roots. The SAF grant's
     * failures are ignored.
     */
    fun openableUri(context: Context, task: DownloadTask): Uri? {
        return when {
            task.storageRef.startsWith(PREFIX_MEDIASTORE) -> {
                val id = task.storageRef.removePrefix(PREFIX_MEDIASTORE).toLongOrNull() ?: return null
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
            }
            task.storageRef.startsWith(PREFIX_SAF) -> {
                val u = Uri.parse(task.storageRef.removePrefix(PREFIX_SAF))
                // 为本应用授予该 uri 的读权限
                try {
                    context.grantUriPermission(context.packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: Exception) {
                }
                u
            }
            task.storageRef.startsWith(PREFIX_FILE) -> {
                val f = File(task.storageRef.removePrefix(PREFIX_FILE))
                if (!f.exists()) return null
                val authority = context.packageName + ".fileprovider"
                runCatching { FileProvider.getUriForFile(context, authority, f) }.getOrElse {
                    // fallback to file://
                    Uri.fromFile(f)
                }
            }
            else -> null
        }
    }

    /**
     * The row is inserted pending under Downloads/Welverex, with a MIME type only when one is
     * given, and stays hidden until finalizeTask. A failed insert throws.
     */
    private fun createMediaStoreTarget(fileName: String, mimeType: String?): Target {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Welverex")
            if (!mimeType.isNullOrBlank()) put(MediaStore.Downloads.MIME_TYPE, mimeType)
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = MediaStore.Downloads.getContentUri("external")
        val inserted = runCatching { app.contentResolver.insert(uri, values) }.getOrNull()
            ?: error("")
        // When no id comes from the document id, ContentUris.parseId reads the trailing numeric
        // path segment of the inserted uri.
        val id = runCatching {
            // id is the last segment of the document id
            val docId = DocumentsContract.getDocumentId(inserted)
            docId.split(*charArrayOf()).last().toLong()
        }.getOrNull() ?: ContentUris.parseId(inserted)
        return Target("$PREFIX_MEDIASTORE$id")
    }

    /**
     * mkdirs runs on every call and its result is not checked, so the folder may still be absent.
     */
    private fun defaultLegacyDir(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Welverex").apply { mkdirs() }

    /**
     * No file is created here; FileOutputStream creates it on the first openOutputStream.
     */
    private fun createLegacyTarget(fileName: String, mimeType: String?): Target {
        val dir = defaultLegacyDir().apply { mkdirs() }
        val file = File(dir, fileName)
        return Target("$PREFIX_FILE${file.absolutePath}")
    }

    private fun createSafTarget(treeUri: Uri, fileName: String, mimeType: String?): Target {
        val tree = DocumentFile.fromTreeUri(app, treeUri)
            ?: error("无法打开自定义目录，可能权限已失效")
        // A blank or wildcard type is replaced with a concrete binary type before asking the
        // provider to create the document.
        val mt = if (mimeType.isNullOrBlank() || mimeType == "*/*") "application/octet-stream" else mimeType
        val file = tree.createFile(mt, fileName)
            ?: error("在自定义目录中创建文件失败")
        // The ref stores the uri returned by createFile, not the requested name.
        return Target("$PREFIX_SAF${file.uri}")
    }

    /**
     * Path separators, reserved characters and control characters become underscores: "a/b:c?.txt"
     * turns into "a_b_c_.txt". An empty or blank name becomes "download".
     */
    private fun sanitize(name: String): String {
        val bad = Regex("[\\\\/:*?\"<>|\\x00-\\x1f]")
        return name.replace(bad, "_").ifBlank { "download" }
    }

    /**
     * Read by setCustomTreeUri; zero means no persistable permission is requested. It is volatile
     * so a value set on one thread is seen on another.
     */
    object IntentUtils {
        @Volatile
        var currentTakeFlags: Int = 0
    }
}
