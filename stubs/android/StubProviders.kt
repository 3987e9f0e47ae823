// Registers the stand-ins for the device's providers (MediaStoreStub, DocumentTreeStub) with
// Robolectric, each keeping its bytes in a folder below the root given to register.
package stubs

import android.content.pm.ProviderInfo
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

object StubProviders {
    const val TREE_AUTHORITY = "com.android.externalstorage.documents"

    lateinit var root: File
    lateinit var mediaStore: MediaStoreStub

    fun register(root: File) {
        this.root = root
        mediaStore = Robolectric.buildContentProvider(MediaStoreStub::class.java)
            .create(info(MediaStore.AUTHORITY)).get()
        Robolectric.buildContentProvider(DocumentTreeStub::class.java)
            .create(info(TREE_AUTHORITY)).get()
    }

    /** A new empty file named [name] in [dir], or "name (1).ext" and so on when that is taken, as a device does. */
    fun newFile(dir: File, name: String): File {
        var f = File(dir, name)
        var n = 1
        while (f.exists()) f = File(dir, "${name.substringBeforeLast('.')} (${n++})" +
            (if ('.' in name) "." + name.substringAfterLast('.') else ""))
        f.createNewFile()
        return f
    }

    private fun info(authority: String) = ProviderInfo().apply {
        this.authority = authority
        exported = true
        grantUriPermissions = true
    }
}
