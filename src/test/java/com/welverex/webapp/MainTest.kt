/*
 * Robolectric tests of the signed-in main screen against the local portal server, a new process
 * for each test. setUp clears the singletons before pointing ApiClient and AppUpdater at the new
 * server, so no instance or URL carries over from another test. signedIn() registers and logs in
 * through the API before building MainActivity, so the activity starts with a stored session. The
 * tests drive the drawer through MenuItemImpl.invoke(), which runs the item's click handling the
 * way a tap does, and read started intents from the shadow activity.
 */
package com.welverex.webapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuItemImpl
import com.google.android.material.navigation.NavigationView
import com.welverex.webapp.network.ApiClient
import com.welverex.webapp.ui.DownloadsActivity
import com.welverex.webapp.ui.LoginActivity
import com.welverex.webapp.update.AppUpdater
import java.io.File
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

@RunWith(RobolectricTestRunner::class)
class MainTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var api: ApiClient

    @Before fun setUp() {
        // Must come first: otherwise ApiClient.get(app) below could hand back an instance left by
        // an earlier test.
        TestEnv.reset()
        server = StubServer()
        api = ApiClient.get(app)
        api.baseUrl = server.url
        AppUpdater.get(app).dlBaseUrl = server.url
    }

    /**
     * Stops the server process and deletes its folder.
     */
    @After fun tearDown() = server.close()

    private fun signedIn(email: String): MainActivity {
        server.signUp(api, email, "secret1")
        api.login(email, "secret1")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun drawer(a: Activity) = a.findViewById<NavigationView>(R.id.nav_view).menu

    private fun tap(a: Activity, id: Int) = (drawer(a).findItem(id) as MenuItemImpl).invoke()

    private fun web(a: Activity) = a.findViewById<WebView>(R.id.web_view)

    /**
     * nextStartedActivity consumes the intent, so each call returns the next start, or null when
     * none is queued.
     */
    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity

    @Test fun mainScreenShowsPortalServicesAndRecordsVisits() {
        val main = signedIn("amy@mail.example")
        // The WebView opens the base URL itself, with no trailing slash.
        assertEquals(server.url, web(main).url)
        val services = drawer(main).getItem(0).subMenu!!
        // Services load asynchronously; the test expects three, with Notes second.
        TestEnv.waitUntil { services.size() == 3 }
        assertEquals("Notes", services.getItem(1).title)

        // Page-load callbacks are made immediate before the tap, so the progress bar can be
        // checked afterwards.
        shadowOf(web(main)).performSuccessfulPageLoadClientCallbacks()
        (services.getItem(1) as MenuItemImpl).invoke()
        assertEquals(server.url + "/notes/", web(main).url)
        val visits = File(server.dir, "visits.jsonl")
        TestEnv.waitUntil { visits.exists() }
        assertEquals(View.GONE, main.findViewById<View>(R.id.progress_bar).visibility)
        // The server records the visit with the second service's id and its path.
        assertTrue(visits.readText().contains(""""serviceId":2,"path":"/notes/""""))
    }

    @Test fun adminItemFollowsTheServersFlag() {
        val user = signedIn("amy@mail.example")
        // Waits until the profile and the services have loaded, so the admin item's visibility is
        // settled before it is read.
        TestEnv.waitUntil { api.username == "amy" && drawer(user).getItem(0).subMenu!!.size() > 0 }
        assertFalse(drawer(user).findItem(R.id.nav_admin_web).isVisible)

        server.signUp(api, "admin@mail.example", "secret1")
        api.login("admin@mail.example", "secret1")
        // A stale stored flag is mended once refreshMe() answers.
        app.getSharedPreferences("welverex_api", Context.MODE_PRIVATE).edit().putBoolean("is_admin", false).commit()
        // commit() wrote synchronously, so this activity starts with the stale false stored.
        val admin = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestEnv.waitUntil { drawer(admin).findItem(R.id.nav_admin_web).isVisible }
        tap(admin, R.id.nav_admin_web)
        assertEquals(server.url + "/admin", web(admin).url)
    }

    @Test fun drawerAndMenuActions() {
        val main = signedIn("amy@mail.example")
        tap(main, R.id.nav_share)
        // The started intent carries the SEND intent in EXTRA_INTENT, as a chooser does.
        val share = started(main).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(server.url, share.getStringExtra(Intent.EXTRA_TEXT))

        shadowOf(main).clickMenuItem(R.id.action_open_in_browser)
        started(main).let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(server.url, it.dataString) }
        tap(main, R.id.nav_downloads)
        assertEquals(DownloadsActivity::class.java.name, started(main).component?.className)

        shadowOf(web(main)).pushEntryToHistory(server.url)
        shadowOf(web(main)).pushEntryToHistory(server.url + "/notes/")
        // With two history entries, back calls goBack once in the WebView and leaves the activity
        // running.
        main.onBackPressed()
        assertEquals(1, shadowOf(web(main)).goBackInvocations)
        assertFalse(main.isFinishing)

        tap(main, R.id.nav_logout)
        assertEquals(LoginActivity::class.java.name, started(main).component?.className)
        assertTrue(main.isFinishing)
        // Logout also clears the stored token.
        assertNull(api.token)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A login screen built after logout stays on the form instead of skipping ahead.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test fun aboutShowsServerTextThenCachedText() {
        val main = signedIn("amy@mail.example")
        // The path is relative to the working directory.
        val about = File("stubs/about.txt").readText().trim()
        fun shownAbout(): String {
            tap(main, R.id.nav_about)
            TestEnv.waitUntil { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().also { dialog.dismiss() }
        }
        assertEquals(about, shownAbout())
        // With the server gone, the same text must still show, so the app serves it from a cache.
        server.close()
        assertEquals(about, shownAbout())
        // Its update action runs the manual check, which reports the unreachable server.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        tap(main, R.id.nav_about)
        // Waits for a new dialog object, because the latest one is still the earlier dismissed
        // dialog.
        TestEnv.waitUntil { ShadowDialog.getLatestDialog() !== dialog }
        val error = TestEnv.toastOf { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        assertTrue(error!!.isNotEmpty())
    }
}
