package com.welverex.webapp

import android.os.Looper
import com.welverex.webapp.data.AppDownloadManager
import com.welverex.webapp.data.DownloadStore
import com.welverex.webapp.network.ApiClient
import com.welverex.webapp.update.AppUpdater
import org.robolectric.Shadows.shadowOf

/** What the tests share: fresh singletons for each test's application, and waiting for the app. */
object TestEnv {
    fun reset() {
        for (c in listOf(ApiClient::class.java, AppDownloadManager::class.java, DownloadStore::class.java, AppUpdater::class.java)) {
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until [cond] holds; fails after [ms]. */
    fun waitUntil(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
