// Stand-in for a device's document-tree provider, the folder a person picks for downloads:
// document ids are "primary:<path>" below a folder that holds the bytes. Registered by
// StubProviders where the app is started under Robolectric, never in the app's manifest.
package stubs

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException

class DocumentTreeStub : DocumentsProvider() {

    private val root: File get() = File(StubProviders.root, "tree")

    override fun onCreate() = true

    private fun fileOf(docId: String) = File(root, docId.removePrefix("primary:"))

    private fun docIdOf(file: File) = "primary:" + file.relativeTo(root).path

    override fun queryRoots(projection: Array<out String>?): Cursor =
        MatrixCursor(arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID)).apply { addRow(arrayOf("primary", "primary:")) }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val f = fileOf(documentId)
        if (!f.exists()) throw FileNotFoundException(documentId)
        val cols = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS)
        val mime = if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
        val flags = Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_WRITE or
            (if (f.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else 0)
        return MatrixCursor(cols).apply { addRow(arrayOf(documentId, f.name, f.length(), mime, flags)) }
    }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID)).apply {
            fileOf(parentDocumentId).listFiles()?.forEach { addRow(arrayOf(docIdOf(it))) }
        }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val dir = fileOf(parentDocumentId).apply { mkdirs() }
        var f = File(dir, displayName)
        var n = 1
        while (f.exists()) f = File(dir, "${displayName.substringBeforeLast('.')} (${n++})" +
            (if ('.' in displayName) "." + displayName.substringAfterLast('.') else ""))
        f.createNewFile()
        return docIdOf(f)
    }

    override fun deleteDocument(documentId: String) {
        fileOf(documentId).delete()
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId.startsWith(parentDocumentId)

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode))
}
