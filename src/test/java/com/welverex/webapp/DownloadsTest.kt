/*
 * Robolectric tests of downloading. They cover starting a download from a page, the task list and
 * its tabs, pause, resume, cancel, retry and delete, the folder picker, recovery after a restart
 * and the storage-ref helpers. Each test writes source files for a rate-limited StubServer and
 * checks results through AppDownloadManager's live task list, the stored rows and StubProviders'
 * files. Statuses follow DownloadTask: 1 running, 2 paused, 3 completed, 4 failed, 5 cancelled.
 * Tasks are polled with TestEnv.waitUntil because transfers run on other threads.
 */
package com.welverex.webapp

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.welverex.webapp.data.AppDownloadManager
import com.welverex.webapp.data.DownloadDbHelper
import com.welverex.webapp.data.DownloadStore
import com.welverex.webapp.data.DownloadTask
import com.welverex.webapp.network.ApiClient
import com.welverex.webapp.ui.DownloadAdapter
import com.welverex.webapp.ui.DownloadsActivity
import com.welverex.webapp.update.AppUpdater
import java.io.File
import java.net.ServerSocket
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubProviders

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    /**
     * Each test gets a StubServer with a rate setting and providers whose files live under the
     * server's directory. The ApiClient and AppUpdater download base URLs both point at that
     * server.
     */
    @Before fun setUp() {
        TestEnv.reset()
        server = StubServer(rate = 400_000)
        StubProviders.register(File(server.dir, "device"))
        ApiClient.get(app).baseUrl = server.url
        AppUpdater.get(app).dlBaseUrl = server.url
    }

    @After fun tearDown() = server.close()

    private val dm get() = AppDownloadManager.get(app)

    /**
     * Writes random bytes where the server serves them and returns them for a byte-for-byte
     * comparison with the saved file.
     */
    private fun served(name: String, size: Int) = Random.nextBytes(size).also { File(server.dir, "files/$name").writeBytes(it) }

    /**
     * Throws if the task is not in the current list.
     */
    private fun task(id: Long) = dm.tasks.value!!.first { it.id == id }

    /**
     * Polls the live list until the task exists and meets cond, with a timeout of 30_000.
     */
    private fun waitFor(id: Long, cond: (DownloadTask) -> Boolean) = TestEnv.waitUntil(30_000) { dm.tasks.value?.firstOrNull { it.id == id }?.let(cond) == true }

    /**
     * A MediaStore ref is the prefix followed by a row id, which is appended to the Downloads
     * collection URI to reach the provider's file.
     */
    private fun mediaUri(ref: String): Uri =
        ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ref.removePrefix(DownloadStore.PREFIX_MEDIASTORE).toLong())

    private fun mediaFile(t: DownloadTask) = StubProviders.mediaStore.fileOf(mediaUri(t.storageRef))

    private fun downloads() = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()

    /**
     * Returns only the rows the RecyclerView has laid out. shown reads the adapter's current list
     * instead, which does not wait for layout or animation.
     */
    private fun rows(a: Activity): List<View> {
        val r = a.findViewById<RecyclerView>(R.id.recycler)
        return (0 until r.childCount).map { r.getChildAt(it) }
    }

    private fun shown(a: Activity) = (a.findViewById<RecyclerView>(R.id.recycler).adapter as DownloadAdapter).currentList.map { it.fileName }

    /**
     * The toolbar menu is filled after setup, so the test polls for the item before using it.
     */
    private fun menuItem(a: Activity, id: Int): MenuItem {
        TestEnv.waitUntil { a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id) != null }
        return a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
    }

    private fun row(a: Activity, name: String) = rows(a).first { it.findViewById<TextView>(R.id.tv_file_name).text == name }

    /**
     * A download started from a page in MainActivity keeps its cookie and user agent and shows as
     * running on the downloads screen. It lands under the default display path with identical
     * bytes, and its MediaStore entry is no longer pending.
     */
    @Test fun pageDownloadIsStreamedIntoDownloadsFolder() {
        val bytes = served("report.pdf", 1_200_000)
        val url = server.url + "/report.pdf"
        CookieManager.getInstance().setCookie(url, "sid=42")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Calls the WebView's download listener as a page would, with a content length of
        // 1_200_000.
        shadowOf(main.findViewById<WebView>(R.id.web_view)).downloadListener
            .onDownloadStart(url, "Agent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 1_200_000)

        TestEnv.waitUntil { dm.tasks.value?.size == 1 }
        val id = dm.tasks.value!!.single().id
        val screen = downloads()
        TestEnv.waitUntil { rows(screen).isNotEmpty() }
        assertEquals(app.getString(R.string.download_status_running), row(screen, "report.pdf").findViewById<TextView>(R.id.tv_status).text)
        waitFor(id) { it.status == 3 }
        val t = task(id)
        assertEquals("sid=42", t.cookie)
        assertEquals("Agent/1", t.userAgent)
        assertEquals("Download/Welverex/report.pdf", t.displayPath)
        assertArrayEquals(bytes, mediaFile(t)!!.readBytes())
        assertFalse(StubProviders.mediaStore.isPending(mediaUri(t.storageRef)))
        // The second tab lists the finished task.
        screen.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        TestEnv.waitUntil { shown(screen).size == 1 }
        // The row of the other tab may still be animating out.
        TestEnv.waitUntil { rows(screen).any { it.findViewById<TextView>(R.id.tv_file_name).text == "report.pdf" &&
            it.findViewById<TextView>(R.id.tv_status).text == app.getString(R.string.download_status_completed) } }
    }

    @Test fun pauseResumeCancelRetryOpenDelete() {
        val bytes = served("big.bin", 1_200_000)
        val id = dm.enqueue(server.url + "/big.bin", "big.bin")
        val screen = downloads()
        // Waits until bytes are flowing, so the pause lands mid-transfer.
        waitFor(id) { it.status == 1 && it.downloadedBytes > 0 }
        TestEnv.waitUntil { rows(screen).isNotEmpty() }
        row(screen, "big.bin").findViewById<View>(R.id.btn_primary).performClick() // pause
        waitFor(id) { it.status == 2 }
        val kept = mediaFile(task(id))!!.length()
        // The paused part stays on disk, holding more than 0 and fewer than all 1_200_000 bytes.
        assertTrue(kept in 1 until bytes.size)
        TestEnv.waitUntil { rows(screen).isNotEmpty() && row(screen, "big.bin").findViewById<TextView>(R.id.btn_primary).text == app.getString(R.string.download_action_resume) }
        // Resuming continues from the kept length, and the finished file matches the source
        // exactly.
        row(screen, "big.bin").findViewById<View>(R.id.btn_primary).performClick() // resume with Range
        waitFor(id) { it.status == 3 }
        assertArrayEquals(bytes, mediaFile(task(id))!!.readBytes())
        assertEquals(bytes.size.toLong(), task(id).totalBytes)

        dm.openFile(screen, task(id))
        // openFile starts ACTION_VIEW with a content URI from MediaStore.
        shadowOf(app).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertTrue(it.dataString!!.startsWith("content://media/")) }
        val done = mediaFile(task(id))!!
        // delete removes the task from the list, its file from storage and its database row.
        dm.delete(id)
        TestEnv.waitUntil { dm.tasks.value!!.none { it.id == id } }
        assertFalse(done.exists())
        assertNull(DownloadDbHelper(app).findById(id))

        val other = dm.enqueue(server.url + "/big.bin", "other.bin")
        waitFor(other) { it.status == 1 && it.downloadedBytes > 0 }
        val partial = mediaFile(task(other))!!
        // Cancelling a running task sets status 5, deletes the partial file and resets the byte
        // count to 0.
        dm.cancel(other)
        waitFor(other) { it.status == 5 }
        assertFalse(partial.exists())
        assertEquals(0L, task(other).downloadedBytes)

        // The file is not served yet, so the server answers 404 and the task fails with that code
        // in its message. Once the file is served, retry completes it.
        val late = dm.enqueue(server.url + "/late.bin", "late.bin")
        waitFor(late) { it.status == 4 }
        assertEquals("服务器响应 404", task(late).errorMessage)
        val lateBytes = served("late.bin", 1000)
        dm.retry(late)
        waitFor(late) { it.status == 3 }
        assertArrayEquals(lateBytes, mediaFile(task(late))!!.readBytes())
    }

    /**
     * The folder tip dialog shows on the first visit, and the restore-default item stays hidden
     * while the default folder is in use.
     */
    @Test fun pickedFolderTakesNewDownloadsUntilDefaultIsRestored() {
        val screen = downloads()
        assertEquals("下载目录提示", ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        ShadowDialog.getLatestDialog().dismiss()
        assertFalse(menuItem(screen, R.id.action_default_dir).isVisible)

        shadowOf(screen).clickMenuItem(R.id.action_pick_dir)
        val picker = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        val tree = DocumentsContract.buildTreeDocumentUri(StubProviders.TREE_AUTHORITY, "primary:Download/Picked")
        // The picker result delivers a tree URI from the test documents provider.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))
        assertTrue(DownloadStore.get(app).isCustomDir)
        TestEnv.waitUntil { menuItem(screen, R.id.action_default_dir).isVisible }

        val bytes = served("notes.txt", 50_000)
        val id = dm.enqueue(server.url + "/notes.txt", "notes.txt", "text/plain")
        waitFor(id) { it.status == 3 }
        // While a picked folder is set, new tasks get a "saf:" ref and a display path inside that
        // tree.
        assertTrue(task(id).storageRef.startsWith("saf:"))
        assertEquals("/Download/Picked/notes.txt", task(id).displayPath)
        assertEquals(bytes.size.toLong(), task(id).downloadedBytes)
        assertArrayEquals(bytes, File(StubProviders.root, "tree/Download/Picked/notes.txt").readBytes())

        // Restoring the default turns the picked folder off: the path dialog names the default
        // folder, and new targets get MediaStore refs again.
        shadowOf(screen).clickMenuItem(R.id.action_default_dir)
        shadowOf(screen).clickMenuItem(R.id.action_show_path)
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(message.startsWith("Download/Welverex（默认）"))
        assertTrue(DownloadStore.get(app).createTarget("x.bin", null).storageRef.startsWith("mediastore:"))
        // The tip shows on the first visit only.
        ShadowDialog.reset()
        downloads()
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * Six rows with statuses 0 to 5, and created_at equal to the index, are written before the
     * screen opens, as after a restart.
     */
    @Test fun storedTasksSurviveRestartAndFillTheirTabs() {
        val db = DownloadDbHelper(app)
        // The base row has a total of 10 bytes, 5 downloaded, status waiting and a file ref that
        // points nowhere.
        val base = DownloadTask(0, "u", "f", "p", "file:/nowhere", null, 10, 5, 0, 0, null, null, null, 1, null)
        val ids = (0..5).map { db.insert(base.copy(fileName = "s$it", status = it, createdAt = it.toLong())) }
        db.update(base.copy(id = ids[4], fileName = "s4", status = 4, errorMessage = "boom", createdAt = 4))
        assertEquals("boom", db.findById(ids[4])!!.errorMessage)
        val bytes = served("r.bin", 300_000)
        // The partial file holds the first 1000 bytes of the source, and row s1 is stored as
        // running with a file ref to it.
        val part = File(server.dir, "r.part").apply { writeBytes(bytes.copyOf(1000)) }
        db.update(base.copy(id = ids[1], url = server.url + "/r.bin", fileName = "s1", storageRef = "file:$part", status = 1, createdAt = 1))

        val screen = downloads()
        // Left running: back to waiting, started again and continued from the bytes on disk.
        waitFor(ids[1]) { it.status == 3 }
        assertArrayEquals(bytes, part.readBytes())
        // The first tab holds the rows isActive accepts, newest first: failed s4, paused s2 and
        // waiting s0. s1 has left it by completing.
        TestEnv.waitUntil { shown(screen) == listOf("s4", "s2", "s0") }
        screen.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        // The second tab holds cancelled s5, completed s3 and the now completed s1.
        TestEnv.waitUntil { shown(screen) == listOf("s5", "s3", "s1") }
    }

    @Test fun waitingAndDeletedTasksStop() {
        served("big.bin", 1_200_000)
        repeat(3) { dm.enqueue(server.url + "/big.bin", "w$it.bin") }
        // With three tasks queued, the test expects two running and the third still waiting.
        TestEnv.waitUntil { dm.tasks.value!!.count { it.status == 1 } == 2 }
        val waiting = dm.tasks.value!!.single { it.status == 0 }.id
        dm.cancel(waiting)
        waitFor(waiting) { it.status == 5 }
        val running = dm.tasks.value!!.first { it.status == 1 }.id
        // The deleted running task is still absent from the list after the 500 ms pause that
        // follows.
        dm.delete(running)
        Thread.sleep(500)
        TestEnv.waitUntil { true }
        assertTrue(dm.tasks.value!!.none { it.id == running })
    }

    /**
     * MockWebServer answers with the full body and ignores Range. The saved file ends up equal to
     * that body alone, so the 1000 bytes already on disk are not kept in front of it.
     */
    @Test fun resumeStartsOverWhenTheServerIgnoresRange() {
        val bytes = Random.nextBytes(5000)
        val part = File(server.dir, "a.part").apply { writeBytes(ByteArray(1000)) }
        MockWebServer().use { web ->
            web.enqueue(MockResponse().setBody(Buffer().write(bytes)))
            // The row is stored as paused (2), with an unknown total (-1) and 1000 bytes already
            // written.
            val id = DownloadDbHelper(app).insert(DownloadTask(0, web.url("/a").toString(), "a", "p", "file:$part", null, -1, 1000, 2, 0, null, null, null, 1, null))
            dm.resume(id)
            waitFor(id) { it.status == 3 }
            assertEquals("bytes=1000-", web.takeRequest().getHeader("Range"))
            assertArrayEquals(bytes, part.readBytes())
        }
    }

    /**
     * The server promises 100 bytes, sends 3 and then stays silent. The task must end as failed
     * within the 45_000 wait rather than stay running.
     */
    @Test fun stalledStreamFails() {
        ServerSocket(0).use { s ->
            val id = dm.enqueue("http://127.0.0.1:${s.localPort}/stall.bin", "stall.bin")
            s.accept().use { c ->
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nabc".toByteArray())
                TestEnv.waitUntil(45_000) { task(id).status == 4 }
            }
        }
    }

    /**
     * Five tasks fail on 404 in quick succession. Once the database shows all five failed, the
     * live list must hold every id with status 4 and none at an earlier status.
     */
    @Test fun tasksThatChangeBeforeTheListIsDeliveredStayListed() {
        val ids = (1..5).map { dm.enqueue(server.url + "/none$it.bin", "none$it.bin") }
        TestEnv.waitUntil { DownloadDbHelper(app).all().all { it.status == 4 } }
        TestEnv.waitUntil { true }
        assertEquals(ids.map { it to 4 }.toSet(), dm.tasks.value!!.map { it.id to it.status }.toSet())
    }

    /**
     * A "file:" ref's size is the file length: 7 plus an append of 3 gives 10, and delete removes
     * the file.
     */
    @Test fun storageRefsAndFileNames() {
        val store = DownloadStore.get(app)
        val f = File.createTempFile("plain", ".bin").apply { writeBytes(ByteArray(7)) }
        assertEquals(7L, store.currentSize("file:" + f.path))
        store.openOutputStream("file:" + f.path, true).use { it.write(ByteArray(3)) }
        assertEquals(10L, store.currentSize("file:" + f.path))
        store.delete("file:" + f.path)
        assertFalse(f.exists())

        // createTarget replaces "/", ":" and "?" with "_", so "a/b:c?.bin" is saved as
        // "a_b_c_.bin".
        val ref = store.createTarget("a/b:c?.bin", null).storageRef
        assertEquals("a_b_c_.bin", StubProviders.mediaStore.fileOf(mediaUri(ref))!!.name)
        // An overwrite of 4 bytes followed by an append of 2 gives 6. existsAndCompleted is true
        // for exactly 6 and false for 8.
        store.openOutputStream(ref, false).use { it.write(ByteArray(4)) }
        store.openOutputStream(ref, true).use { it.write(ByteArray(2)) }
        assertEquals(6L, store.currentSize(ref))
        assertTrue(store.existsAndCompleted(ref, 6))
        assertFalse(store.existsAndCompleted(ref, 8))
    }
}
