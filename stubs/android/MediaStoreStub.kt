// Stand-in for the device's MediaStore downloads provider (authority "media"), which Robolectric
// lacks: rows in memory, each file's bytes under a folder. Registered by StubProviders where the app
// is started under Robolectric, never in the app's manifest.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStub : ContentProvider() {

    private class Row(val file: File, val mimeType: String?, var pending: Int)

    private val rows = mutableMapOf<Long, Row>()
    private var nextId = 1L

    private val root: File get() = File(StubProviders.root, "media")

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = values ?: ContentValues()
        val dir = File(root, v.getAsString(MediaStore.Downloads.RELATIVE_PATH) ?: "Download")
        dir.mkdirs()
        val id = synchronized(rows) {
            val id = nextId++
            rows[id] = Row(StubProviders.newFile(dir, v.getAsString(MediaStore.Downloads.DISPLAY_NAME) ?: "download-$id"),
                v.getAsString(MediaStore.Downloads.MIME_TYPE), v.getAsInteger(MediaStore.Downloads.IS_PENDING) ?: 0)
            id
        }
        // Always returns a Downloads uri, whatever collection uri was passed in, unlike the real
        // provider.
        return ContentUris.withAppendedId(MediaStore.Downloads.getContentUri("external"), id)
    }

    private fun row(uri: Uri): Row? = synchronized(rows) { rows[ContentUris.parseId(uri)] }

    /** The file behind a row, for whoever checks what was written. */
    fun fileOf(uri: Uri): File? = row(uri)?.file

    fun isPending(uri: Uri): Boolean = row(uri)?.pending == 1

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = row(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = row(uri) ?: return 0
        // Only IS_PENDING is applied and selection is ignored, whereas the real provider updates
        // every column given.
        values?.getAsInteger(MediaStore.Downloads.IS_PENDING)?.let { row.pending = it }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val row = synchronized(rows) { rows.remove(ContentUris.parseId(uri)) } ?: return 0
        row.file.delete()
        return 1
    }

    override fun getType(uri: Uri): String? = row(uri)?.mimeType

    /**
     * Always null here, whereas the real MediaStore returns a cursor over matching rows.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor? = null
}
