/*
 * Tests the update check against the local server, whose files/version.json holds the manifest the
 * updater reads. Each test writes that file before building MainActivity, whose start runs the
 * automatic check, then drives the dialog it shows. The APK is 200,000 random bytes saved in the
 * server folder, and its SHA-256 goes into the manifest, so download and verification run end to
 * end. StubProviders are registered on a device folder inside the server folder.
 */
package com.welverex.webapp

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.welverex.webapp.data.AppDownloadManager
import com.welverex.webapp.network.ApiClient
import com.welverex.webapp.update.AppUpdater
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.After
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
import org.robolectric.shadows.ShadowToast
import stubs.StubProviders

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private val apk = Random.nextBytes(200_000)
    /**
     * Lowercase hex, two digits per byte, which is the form written into the manifest.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    @Before fun setUp() {
        TestEnv.reset()
        server = StubServer()
        StubProviders.register(File(server.dir, "device"))
        File(server.dir, "files/Welverex-2.0.apk").writeBytes(apk)
        ApiClient.get(app).baseUrl = server.url
        // This base URL has a trailing slash, yet the task URL checked below has exactly one slash
        // before the file name.
        AppUpdater.get(app).dlBaseUrl = server.url + "/"
    }

    @After fun tearDown() = server.close()

    private fun version(json: String) = File(server.dir, "files/version.json").writeText(json)

    /**
     * version_code 2 is above the installed 1; extra is spliced in before the closing brace, so it
     * must begin with a comma.
     */
    private fun newer(extra: String = "", sha256: String = sha) = version(
        """{"version_code":2,"version_name":"2.0","apk_url":"Welverex-2.0.apk","sha256":"$sha256",""" +
            """"size_bytes":${apk.size},"release_notes_cn":"修复下载\n新增入口"$extra}""")

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun dialog(): AlertDialog {
        TestEnv.waitUntil { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test fun newerVersionIsDownloadedCheckedAndInstalled() {
        newer()
        val main = main()
        val d = dialog()
        // The message lists the installed and new versions with the size, a blank line, then the
        // notes; 200,000 bytes shows as 0.2 MB.
        assertEquals("1.0 (code 1)\n2.0 (code 2) 0.2 MB\n\n修复下载\n新增入口\n", message(d))
        assertTrue(shadowOf(d).isCancelable)
        assertEquals(app.getString(R.string.update_action_cancel), d.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Download plus checksum can take longer, hence 20 seconds.
        TestEnv.waitUntil(20_000) { shadowOf(main).peekNextStartedActivity() != null }
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        val task = AppDownloadManager.get(app).tasks.value!!.single()
        assertEquals(server.url + "/Welverex-2.0.apk", task.url)
        assertEquals(3, task.status)
        // The installer receives a MediaStore content URI.
        assertTrue(install.dataString!!.startsWith("content://media/"))
        // Later changes to the task list start no second installer.
        AppDownloadManager.get(app).enqueue(server.url + "/none.bin", "none.bin")
        // none.bin is not on the server, so this task ends without a file; the sleep and a final
        // idle give any stray installer start time to happen before asserting none.
        TestEnv.waitUntil { AppDownloadManager.get(app).tasks.value!!.any { it.status == 4 } }
        Thread.sleep(500)
        TestEnv.waitUntil { true }
        assertNull(shadowOf(main).nextStartedActivity)
        // The automatic check runs once per process.
        d.dismiss()
        // A second MainActivity in the same process shows no new dialog, so the latest dialog
        // stays the dismissed one.
        main()
        TestEnv.waitUntil { true }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun forcedUpdateCannotBeDismissed() {
        // min_version_code 2 is above the installed code 1, so this update cannot be skipped.
        newer(""","min_version_code":2""")
        main()
        val d = dialog()
        assertFalse(shadowOf(d).isCancelable)
        assertEquals(app.getString(R.string.update_action_quit), d.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertTrue(message(d).contains("强制更新"))
        d.dismiss()
        // force_update true has the same effect through the manual check.
        newer(""","force_update":true""")
        AppUpdater.get(app).checkUpdateManual()
        val again = dialog()
        assertFalse(again === d)
        assertFalse(shadowOf(again).isCancelable)
    }

    @Test fun checksumMismatchStartsNoInstaller() {
        // A digest that differs from the APK's makes verification fail after the download.
        newer(sha256 = "0".repeat(64))
        val main = main()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestEnv.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == "安装包校验失败" }
        // showedToast searches every toast shown so far, not just the latest.
        assertTrue(ShadowToast.showedToast("开始下载更新包 Welverex-2.0.apk"))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test fun noNewerVersionOrNoServer() {
        // Without version.json, the server has no manifest to serve.
        File(server.dir, "files/version.json").delete()
        // A main screen that went (rotated, or left by logging out) leaves the updater working.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        main()
        // The automatic check must stay silent when nothing is available, so no toast appears even
        // after a second of real time.
        Thread.sleep(1000)
        TestEnv.waitUntil { true }
        assertEquals(0, ShadowToast.shownToastCount())
        // A manual check, unlike the automatic one, always reports by toast.
        assertTrue(TestEnv.toastOf { AppUpdater.get(app).checkUpdateManual() }!!.isNotEmpty())
        version("""{"version_code":1}""")
        assertEquals("已是最新版本 (v1.0, code=1)", TestEnv.toastOf { AppUpdater.get(app).checkUpdateManual() })
        // No dialog appeared anywhere in this test.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
