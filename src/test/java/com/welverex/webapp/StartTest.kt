/*
 * Tests the login screen against MockWebServer, which replays the queued JSON responses one per
 * request. The first test fills the form and waits until the screen starts MainActivity and
 * finishes. The second logs in through ApiClient first, so LoginActivity moves on during setup
 * without showing the form.
 */
package com.welverex.webapp

import android.widget.EditText
import com.welverex.webapp.network.ApiClient
import com.welverex.webapp.ui.LoginActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = MockWebServer()

    @Before fun setUp() {
        // Clears the singletons before ApiClient.get, so the new base URL lands on a fresh
        // instance.
        TestEnv.reset()
        server.start()
        // url("/") ends with a slash, unlike StubServer's url.
        ApiClient.get(RuntimeEnvironment.getApplication()).baseUrl = server.url("/").toString()
    }

    @After fun tearDown() = server.shutdown()

    @Test fun launcherSignsInAndOpensMainScreen() {
        server.enqueue(MockResponse().setBody(
            """{"code":0,"data":{"token":"t1","user":{"username":"amy","email":"amy@corp.example","is_admin":false}}}"""))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_email).setText("amy@corp.example")
        login.findViewById<EditText>(R.id.et_password).setText("secret1")
        login.findViewById<android.view.View>(R.id.btn_login).performClick()

        // peek leaves the intent queued, so the next line can still take it.
        TestEnv.waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)
        // takeRequest returns the first recorded request, which must be the login call.
        assertEquals("/api/auth/login", server.takeRequest().path)
        assertTrue(ApiClient.get(login).isLoggedIn)
    }

    @Test fun savedSessionSkipsTheForm() {
        server.enqueue(MockResponse().setBody(
            """{"code":0,"data":{"token":"t2","user":{"username":"bo","email":"bo@corp.example","is_admin":true}}}"""))
        ApiClient.get(RuntimeEnvironment.getApplication()).login("bo@corp.example", "secret1")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // No waiting is needed: the start already happens during setup().
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)
    }
}
