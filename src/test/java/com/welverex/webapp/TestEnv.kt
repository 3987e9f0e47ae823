/*
 * Shared helpers for the Robolectric tests, plus a wrapper that runs the portal server script in a
 * node process. reset() must run before any get() in a test, because each test gets a new
 * Application while the singletons keep their static instance. waitUntil() alternates idling the
 * looper with real sleeps, so work on background threads can finish and post back. StubServer
 * blocks in its constructor until the script logs that it is listening, then reads its URL from
 * that log.
 */
package com.welverex.webapp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.welverex.webapp.data.AppDownloadManager
import com.welverex.webapp.data.DownloadStore
import com.welverex.webapp.network.ApiClient
import com.welverex.webapp.update.AppUpdater
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What the tests share: fresh singletons for each test's application, and waiting for the app. */
object TestEnv {
    fun reset() {
        for (c in listOf(ApiClient::class.java, AppDownloadManager::class.java, DownloadStore::class.java, AppUpdater::class.java)) {
            // Nulls each class's static instance field by reflection, so the next get() builds a
            // new one; a class without that field makes getDeclaredField throw.
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until [cond] holds; fails after [ms]. */
    fun waitUntil(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            // The condition is checked only after an idle, so waitUntil { true } still runs the
            // looper once; the tests use it that way to flush pending main-thread work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (cond()) return
            // After ms have passed, check throws IllegalStateException with "timed out".
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun type(a: Activity, id: Int, text: String) { a.findViewById<TextView>(id).text = text }

    fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick() }

    /** Waits for the toast that [action] shows, and returns its text. */
    fun toastOf(action: () -> Unit): String? {
        val before = ShadowToast.shownToastCount()
        action()
        // Only a rise in the count matters, so a toast repeating the last one's text still counts.
        waitUntil { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }
}

/** The stand-in portal server (stubs/server.js) on a free port, with its own folder. */
class StubServer(rate: Int = 0) : Closeable {
    val dir: File = Files.createTempDirectory("welverex-stub").toFile()
    private val log = File(dir, "server.log")
    /**
     * Port 0 is passed as the first argument, and rate as the third; output and errors both go to
     * server.log, which the constructor polls.
     */
    private val proc = ProcessBuilder("node", "stubs/server.js", "0", dir.path, "$rate").redirectErrorStream(true)
        .redirectOutput(log).start()
    val url: String

    init {
        TestEnv.waitUntil { log.exists() && log.readText().contains("listening") }
        url = Regex("http://[0-9.:]+").find(log.readText())!!.value
        // The installed version (versionCode 1), so the updater's start-up check finds nothing new.
        File(dir, "files/version.json").writeText("""{"version_code":1}""")
    }

    /** The latest code "mailed" to [email]. */
    fun code(email: String) = File(dir, "outbox.txt").readLines().last { "to=$email " in it }.substringAfter("code=")

    fun signUp(api: ApiClient, email: String, password: String) {
        api.sendCode(email, "register")
        api.register(email.substringBefore('@'), email, password, code(email))
    }

    override fun close() {
        // Only the process is stopped here; the folder goes next, together with its log and files.
        proc.destroy()
        dir.deleteRecursively()
    }
}
