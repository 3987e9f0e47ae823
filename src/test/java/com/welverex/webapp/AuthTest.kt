/*
 * Robolectric tests of sign-in, registration and password reset against a StubServer. Each test
 * resets TestEnv, starts a fresh server and points the ApiClient at it. Screens are driven with
 * TestEnv's type and click helpers, and toastOf returns the toast a click shows. Some cases call
 * ApiClient directly to create accounts or read server refusals.
 */
package com.welverex.webapp

import android.view.View
import com.welverex.webapp.TestEnv.click
import com.welverex.webapp.TestEnv.toastOf
import com.welverex.webapp.TestEnv.type
import com.welverex.webapp.network.ApiClient
import com.welverex.webapp.network.ApiException
import com.welverex.webapp.ui.LoginActivity
import com.welverex.webapp.ui.RegisterActivity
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

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private lateinit var server: StubServer
    private lateinit var api: ApiClient

    @Before fun setUp() {
        TestEnv.reset()
        server = StubServer()
        api = ApiClient.get(RuntimeEnvironment.getApplication())
        // The base URL is given a trailing slash here.
        api.baseUrl = server.url + "/"
    }

    /**
     * Each test closes its own server after running.
     */
    @After fun tearDown() = server.close()

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun register() = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()

    /**
     * Opens a fresh login screen with both fields filled but the button not pressed.
     */
    private fun signIn(email: String, password: String): LoginActivity = login().also {
        type(it, R.id.et_email, email); type(it, R.id.et_password, password)
    }

    /**
     * The full flow: the login link opens registration, and a code is sent to the address built
     * from the prefix. The send button then disables, and registering with the server's code
     * finishes the screen. Signing in then opens MainActivity as a non-admin user.
     */
    @Test fun registerWithMailedCodeThenSignIn() {
        val start = login()
        click(start, R.id.tv_register)
        assertEquals(RegisterActivity::class.java.name, shadowOf(start).nextStartedActivity.component?.className)

        val reg = register()
        type(reg, R.id.et_username, "amy")
        type(reg, R.id.et_email_prefix, "Amy")
        // The prefix is typed as "Amy" but the toast names the lowercase address, so the screen
        // lowercases the prefix.
        assertEquals("验证码已发送至 amy@mail.example", toastOf { click(reg, R.id.btn_send_code) })
        assertFalse(reg.findViewById<View>(R.id.btn_send_code).isEnabled)
        type(reg, R.id.et_password, "secret1"); type(reg, R.id.et_confirm, "secret1")
        type(reg, R.id.et_code, server.code("amy@mail.example"))
        assertEquals("注册成功，请登录", toastOf { click(reg, R.id.btn_register) })
        assertTrue(reg.isFinishing)

        val again = signIn("amy@mail.example", "secret1")
        click(again, R.id.btn_login)
        // Sign-in completes asynchronously, so the test waits for the activity to finish before
        // reading the next started activity.
        TestEnv.waitUntil { again.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
        assertEquals("amy", api.username)
        assertFalse(api.isAdmin)
    }

    /**
     * After a reset, the old password gets the wrong-credentials message and only the new one logs
     * in.
     */
    @Test fun passwordResetLeavesOnlyTheNewPassword() {
        server.signUp(api, "bo@mail.example", "oldpass1")
        api.sendCode("bo@mail.example", "reset")
        api.resetPassword("bo@mail.example", "newpass1", server.code("bo@mail.example"))
        assertEquals("邮箱或密码错误", runCatching { api.login("bo@mail.example", "oldpass1") }.exceptionOrNull()?.message)
        api.login("bo@mail.example", "newpass1")
        assertTrue(api.isLoggedIn)
        // An unknown address gets no code.
        assertEquals(404, (runCatching { api.sendCode("nobody@mail.example", "reset") }.exceptionOrNull() as ApiException).code)
    }

    /**
     * The local checks (empty password, external domain) refuse input before any request is sent.
     * Server refusals show the server's message and leave the screen usable.
     */
    @Test fun signInChecksAndServerRefusals() {
        server.signUp(api, "cy@mail.example", "secret1")
        assertEquals("请填写邮箱和密码", toastOf { click(signIn("cy@mail.example", ""), R.id.btn_login) })
        assertEquals("仅支持 @corp.example 内部邮箱", toastOf { click(signIn("cy@gmail.com", "secret1"), R.id.btn_login) })
        val wrong = signIn("cy@mail.example", "wrong12")
        assertEquals("邮箱或密码错误", toastOf { click(wrong, R.id.btn_login) })
        assertFalse(wrong.isFinishing)
        // After a refused sign-in, the button is enabled again for another attempt.
        assertTrue(wrong.findViewById<View>(R.id.btn_login).isEnabled)

        val reg = register()
        type(reg, R.id.et_email_prefix, "cy")
        // An already registered address is refused at the send-code step.
        assertEquals("该邮箱已注册", toastOf { click(reg, R.id.btn_send_code) })
        type(reg, R.id.et_email_prefix, "dee")
        type(reg, R.id.et_username, "dee"); type(reg, R.id.et_password, "secret1"); type(reg, R.id.et_confirm, "secret1")
        // A code the server never issued is rejected and the screen stays open.
        type(reg, R.id.et_code, "000000")
        assertEquals("验证码错误或已过期", toastOf { click(reg, R.id.btn_register) })
        assertFalse(reg.isFinishing)

        // Connecting to this local port is expected to fail, so sign-in shows a network-error
        // toast and no token is stored.
        api.baseUrl = "http://127.0.0.1:9"
        assertTrue(toastOf { click(signIn("cy@mail.example", "secret1"), R.id.btn_login) }!!.startsWith("网络错误："))
        assertNull(api.token)
    }

    /**
     * Typing the administrator prefix shows the admin hint, and any other prefix hides it again.
     */
    @Test fun registerFieldChecksAndAdminHint() {
        val reg = register()
        val hint = reg.findViewById<View>(R.id.tv_admin_hint)
        type(reg, R.id.et_email_prefix, "admin")
        assertEquals(View.VISIBLE, hint.visibility)
        type(reg, R.id.et_email_prefix, "amy")
        assertEquals(View.GONE, hint.visibility)

        // Each row fills username, prefix, password, confirmation and code in that order, and
        // breaks exactly one rule, so the toast names that rule. For example, 21 letters exceeds
        // the 20 limit, a space is not an allowed prefix character, 5 characters is below the
        // password minimum and a 5-digit code is too short.
        val cases = listOf(
            listOf("", "amy", "secret1", "secret1", "123456") to "请输入用户名",
            listOf("a".repeat(21), "amy", "secret1", "secret1", "123456") to "用户名最多 20 位",
            listOf("amy", "", "secret1", "secret1", "123456") to "请输入注册邮箱前缀",
            listOf("amy", "a my", "secret1", "secret1", "123456") to "邮箱前缀仅支持字母、数字、. _ -",
            listOf("amy", "amy", "12345", "12345", "123456") to "密码至少 6 位",
            listOf("amy", "amy", "secret1", "secret2", "123456") to "两次密码不一致",
            listOf("amy", "amy", "secret1", "secret1", "12345") to "请输入 6 位验证码",
        )
        // Every case overwrites all five fields on the same screen, and none of them reaches the
        // server.
        for ((fields, message) in cases) {
            listOf(R.id.et_username, R.id.et_email_prefix, R.id.et_password, R.id.et_confirm, R.id.et_code)
                .zip(fields).forEach { (id, text) -> type(reg, id, text) }
            assertEquals(message, toastOf { click(reg, R.id.btn_register) })
        }
        // The send-code button also refuses an empty prefix.
        assertEquals("请输入注册邮箱前缀", toastOf { type(reg, R.id.et_email_prefix, ""); click(reg, R.id.btn_send_code) })
    }
}
