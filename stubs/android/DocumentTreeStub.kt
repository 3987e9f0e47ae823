// Stand-in for a device's document-tree provider, the folder a person picks for downloads:
// document ids are "primary:<path>" below a folder that holds the bytes. It answers the calls that
// DocumentsContract and DocumentFile make (create, delete, query, open) as a plain provider, since
// Robolectric's resolver does not reach a DocumentsProvider's query. Registered by StubProviders
// where the app is started under Robolectric, never in the app's manifest.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException

class DocumentTreeStub : ContentProvider() {

    private val root: File get() = File(StubProviders.root, "tree")

    override fun onCreate() = true

    private fun fileOf(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri).removePrefix("primary:"))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val uri = extras?.getParcelable<Uri>(DocumentsContract.EXTRA_URI) ?: return null
        return when (method) {
            "android:createDocument" -> {
                val dir = fileOf(uri).apply { mkdirs() }
                val f = StubProviders.newFile(dir, extras.getString(Document.COLUMN_DISPLAY_NAME) ?: "document")
                val id = "primary:" + f.relativeTo(root).path
                Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id)) }
            }
            "android:deleteDocument" -> Bundle().also { fileOf(uri).delete() }
            else -> null
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val f = fileOf(uri)
        if (!f.exists()) throw FileNotFoundException(uri.toString())
        val row = mapOf<String, Any>(
            Document.COLUMN_DOCUMENT_ID to DocumentsContract.getDocumentId(uri),
            Document.COLUMN_DISPLAY_NAME to f.name,
            Document.COLUMN_SIZE to f.length(),
            Document.COLUMN_MIME_TYPE to if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream",
            Document.COLUMN_FLAGS to (Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_WRITE or
                (if (f.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else 0)),
        )
        val cols = projection ?: row.keys.toTypedArray()
        return MatrixCursor(cols).apply { addRow(cols.map { row[it] }.toTypedArray()) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    /**
     * Always null here, whereas a DocumentsProvider answers getType with the document's MIME type.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * A DocumentsProvider throws UnsupportedOperationException for insert, update and delete; this
     * stub returns null or 0 instead.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
